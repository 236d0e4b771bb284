/*
 * Binds a RecyclerView of hourly forecast rows from a list of DataHour. Each row shows an icon,
 * the rounded temperature, either as received or passed through Utils.convertFtoC, and the hour,
 * formatted with the time zone in one of two styles chosen by isFormatHour. Row taps go to the
 * OnMenuClickListener when one is set. Every touch on a row is reported, with its position, to the
 * OnMenuTouchListener.
 */
package dailyweather.forecast.weatherlive.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.models.Weather.DataHour;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.weather.OnMenuClickListener;
import dailyweather.forecast.weatherlive.weather.OnMenuTouchListener;

import java.util.ArrayList;

/**
 * The type Adapter weather hour.
 */
public class AdapterWeatherHour extends RecyclerView.Adapter<AdapterWeatherHour.ViewHolder> {
    protected Context mContext;
    private ArrayList<DataHour> arrData;
    /**
     * Chooses between the two hour formats used in onBindViewHolder.
     */
    private boolean isFormatHour;
    private boolean isCheckTemperature;
    private String mTimeZone;
    private OnMenuClickListener onMenuClickListener;
    private OnMenuTouchListener onMenuTouchListener;


    /**
     * Instantiates a new Adapter weather hour.
     *
     * @param context             the context
     * @param arrData             the arr data
     * @param mTimeZone           the m time zone
     * @param isCheckTemperature  the is check temperature
     * @param isFormatHour        the is format hour
     * @param onMenuClickListener the on menu click listener
     * @param onMenuTouchListener the on menu touch listener
     */
    public AdapterWeatherHour(Context context, ArrayList<DataHour> arrData, String mTimeZone,
                              boolean isCheckTemperature, boolean isFormatHour,
                              OnMenuClickListener onMenuClickListener,
                              OnMenuTouchListener onMenuTouchListener) {
        this.mContext = context;
        this.mTimeZone = mTimeZone;
        this.arrData = arrData;
        this.isFormatHour = isFormatHour;
        this.isCheckTemperature = isCheckTemperature;
        this.onMenuClickListener = onMenuClickListener;
        this.onMenuTouchListener = onMenuTouchListener;
    }

    /**
     * The type View holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The Tv hour.
         */
        public TextView tvHour;
        /**
         * The Ll hour.
         */
        private LinearLayout llHour;
        /**
         * The Tv temperature.
         */
        public TextView tvTemperature;
        /**
         * The Iv icon hourly.
         */
        public ImageView ivIconHourly;

        /**
         * Instantiates a new View holder.
         *
         * @param itemView the item view
         */
        public ViewHolder(View itemView) {
            super(itemView);

            tvHour = (TextView) itemView.findViewById(R.id.tvHourItem);
            tvTemperature = (TextView) itemView.findViewById(R.id.tvTemperature);
            ivIconHourly = (ImageView) itemView.findViewById(R.id.ivIconHourly);
            llHour = (LinearLayout) itemView.findViewById(R.id.ll_hour);


        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hour_view, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final DataHour dataHour = arrData.get(position);
        viewHolder.ivIconHourly.setImageResource(Utils.getIconWeatherMin(dataHour.getIcon()));
        // When isCheckTemperature is true the value is rounded as received; when it is false it is
        // converted with Utils.convertFtoC and then rounded.
        if (isCheckTemperature) {
            viewHolder.tvTemperature.setText(String.valueOf(Math.round(dataHour.getTemperature())));
        } else {
            viewHolder.tvTemperature.setText(String.valueOf(Math.round(Utils
                    .convertFtoC(dataHour.getTemperature()))));
        }
        // The true branch joins Utils.getHourAndMutineFormat and Utils.formatTimeHour with a
        // space. The false branch uses Utils.getHourAndMutine alone.
        if (isFormatHour) {
            viewHolder.tvHour.setText(Utils.getHourAndMutineFormat(
                    dataHour.getTime(), mTimeZone) + " " + Utils.formatTimeHour(dataHour.getTime(), mTimeZone));
        } else {
            viewHolder.tvHour.setText(Utils.getHourAndMutine(dataHour.getTime(), mTimeZone));
        }

        viewHolder.llHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMenuClickListener != null) {
                    onMenuClickListener.onClick(v, false);

                }
            }
        });
        // Returning false leaves the touch unconsumed, so the click listener on the same view
        // still gets the tap after the touch callback.
        viewHolder.llHour.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Unlike the click listener, this one is called with no null check, so the adapter
                // needs a non-null OnMenuTouchListener for rows to be touched without a
                // NullPointerException.
                onMenuTouchListener.onTouch(v, position);
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        // The row count follows the list directly, so changes to arrData must be followed by a
        // notify call.
        return arrData.size();
    }
}
