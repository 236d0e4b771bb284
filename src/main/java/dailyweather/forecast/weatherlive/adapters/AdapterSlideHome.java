/*
 * Drives a two-page ViewPager of current-weather details for one WeatherEntity. instantiateItem
 * inflates the left layout for page 0 and the right layout for every other position, fills it from
 * the entity's Currently block and first daily entry, and adds it to the container. The page view
 * itself serves as the pager's key object. The two boolean flags pick the temperature and distance
 * display, and timezone is used to format the sunrise and sunset times. No pager state is saved or
 * restored.
 */
package dailyweather.forecast.weatherlive.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.models.Weather.Currently;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.utils.Utils;

/**
 * <b>Class:</b> AdapterSlideHome<br>
 */
public class AdapterSlideHome extends PagerAdapter {
    private Context context;
    private WeatherEntity weatherEntity;
    private Currently currently;

    private LayoutInflater inflater;
    private boolean isStatusTemperature, isStatusDistance;
    private String timezone;
    /**
     * Fixed page count: position 0 is the left layout and position 1 the right one.
     */
    private int numberPage = 2;

    /**
     * Instantiates a new Adapter slide home.
     *
     * @param context            the context
     * @param weatherEntity      the weather entity
     * @param isStatusTemperature the is status temperature
     * @param isStatusDistance   the is status distance
     * @param timezone           the timezone
     */
    public AdapterSlideHome(Context context, WeatherEntity weatherEntity, boolean isStatusTemperature, boolean isStatusDistance, String timezone) {
        this.weatherEntity = weatherEntity;
        this.isStatusDistance = isStatusDistance;
        this.isStatusTemperature = isStatusTemperature;
        this.timezone = timezone;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    // Viewholder class
    public class ViewHolder {
        /**
         * The Iv weather.
         */
        ImageView ivWeather;
        /**
         * The Tv humidity.
         */
        TextView tvHumidity;
        /**
         * The Tv wind chill.
         */
        TextView tvWindChill;
        /**
         * The Tv dew point.
         */
        TextView tvDewPoint;
        /**
         * The Tv precipitation.
         */
        TextView tvPrecipitation;
        /**
         * The Tv visibility.
         */
        TextView tvVisibility;
        /**
         * The Tv pressure.
         */
        TextView tvPressure;
        /**
         * The Tv sunrise.
         */
        TextView tvSunrise;
        /**
         * The Tv sunset.
         */
        TextView tvSunset;
    }

    @Override
    public int getCount() {
        return numberPage;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Currently is read again on every instantiation, so each page reflects the entity held at
        // that moment.
        currently = weatherEntity.getCurrently();
        View viewItem;
        // Page 0 returns early. Any other position falls through to the right-hand layout.
        if (position == 0) {
            ViewHolder holderRow = new ViewHolder();
            viewItem = inflater.inflate(R.layout.item_home_left, container, false);
            holderRow.ivWeather = (ImageView) viewItem.findViewById(R.id.iv_Weather_Left);
            holderRow.tvHumidity = (TextView) viewItem.findViewById(R.id.tvHumidity);
            holderRow.tvPrecipitation = (TextView) viewItem.findViewById(R.id.tvPrecipitation);
            holderRow.tvWindChill = (TextView) viewItem.findViewById(R.id.tvWill);
            holderRow.tvSunrise = (TextView) viewItem.findViewById(R.id.tvSunrise);
            // set data value
            holderRow.ivWeather.setImageResource(Utils.getIconWeatherDay(currently.getIcon()));
            // Humidity is treated as a fraction and scaled to a percentage, for example 0.65
            // becomes 65 and is shown as "65%".
            holderRow.tvHumidity.setText(Math.round(currently.getHumidity() * 100.0) + "%");
            holderRow.tvPrecipitation.setText(currently.getPrecipIntensity() + " in");
            // Sunrise comes from the first entry in the daily data, so that list must be
            // non-empty.
            holderRow.tvSunrise.setText(Utils.getHourAndMutine(weatherEntity.getDaily().getData().get(0).getSunriseTime(), timezone));
            // When the flag is true the apparent temperature is rounded as received; when it is
            // false the value first goes through Utils.convertFtoC.
            if (isStatusTemperature) {
                holderRow.tvWindChill.setText(Math.round(currently.getApparentTemperature()) + "");
            } else {
                holderRow.tvWindChill.setText(Math.round(Utils.convertFtoC(currently.getApparentTemperature())) + "");
            }
            container.addView(viewItem);
            return viewItem;
        }
        ViewHolder holderRowRight = new ViewHolder();
        viewItem = inflater.inflate(R.layout.item_home_right, container, false);
        holderRowRight.ivWeather = (ImageView) viewItem.findViewById(R.id.iv_Weather);
        holderRowRight.tvDewPoint = (TextView) viewItem.findViewById(R.id.tvDewPoint);
        holderRowRight.tvVisibility = (TextView) viewItem.findViewById(R.id.tvCloudCover);
        holderRowRight.tvPressure = (TextView) viewItem.findViewById(R.id.tvPressure);
        holderRowRight.tvSunset = (TextView) viewItem.findViewById(R.id.tvSunset);
        holderRowRight.ivWeather.setImageResource(Utils.getIconWeatherDay(currently.getIcon()));
        holderRowRight.tvPressure.setText(Math.round(currently.getPressure()) + " mbar");
        // Sunset also reads the first daily entry, like sunrise on the left page.
        holderRowRight.tvSunset.setText(Utils.getHourAndMutine(weatherEntity.getDaily().getData().get(0).getSunsetTime(), timezone));
        if (isStatusTemperature) {
            holderRowRight.tvDewPoint.setText(Math.round(currently.getDewPoint()) + "");
        } else {
            holderRowRight.tvDewPoint.setText(Math.round(Utils.convertFtoC(currently.getDewPoint())) + "");
        }
        // When isStatusDistance is true the visibility goes through Utils.convertMitoKm, is
        // rounded and gets a " km" label. When it is false the raw value is shown with " mi",
        // unrounded.
        if (isStatusDistance) {
            holderRowRight.tvVisibility.setText(Math.round(Utils.convertMitoKm(currently.getVisibility())) + " km");
        } else {
            holderRowRight.tvVisibility.setText(currently.getVisibility() + " mi");
        }
        container.addView(viewItem);
        return viewItem;
    }

    /**
     * instantiateItem returns the inflated view as its key, so plain equality matches a page to
     * its view.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Returning null together with the empty restoreState means the pager never persists or
     * restores page state.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
