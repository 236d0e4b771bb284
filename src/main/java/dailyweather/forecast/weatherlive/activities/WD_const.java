/*
 * Keeps app-wide settings as static fields: ad placement IDs, a flag for ads, a share link, a
 * package name, a photo album name and the privacy policy link. All except PHOTO_ALBUM are
 * non-final and can be changed at run time.
 */
package dailyweather.forecast.weatherlive.activities;

public class WD_const {

    /** Facebook Network **/
    static public String FB_BANNER_PUB_ID = "YOUR_FB_BANNER_PLACEMENT_ID";
    static public String FB_NATIVE_PUB_ID = "YOUR_FB_NATIVE_PLACEMENT_ID";
    static public String FB_INTRESTITIAL_AD_PUB_ID = "YOUR_FB_INTERSTITIAL_PLACEMENT_ID";


    /**
     * A static switch other code can read or change.
     */
    public static boolean isActive_adMob = true;

    public static String SHARE_APP = "https://play.google.com/store/apps/developer?Sample+Dev";
    public static String APP_PACKAGE = "dailyforcast.dailyweather.liveweather";

    public static final String PHOTO_ALBUM = "Weather Forecast" ;
    public static String PRIVACY_POLICY2 = "http://privacy.example/privacy-policy.html";

    /**
     * The same privacy link wrapped in an HTML anchor with display text; PRIVACY_POLICY2 holds the
     * bare address.
     */
    public static String PRIVACY_POLICY = "<a href='http://privacy.example/privacy-policy.html'>Ads by Sample Dev</a>";


}
