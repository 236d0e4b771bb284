/*
 * Shows the saved addresses as a RecyclerView list and lets the user delete them. Each row is
 * bound from the shared Address list: it shows the formatted address, and its delete icon is
 * visible only when isDelete is true. Tapping a row reports its position to the ItemClickListener.
 * Tapping the delete icon opens a confirmation dialog, which goes through removeItem to change the
 * list and the stored data, update the rows and then call DeleteListener.onDelete.
 */
package dailyweather.forecast.weatherlive.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.weather.ItemClickListener;

import java.util.ArrayList;

/**
 * <b>Class:</b> AdapterMyLocation<br>
 */
public class AdapterMyLocation extends RecyclerView.Adapter<AdapterMyLocation.ViewHolder> {
    private Context context;
    /**
     * The constructor replaces this initial list with the caller's list reference, so removals
     * made here also change the caller's list.
     */
    private ArrayList<Address> arrAddress = new ArrayList<Address>();
    /**
     * Chooses whether each bound row shows or hides its delete icon; removeItem sets it to true.
     */
    private boolean isDelete;
    private ItemClickListener itemClickListener;
    private DeleteListener deleteListener;

    /**
     * Instantiates a new Adapter my location.
     *
     * @param context           the context
     * @param arrAddress        the arr address
     * @param isDelete          the is delete
     * @param itemClickListener the item click listener
     * @param deleteListener    the delete listener
     */
    public AdapterMyLocation(Context context, ArrayList<Address> arrAddress, boolean isDelete, ItemClickListener itemClickListener, DeleteListener deleteListener) {
        this.context = context;
        this.arrAddress = arrAddress;
        this.isDelete = isDelete;
        this.itemClickListener = itemClickListener;
        this.deleteListener = deleteListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        viewHolder.tvInfoLocation.setText(arrAddress.get(position).getFormatted_address());
        // Both branches set visibility explicitly because recycled holders keep whatever
        // visibility their last binding left.
        if (isDelete) {
            viewHolder.ivDelete.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivDelete.setVisibility(View.GONE);
        }
        // The listener captures the position at bind time, so after a removal the later rows must
        // be rebound to report correct indices.
        viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(position);

            }
        });
        viewHolder.llMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onClick(v, position, false);
            }
        });
    }

    /**
     * Nothing is removed until the positive button is pressed. The negative button has an empty
     * handler, so the dialog only closes.
     */
    private void showDialog(final int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle(R.string.dialog_delete_address);
        alertDialog.setMessage(R.string.dialog_msg_delete_address);

        alertDialog.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeItem(position);
            }
        });

        alertDialog.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();
    }

    private void removeItem(int position) {
        isDelete = true;
        // The list entry is removed before the notify calls so that getItemCount already returns
        // the new size when RecyclerView asks for it.
        arrAddress.remove(position);
        // Passes the same index to Preference.removeDataBase, so the list and the stored data are
        // addressed by a shared position.
        Preference.removeDataBase(context, position);

        notifyItemRemoved(position);
        // Rebinds the rows from the removed index onward so their click handlers capture their
        // new, shifted positions.
        notifyItemRangeChanged(position, arrAddress.size());
        deleteListener.onDelete();
    }

    @Override
    public int getItemCount() {
        return arrAddress.size();
    }


    /**
     * <b>Class:</b> ViewHolder<br>
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvInfoLocation;
        private ImageView ivDelete;
        private LinearLayout llMyLocation;

        /**
         * Instantiates a new View holder.
         *
         * @param itemView the item view
         */
        public ViewHolder(View itemView) {
            super(itemView);
            // The lookups run once per holder, so binding reuses these references and skips
            // further view searches.
            tvInfoLocation = (TextView) itemView.findViewById(R.id.tvInfoLocation);
            ivDelete = (ImageView) itemView.findViewById(R.id.ivDelete);
            llMyLocation = (LinearLayout) itemView.findViewById(R.id.ll_my_location);
        }
    }

    /**
     * <b>Class:</b> DeleteListener<br>
     */
    public interface DeleteListener {
        /**
         * On delete.
         */
        void onDelete();

    }

}
