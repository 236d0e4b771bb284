/*
 * Fills ListView rows from a list of NewsData items. Each getView call inflates a new row and
 * fills it with title, publish date, description and an image loaded by Glide. It shows the row's
 * ad container only at positions that are positive multiples of five. Tapping a row opens
 * Activity_NewsPage with that item's url as the "url" extra. getItem and getItemId both return the
 * position itself, not the NewsData.
 */
package dailyweather.forecast.weatherlive.activities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdView;

import dailyweather.forecast.weatherlive.R;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {

    Context context;
    ArrayList<NewsData> array;
    String url;
    private LayoutInflater inflater = null;
    private AdView adView;
    private WebView mWebview;

    public CustomAdapter(NewsActivity newsActivity, ArrayList<NewsData> newsDatas) {
        context = newsActivity;
        array = newsDatas;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The row count comes straight from the list passed to the constructor, so changes to that
        // list appear after the adapter is refreshed.
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = new Holder();
        View rowView = inflater.inflate(R.layout.list_item_news, null);

        holder.llad = (LinearLayout) rowView.findViewById(R.id.ad);
        holder.llad.setVisibility(View.GONE);
        // Show the ad slot on every fifth item.
        if (position > 0) {
            if (position % 5 == 0) {
                holder.llad.setVisibility(View.VISIBLE);
            } else {
                holder.llad.setVisibility(View.GONE);
            }
        } else {
            holder.llad.setVisibility(View.GONE);
        }

        holder.img_news = (ImageView) rowView.findViewById(R.id.img_news);
        holder.title = (TextView) rowView.findViewById(R.id.title);
        holder.publishedAt = (TextView) rowView.findViewById(R.id.publishedAt);
        holder.description = (TextView) rowView.findViewById(R.id.description);

        holder.title.setText(array.get(position).getTitle());
        holder.publishedAt.setText(array.get(position).getPublishAt());
        holder.description.setText(array.get(position).getDescription());
        // Glide loads the image asynchronously into this row's ImageView, using the list item's
        // image address.
        Glide.with(context).load(array.get(position).getUrlToImage()).into(holder.img_news);

        rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Activity_NewsPage.class);

                // The position is captured as final when the row is built, so a click reads the
                // url of that row's item. The url field is overwritten on each click.
                url = array.get(position).getUrl();

                intent.putExtra("url", url);
                context.startActivity(intent);
                Log.e("Url: ", "Clicked to go to " + url);

            }
        });
        return rowView;
    }

    /**
     * A holder is created fresh on every getView call and only carries view references while one
     * row is being filled.
     */
    public class Holder {
        TextView txt;
        ImageView img_news;
        TextView title, publishedAt, description;
        LinearLayout llad;
    }
}
