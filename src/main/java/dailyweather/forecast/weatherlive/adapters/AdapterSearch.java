/*
 * Fills a ListView-style list with address search results, showing each result's formatted
 * address. getView reuses recycled row views, keeping their child views in a tag holder, and
 * attaches a click handler that reports the row's position to the ItemClickListener. getItem and
 * getItemId read straight from the list index.
 */
package dailyweather.forecast.weatherlive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.weather.ItemClickListener;

import java.util.ArrayList;

/**
 * <b>Class:</b> AdapterSearch<br>
 */
public class AdapterSearch extends BaseAdapter {
    private Context context;
    private ArrayList<Address> arrAddress;
    private ItemClickListener itemClickListener;

    /**
     * Instantiates a new Adapter search.
     *
     * @param context           the context
     * @param arrAddress        the arr address
     * @param itemClickListener the item click listener
     */
    public AdapterSearch(Context context, ArrayList<Address> arrAddress, ItemClickListener itemClickListener) {
        super();
        this.context = context;
        this.arrAddress = arrAddress;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return arrAddress.size();
    }

    @Override
    public Object getItem(int position) {
        return arrAddress.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder is stored as the view's tag. Otherwise the holder comes back from that tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with no parent, so it is not attached here; the ListView
            // attaches the returned view.
            convertView = inflater
                    .inflate(R.layout.item_search_location, null);
            holder.tvAddress = (TextView) convertView
                    .findViewById(R.id.tv_info_location_search);
            holder.llItemSearch = (LinearLayout) convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvAddress.setText(arrAddress.get(position).getFormatted_address());
        // The listener is set again on every call, so a recycled row reports its current position
        // and not the one it had before.
        holder.llItemSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onClick(view, position, false);

            }
        });
        return convertView;
    }

    /**
     * The type View holder.
     */
    public class ViewHolder {
        /**
         * The Tv address.
         */
        TextView tvAddress;
        /**
         * The Ll item search.
         */
        LinearLayout llItemSearch;
    }
}
