/*
 * A Serializable set of six on/off user settings, each false until assigned.
 */
package dailyweather.forecast.weatherlive.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isLockScreen;
    public boolean isDistance;
    public boolean isTemperature;
    public boolean isTimeFormat;
    public boolean isNotifi;
    public boolean isNotifiSecond;
}
