package dailyweather.forecast.weatherlive.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide store with three separate maps, keyed by class, int and String. Each map is created
 * lazily by the first push of its kind.
 */
public class DataCache {
    private static DataCache instance;
    private Map<Class<?>, Object> dataMap;
    private Map<Integer, Object> dataListMap;
    private Map<String, Object> dataListMap2;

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

    /**
     * Returns null until the first String-keyed push.
     */
    public Map<String, Object> getDataListMap2() {
        return dataListMap2;
    }

    public <T> void push(T data) {
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        // The key is the runtime class, so there is at most one entry per class. Pushing another
        // object of the same class replaces the earlier one.
        dataMap.put(data.getClass(), data);
    }

    /**
     * Removes and returns the entry, or null if absent. Before any class-keyed push the map is
     * null and this throws NullPointerException; the same holds for the int and String maps.
     */
    public <T> T pop(Class clazz) {
        Object data = dataMap.get(clazz);
        dataMap.remove(clazz);
        return (T) data;
    }

    public <T> T get(Class clazz) {
        return (T) dataMap.get(clazz);
    }

    public <T> void push(int key, T data) {
        if (dataListMap == null) {
            dataListMap = new HashMap<>();
        }
        dataListMap.put(key, data);
    }

    public <T> T pop(int key) {
        Object data = dataListMap.get(key);
        dataListMap.remove(key);
        return (T) data;
    }

    public <T> T get(int key) {
        return (T) dataListMap.get(key);
    }

    public <T> void push(String key, T data) {
        if (dataListMap2 == null) {
            dataListMap2 = new HashMap<>();
        }
        dataListMap2.put(key, data);
    }

    public <T> T pop(String key) {
        Object data = dataListMap2.get(key);
        dataListMap2.remove(key);
        return (T) data;
    }

    public <T> T get(String key) {
        return (T) dataListMap2.get(key);
    }
}
