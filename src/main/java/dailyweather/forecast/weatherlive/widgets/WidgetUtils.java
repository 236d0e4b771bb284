/*
 * Holds widget intent action strings; only WIDGET_ACTION_UPDATE is public, and the others are
 * visible only within the widgets package.
 */
package dailyweather.forecast.weatherlive.widgets;

public class WidgetUtils {
    public static final String WIDGET_ACTION_UPDATE =
            "vendor.example.widgetsexample.intent.action.ACTION_UPDATE";
    static final String WIDGET_ACTION_HOME =
            "vendor.example.widgetsexample.intent.action.WIDGET_ACTION_HOME";

    /**
     * Intents match by exact action text, so each string must stay unique and equal to whatever
     * filter or check compares against it.
     */
    static final String WIDGET_UPDATE_ACTION_NEXT =
            "vendor.example.widgetsexample.intent.action.ACTION_NEXT";
    static final String WIDGET_UPDATE_ACTION_PREVIEW =
            "vendor.example.widgetsexample.intent.action.ACTION_PREVIEW";
    static final String WIDGET_REFRESH_ACTION =
            "vendor.example.widgetsexample.intent.action.ACTION_REFRESH";
}
