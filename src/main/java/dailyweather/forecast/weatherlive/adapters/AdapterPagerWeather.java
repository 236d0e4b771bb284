package dailyweather.forecast.weatherlive.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import dailyweather.forecast.weatherlive.fragments.HomeFragment;
import dailyweather.forecast.weatherlive.models.Location.Address;

import java.util.ArrayList;

/**
 * <b>Class:</b> AdapterPagerWeather<br>
 */
public class AdapterPagerWeather extends FragmentStatePagerAdapter {


    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    private ArrayList<Address> arrAddress;
    private boolean reloadAd = true;

    /**
     * Instantiates a new Adapter pager weather.
     *
     * @param fm         the fm
     * @param arrAddress the arr address
     */
    public AdapterPagerWeather(FragmentManager fm, ArrayList<Address> arrAddress) {
        super(fm);
        this.arrAddress = arrAddress;
        if (this.arrAddress == null)
            this.arrAddress = new ArrayList<Address>();
        initPagerFragments();
    }

    /**
     * With more than one address, two extra pages wrap the list, one at each end. For example, 3
     * addresses give 5 pages: page 0 shows address 2, pages 1 to 3 show addresses 0 to 2, and page
     * 4 shows address 0.
     */
    private void initPagerFragments() {
        registeredFragments.clear();
        int count = arrAddress.size();
        if (count > 1)
            count += 2;

        for (int i = 0; i < count; i++) {
            // Null slots mean getItem creates each fragment lazily, on first request.
            registeredFragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int count = arrAddress.size();
        int realPos;
        if (position == 0) {
            // With a single address, count is 1 and page 0 maps to index 0, so no wrap pages are
            // needed.
            realPos = count - 1;
        } else if (position == count + 1) {
            realPos = 0;
        } else {
            realPos = position - 1;
        }
        if (registeredFragments.get(position) == null)
            registeredFragments.put(position, HomeFragment.newIntances(arrAddress.get(realPos), position != 1));
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        int count = arrAddress.size();

        if (count > 1) {
            count = count + 2;
        }
        return count;
    }

    /**
     * Load data.
     *
     * @param position the position
     */
    public void loadData(int position) {
        int addressIndex;
        int realPos;
        int count = arrAddress.size();
        if (position == 0) {
            addressIndex = count - 1;
            // With a single address, page 0 is its only page, not a wrap page.
            realPos = count == 1 ? 1 : 0;
        } else if (position == count + 1) {
            addressIndex = 0;
            realPos = 0;
        } else {
            addressIndex = position - 1;
            realPos = 1;
        }
        // Only the real pages are reloaded; the two wrap pages at the ends are skipped.
        if (registeredFragments.get(position) != null && realPos != 0) {
            HomeFragment fragment = (HomeFragment) registeredFragments.get(position);
            fragment.reLoadData(arrAddress.get(addressIndex), addressIndex == 0);
        }

    }

    /**
     * Gets real count.
     *
     * @return the real count
     */
    public int getRealCount() {
        if (arrAddress == null) return 0;
        return arrAddress.size();
    }

}
