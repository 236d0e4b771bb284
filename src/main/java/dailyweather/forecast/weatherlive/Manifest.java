/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package dailyweather.forecast.weatherlive;

public final class Manifest {
	public static final class permission{
		public static final String C2D_MESSAGE = "dailyforcast.dailyweather.liveweather.permission.C2D_MESSAGE";
	}

}
