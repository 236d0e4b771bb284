package dailyweather.forecast.weatherlive.weather.customview;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewTreeObserver;

import dailyweather.forecast.weatherlive.adapters.AdapterPagerWeather;
import dailyweather.forecast.weatherlive.models.Location.Address;

import java.util.List;

/**
 * Page listener of the home pager (reached through CirclePageIndicator, which forwards the pager's
 * events). It turns the two wrap pages into the real ones once the pager settles, and makes the
 * page shown load its weather through AdapterPagerWeather.loadData, the initial page included.
 * <p>
 * A page loads only once its HomeFragment has a view, so a load asked for before the pager has
 * laid out its pages waits for the next layout.
 */
public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    private final ViewPager viewPager;
    private final AdapterPagerWeather adapterPagerWeather;
    private final List<Address> listAddress;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private boolean pendingLoad;

    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            tryLoadCurrentPage();
        }
    };

    private final Runnable wrapRunnable = new Runnable() {
        @Override
        public void run() {
            wrapIfNeeded();
        }
    };

    public CircularViewPagerHandler(ViewPager viewPager, AdapterPagerWeather adapterPagerWeather, List<Address> listAddress) {
        this.viewPager = viewPager;
        this.adapterPagerWeather = adapterPagerWeather;
        this.listAddress = listAddress;
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // The page already shown (or the one the caller selects next) gets its data too.
        scheduleLoad();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (isWrapPage(position)) {
            // Selected without a drag (e.g. by code): there is no settle event to wait for.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                viewPager.removeCallbacks(wrapRunnable);
                viewPager.post(wrapRunnable);
            }
            return;
        }
        scheduleLoad();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            wrapIfNeeded();
        }
    }

    @Override
    public void onGlobalLayout() {
        if (isStale()) {
            removeLayoutListener();
            return;
        }
        if (pendingLoad) {
            tryLoadCurrentPage();
        }
    }

    private int getRealCount() {
        return listAddress != null ? listAddress.size() : adapterPagerWeather.getRealCount();
    }

    /**
     * With n > 1 real pages, page 0 repeats the last real page and page n + 1 the first one.
     */
    private boolean isWrapPage(int position) {
        int count = getRealCount();
        return count > 1 && (position == 0 || position == count + 1);
    }

    private void wrapIfNeeded() {
        if (isStale()) {
            return;
        }
        int count = getRealCount();
        if (count <= 1) {
            return;
        }
        int position = viewPager.getCurrentItem();
        if (position == 0) {
            viewPager.setCurrentItem(count, false);
        } else if (position == count + 1) {
            viewPager.setCurrentItem(1, false);
        }
    }

    private void scheduleLoad() {
        pendingLoad = true;
        viewPager.removeCallbacks(loadRunnable);
        viewPager.post(loadRunnable);
    }

    /**
     * Loads the page the pager shows now, if its fragment is ready; otherwise the load stays
     * pending until the next layout of the pager.
     */
    private void tryLoadCurrentPage() {
        if (!pendingLoad) {
            return;
        }
        if (isStale()) {
            pendingLoad = false;
            removeLayoutListener();
            return;
        }
        int position = viewPager.getCurrentItem();
        if (position < 0 || position >= adapterPagerWeather.getCount() || isWrapPage(position)) {
            // A wrap page is never loaded: the jump to its real page selects that one.
            pendingLoad = false;
            return;
        }
        Fragment fragment = adapterPagerWeather.getItem(position);
        if (fragment == null || !fragment.isAdded() || fragment.getView() == null) {
            return;
        }
        pendingLoad = false;
        adapterPagerWeather.loadData(position);
    }

    /**
     * A handler is replaced whenever the pager gets a new adapter; the old one then stops acting.
     */
    private boolean isStale() {
        return viewPager.getAdapter() != adapterPagerWeather;
    }

    private void removeLayoutListener() {
        ViewTreeObserver observer = viewPager.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this);
        }
    }
}
