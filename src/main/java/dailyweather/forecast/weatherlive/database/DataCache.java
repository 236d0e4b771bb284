/*
 * A process-wide singleton that holds objects in three maps, keyed by runtime class, by int and by
 * String. push stores a value and overwrites any earlier one under the same key. get reads it and
 * pop reads and removes it. Each map is created only on the first push of its key kind, so get or
 * pop of that kind needs an earlier push to have a map to read.
 */
package dailyweather.forecast.weatherlive.database;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
    private static DataCache instance;
    private Map<Class<?>, Object> classKeyMap;
    private Map<Integer, Object> intKeyMap;
    private Map<String, Object> stringKeyMap;

    /**
     * The second null check inside the lock keeps two threads that both saw null from each
     * creating an instance.
     */
    public static DataCache getInstance() {
        if (instance == null) {
            synchronized (DataCache.class) {
                if (instance == null) {
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    public Map<String, Object> getStringKeyMap() {
        return stringKeyMap;
    }

    public <T> void push(T data) {
        if (classKeyMap == null) {
            classKeyMap = new HashMap<>();
        }
        // The key is the value's runtime class, so get or pop must pass that concrete class, not a
        // supertype; a null data has no class and throws here.
        classKeyMap.put(data.getClass(), data);
    }

    public <T> T pop(Class clazz) {
        Object data = classKeyMap.get(clazz);
        // A pop of a missing key returns null and leaves the map unchanged.
        classKeyMap.remove(clazz);
        return (T) data;
    }

    public <T> T get(Class clazz) {
        return (T) classKeyMap.get(clazz);
    }

    public <T> void push(int key, T data) {
        if (intKeyMap == null) {
            intKeyMap = new HashMap<>();
        }
        intKeyMap.put(key, data);
    }

    public <T> T pop(int key) {
        Object data = intKeyMap.get(key);
        intKeyMap.remove(key);
        return (T) data;
    }

    public <T> T get(int key) {
        return (T) intKeyMap.get(key);
    }

    public <T> void push(String key, T data) {
        if (stringKeyMap == null) {
            stringKeyMap = new HashMap<>();
        }
        stringKeyMap.put(key, data);
    }

    public <T> T pop(String key) {
        Object data = stringKeyMap.get(key);
        stringKeyMap.remove(key);
        return (T) data;
    }

    public <T> T get(String key) {
        return (T) stringKeyMap.get(key);
    }
}
