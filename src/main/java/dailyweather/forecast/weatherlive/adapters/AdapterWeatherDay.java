/*
 * Binds a RecyclerView of daily forecast rows from a list of DataDay. Each row shows the weekday,
 * formatted with the time zone, an icon, and the rounded max and min temperatures, with a leading
 * zero on values from 0 to 9. isStatusTemperature chooses between the values as received and
 * values passed through Utils.convertFtoC. Tapping a row forwards the tap to the
 * OnMenuClickListener when one is set.
 */
package dailyweather.forecast.weatherlive.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.models.Weather.DataDay;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.weather.OnMenuClickListener;
import dailyweather.forecast.weatherlive.weather.OnMenuTouchListener;

import java.util.ArrayList;

/**
 * The type Adapter weather day.
 */
public class AdapterWeatherDay extends RecyclerView.Adapter<AdapterWeatherDay.ViewHolder> {
    protected Context mContext;
    private ArrayList<DataDay> arrDataDay;
    /**
     * When true, temperatures are rounded as received; when false, they are converted with
     * Utils.convertFtoC first.
     */
    private boolean isStatusTemperature;
    private String mTimeZone;
    OnMenuClickListener onMenuClickListener;
    private OnMenuTouchListener onMenuTouchListener;

    /**
     * Instantiates a new Adapter weather day.
     *
     * @param context              the context
     * @param arrDataDay           the arr data day
     * @param mTimeZone            the m time zone
     * @param isStatusTemperature  true to show Fahrenheit as received, false to convert to Celsius
     * @param onMenuClickListener  the on menu click listener
     * @param onMenuTouchListener  the on menu touch listener
     */
    public AdapterWeatherDay(Context context, ArrayList<DataDay> arrDataDay, String mTimeZone,
                             boolean isStatusTemperature, OnMenuClickListener onMenuClickListener,
                             OnMenuTouchListener onMenuTouchListener) {
        this.mContext = context;
        this.arrDataDay = arrDataDay;
        this.mTimeZone = mTimeZone;
        this.isStatusTemperature = isStatusTemperature;
        this.onMenuClickListener = onMenuClickListener;
        this.onMenuTouchListener = onMenuTouchListener;
    }

    /**
     * The type View holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The Tv day.
         */
        public TextView tvDay;
        /**
         * The Tv max temperature.
         */
        public TextView tvMaxTemperature;
        /**
         * The Tv min temperature.
         */
        public TextView tvMinTemperature;
        /**
         * The Iv icon.
         */
        public ImageView ivIcon;
        /**
         * The Ll day.
         */
        public RelativeLayout llDay;

        /**
         * Instantiates a new View holder.
         *
         * @param itemView the item view
         */
        public ViewHolder(View itemView) {
            super(itemView);

            tvDay = (TextView) itemView.findViewById(R.id.tvDayItem);
            tvMinTemperature = (TextView) itemView.findViewById(R.id.tvMinTemperature);
            tvMaxTemperature = (TextView) itemView.findViewById(R.id.tvMaxTemperature);
            ivIcon = (ImageView) itemView.findViewById(R.id.ivIconDay);
            llDay = (RelativeLayout) itemView.findViewById(R.id.ll_day);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_day, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The row's data is read by position, so the list must not shrink without the adapter
        // being notified.
        final DataDay dataDay = arrDataDay.get(position);
        viewHolder.tvDay.setText(Utils.getDayOfWeekString(dataDay.getTime(),
                mTimeZone, mContext));
        viewHolder.ivIcon.setImageResource(Utils.getIconWeatherMin(dataDay.getIcon()));

        // All four rounded values are computed up front, but only the pair that matches
        // isStatusTemperature is used for the padding checks.
        long maxF = Math.round(dataDay.getTemperatureMax());
        long minF = Math.round(dataDay.getTemperatureMin());
        long maxC = Math.round(Utils.convertFtoC(dataDay.getTemperatureMax()));
        long minC = Math.round(Utils.convertFtoC(dataDay.getTemperatureMin()));

        if (isStatusTemperature) {
            // The leading zero is added only for rounded values from 0 to 9: 7.4 becomes "07" and
            // 12.6 becomes "13". Negative values get no zero, so -3.2 is shown as "-3".
            if (minF < 10 && minF >= 0) {
                viewHolder.tvMinTemperature.setText("0" + Math.round(dataDay.getTemperatureMin()));
            } else {
                viewHolder.tvMinTemperature.setText(Math.round(dataDay.getTemperatureMin()) + "");
            }
            if (maxF < 10 && maxF >= 0) {
                viewHolder.tvMaxTemperature.setText("0" + Math.round(dataDay.getTemperatureMax()));
            } else {
                viewHolder.tvMaxTemperature.setText(Math.round(dataDay.getTemperatureMax()) + "");
            }

        } else {
            // The Celsius branch applies the same padding rule to the converted values, checking
            // max before min; the order has no effect on the result.
            if (maxC < 10 && maxC >= 0) {
                viewHolder.tvMaxTemperature.setText("0" + Math.round(Utils.convertFtoC(dataDay.getTemperatureMax())));
            } else {
                viewHolder.tvMaxTemperature.setText(Math.round(Utils.convertFtoC(dataDay.getTemperatureMax())) + "");
            }
            if (minC < 10 && minC >= 0) {
                viewHolder.tvMinTemperature.setText("0" + Math.round(Utils.convertFtoC(dataDay.getTemperatureMin())));
            } else {
                viewHolder.tvMinTemperature.setText(Math.round(Utils.convertFtoC(dataDay.getTemperatureMin())) + "");
            }

        }
        // event item click
        viewHolder.llDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click listener may be null, in which case the tap is ignored.
                if (onMenuClickListener != null) {
                    onMenuClickListener.onClick(v, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrDataDay.size();
    }
}
