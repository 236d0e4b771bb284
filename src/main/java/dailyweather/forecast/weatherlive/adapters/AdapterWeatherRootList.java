/*
 * Fills list rows with either hourly or daily weather records, chosen by the sTAG string, and
 * turns some positions into ad rows. sTAG picks both the backing list for getCount and getItem and
 * the branch in getView that binds a row. Positions for which Utils.isNativeAds is true get view
 * type 1, which uses the native ad layout. All other positions get type 0, the detail row, filled
 * according to the unit and time-format flags fixed at construction. Rows are recycled through a
 * Viewholder kept in each view's tag, so every bind resets any visibility it depends on.
 */
package dailyweather.forecast.weatherlive.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.models.Weather.DataDay;
import dailyweather.forecast.weatherlive.models.Weather.DataHour;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.weather.Const;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AdapterWeatherRootList extends BaseAdapter {
    private LinearLayout nativeAdContainer;
    private NativeAd nativeAd;
    /**
     * Elements must be DataHour, since the hourly branch of getView casts them.
     */
    private ArrayList<Object> arrHourly;
    /**
     * Elements must be DataDay, since the daily branch of getView casts them.
     */
    private ArrayList<Object> arrDay;
    private Context mContext;
    /**
     * Compared against Const tags to choose the backing list and which branch fills the row.
     */
    private String sTAG;
    private boolean isStatusTemperature;
    private boolean isDistance;
    /**
     * When true, hour rows show getHourAndMutineFormat followed by a space and formatTimeHour;
     * otherwise only getHourAndMutine.
     */
    private boolean isTimeFormat;
    /**
     * Passed to every Utils time call, so all hours and dates are rendered in this zone.
     */
    private String mTimeZone;

    /**
     * When isStatusTemperature is true, temperatures are shown as stored and labelled F;
     * otherwise they go through Utils.convertFtoC. When isDistance is true, precipitation and
     * wind are converted to mm and km/h.
     */
    public AdapterWeatherRootList(Context context, ArrayList<Object> arrHourlyWeather, ArrayList<Object> arrDayWeather, String mTimezone,String sTAG, boolean isStatusTemperature, boolean isDistance, boolean isTimeFormat) {
        this.mContext = context;
        this.arrHourly = arrHourlyWeather;
        this.arrDay = arrDayWeather;
        this.mTimeZone = mTimezone;
        this.sTAG = sTAG;
        this.isStatusTemperature = isStatusTemperature;
        this.isDistance = isDistance;
        this.isTimeFormat = isTimeFormat;
    }

    @Override
    public int getCount() {
        // Only the day tag counts arrDay; the hour tag and any other tag fall back to arrHourly.
        if (sTAG.equals(Const.TAG_WeatherListDayFragment)){
            return arrDay.size();
        }
        return arrHourly.size();
    }

    @Override
    public Object getItem(int i) {
        if (sTAG.equals(Const.TAG_WeatherListDayFragment)){
            return arrDay.get(i);
        }
        return arrHourly.get(i);

    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order, not the records.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both values getItemViewType returns (0 and 1), so ListView keeps a separate
        // recycle pool per layout and only hands back a convertView whose Viewholder matches the
        // branch taken.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The decision depends on both position and total count, so ad positions can shift when
        // the list size changes.
        if (Utils.isNativeAds(position, getCount())) {
            return 1;
        }
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 1) {
            Viewholder viewholder;
            if (convertView == null) {
                viewholder = new Viewholder();
                // Passing parent with attachToRoot false gives the root its layout params from
                // parent without adding it there; ListView adds the row itself.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.native_ads_layout, parent, false);
                viewholder.adsContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                // Emptied only on first inflation; a recycled ad row keeps whatever children its
                // container already holds.
                viewholder.adsContainer.removeAllViews();
                convertView.setTag(viewholder);
            } else {
                viewholder = (Viewholder) convertView.getTag();
            }

            // Cleared on every bind, whether the row is new or recycled.
            viewholder.adsContainer.setBackgroundDrawable(null);

        } else {
            Viewholder viewholder;
            if (convertView == null) {
                viewholder = new Viewholder();
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null root, so layout_ attributes on the layout's root element
                // have no parent to resolve against.
                convertView = inflater.inflate(R.layout.item_list_details_wethear, null);
                viewholder.tvTimeHour = convertView.findViewById(R.id.tvTimeHour);
                viewholder.tvHumidity = convertView.findViewById(R.id.tvHumidity);
                viewholder.tvPrecipitation = convertView.findViewById(R.id.tvPrecipitation);
                viewholder.tvWindSpeed = convertView.findViewById(R.id.tvWidSpeed);
                viewholder.tvWillChill = convertView.findViewById(R.id.tvWillChill);
                viewholder.tvDewPoit = convertView.findViewById(R.id.tvDewPoint);
                viewholder.tvCloudCover = convertView.findViewById(R.id.tvCloudCover);
                viewholder.tvPressure = convertView.findViewById(R.id.tvPressure);
                viewholder.ivWeather = convertView.findViewById(R.id.ivWeather);
                viewholder.tvTemperature = convertView.findViewById(R.id.tvTemperature);
                viewholder.tvMinTemperature = convertView.findViewById(R.id.tvMinTemperature);
                viewholder.tvMaxTemperature = convertView.findViewById(R.id.tvMaxTemperature);
                viewholder.tvWindDect = convertView.findViewById(R.id.tvWindDrect);
                viewholder.tvDay = convertView.findViewById(R.id.tvDay);
                viewholder.tvTypeTemperature = convertView.findViewById(R.id.tvTypeTemperature);
                viewholder.llTemperature = convertView.findViewById(R.id.llTemperature);
                viewholder.llMinMaxTemperature = convertView.findViewById(R.id.llMinMaxTemperature);
                viewholder.llad = convertView.findViewById(R.id.ad);
                // Starts hidden; each bind below sets it again for the current position.
                viewholder.llad.setVisibility(View.GONE);
                convertView.setTag(viewholder);

            } else {
                viewholder = (Viewholder) convertView.getTag();
            }
            // Decided on every bind, for positions 5, 10, 15 and so on, as a recycled row may have
            // shown another position.
            if (position > 0 && position % 5 == 0) {
                viewholder.llad.setVisibility(View.VISIBLE);
            } else {
                viewholder.llad.setVisibility(View.GONE);
            }

            // The hourly tag is matched separately from the daily one; a tag matching neither
            // leaves a recycled row showing its old values.
            if (sTAG.equals(Const.TAG_WeartherListHourFragment)){
                DataHour data = (DataHour) arrHourly.get(position);
                // Hour rows hide the day label and the min/max pair and show the single
                // temperature block, undoing what a recycled day row set.
                viewholder.tvDay.setVisibility(View.GONE);
                viewholder.llTemperature.setVisibility(View.VISIBLE);
                viewholder.llMinMaxTemperature.setVisibility(View.GONE);
                // The temperature unit label is set only in this hourly branch; day rows have no
                // unit label.
                if (isStatusTemperature){
                    viewholder.tvDewPoit.setText(String.valueOf(Math.round(data.getDewPoint())));
                    viewholder.tvWillChill.setText(String.valueOf(Math.round(data.getApparentTemperature())));
                    viewholder.tvTemperature.setText(String.valueOf(Math.round(data.getTemperature())));
                    viewholder.tvTypeTemperature.setText("F");
                }else {
                    viewholder.tvDewPoit.setText(String.valueOf(Math.round(Utils.convertFtoC(data.getDewPoint()))));
                    viewholder.tvWillChill.setText(String.valueOf(Math.round(Utils.convertFtoC(data.getApparentTemperature()))));
                    viewholder.tvTemperature.setText(String.valueOf(Math.round(Utils.convertFtoC(data.getTemperature()))));
                    viewholder.tvTypeTemperature.setText("C");
                }

                if (isDistance){
                    // The "#.######" pattern prints at most six decimals and drops trailing zeros,
                    // so 2.50 prints as "2.5" and 3.0 as "3".
                    viewholder.tvPrecipitation.setText(new DecimalFormat("#.######").format(Utils.convertInToMillimet(data.getPrecipIntensity()))+" mm");
                    viewholder.tvWindSpeed.setText(Math.round(Utils.convertMitoKm(data.getWindSpeed()))+" km/h");
                }else {
                    // Inches are appended as the raw value with no rounding or formatting.
                    viewholder.tvPrecipitation.setText(data.getPrecipIntensity()+" in");
                    viewholder.tvWindSpeed.setText(Math.round(data.getWindSpeed())+" mi/h");
                }

                if (isTimeFormat)    {
                    viewholder.tvTimeHour.setText(Utils.getHourAndMutineFormat(data.getTime(), mTimeZone)+" "+Utils.formatTimeHour(data.getTime(), mTimeZone));
                }else {
                    viewholder.tvTimeHour.setText(Utils.getHourAndMutine(data.getTime(), mTimeZone));
                }

                // Cloud cover and humidity come as fractions and are scaled to percent, then
                // rounded, e.g. 0.456 becomes 45.6 and then 46.
                viewholder.tvCloudCover.setText(Math.round(data.getCloudCover()*100)+" %");
                viewholder.tvHumidity.setText(Math.round((data.getHumidity()*100))+" %");
                // The "mbar" suffix is appended with no space, e.g. 1013.4 shows as "1013mbar".
                viewholder.tvPressure.setText(Math.round((data.getPressure()))+"mbar");
                Log.e("Data hour icon is ", data.getIcon());
                viewholder.ivWeather.setImageResource(Utils.getIconWeatherDay(data.getIcon()));
                viewholder.tvWindDect.setText(Utils.windDirectionFromDegress(data.getWindBearing(), mContext));
            }

            if (sTAG.equals(Const.TAG_WeatherListDayFragment)){
                // getItem resolves to arrDay here because sTAG is the day tag.
                DataDay dataDay = (DataDay) getItem(position);
                viewholder.tvDay.setVisibility(View.VISIBLE);
                viewholder.llTemperature.setVisibility(View.GONE);
                viewholder.llMinMaxTemperature.setVisibility(View.VISIBLE);
                if (isStatusTemperature){
                    // In day rows the feels-like field shows the day's maximum apparent
                    // temperature.
                    viewholder.tvWillChill.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                    viewholder.tvDewPoit.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
                    viewholder.tvMaxTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                    viewholder.tvMinTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
                }else {
                    viewholder.tvWillChill.setText(String.valueOf(Math.round(Utils.convertFtoC(dataDay.getApparentTemperatureMax()))));
                    viewholder.tvDewPoit.setText(String.valueOf(Math.round(Utils.convertFtoC(dataDay.getDewPoint()))));
                    viewholder.tvMaxTemperature.setText(String.valueOf(Math.round(Utils.convertFtoC(dataDay.getTemperatureMax()))));
                    viewholder.tvMinTemperature.setText(String.valueOf(Math.round(Utils.convertFtoC(dataDay.getTemperatureMin()))));
                }

                if (isDistance){
                    viewholder.tvPrecipitation.setText(new DecimalFormat("#.######").format(Utils.convertInToMillimet(dataDay.getPrecipIntensity()))+" mm");
                    viewholder.tvWindSpeed.setText(Math.round(Utils.convertMitoKm(dataDay.getWindSpeed()))+" km/h");
                }else {
                    viewholder.tvPrecipitation.setText(dataDay.getPrecipIntensity()+" in");
                    viewholder.tvWindSpeed.setText(Math.round((dataDay.getWindSpeed()))+" mi/h");
                }
                viewholder.tvCloudCover.setText(Math.round((dataDay.getCloudCover()*100))+" %");
                // The weekday is shown with a leading " - " so it reads after the date set in
                // tvTimeHour.
                viewholder.tvDay.setText(" - "+Utils.getDayOfWeekString( dataDay.getTime(), mTimeZone, mContext));
                viewholder.tvTimeHour.setText(Utils.getDayAndMonth(dataDay.getTime(), mTimeZone));
                viewholder.tvHumidity.setText(Math.round((dataDay.getHumidity()*100))+" %");
                viewholder.tvPressure.setText(Math.round((dataDay.getPressure()))+"mbar");
                // Day rows hide the single temperature view and rely on the min/max pair instead.
                viewholder.tvTemperature.setVisibility(View.GONE);
                viewholder.ivWeather.setImageResource(Utils.getIconWeatherDay(dataDay.getIcon()));
                viewholder.tvWindDect.setText(Utils.windDirectionFromDegress(dataDay.getWindBearing(), mContext));

            }

        }

        return convertView;
    }

    public class Viewholder {
        TextView tvTimeHour;
        TextView tvHumidity;
        TextView tvPrecipitation;
        TextView tvWindSpeed;
        TextView tvCloudCover;
        TextView tvPressure;
        TextView tvWillChill;
        TextView tvDewPoit;
        TextView tvTemperature,tvMaxTemperature,tvMinTemperature,tvWindDect,tvDay;
        TextView tvTypeTemperature;
        LinearLayout llTemperature,llad,llMinMaxTemperature;
        ImageView ivWeather;
        ViewGroup adsContainer;

    }
}
