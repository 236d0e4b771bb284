/*
 * Draws the pager's page dots and keeps the filled one in step with the selected page.
 * setViewPager registers the view as the pager's listener and reads the starting page.
 * onPageSelected maps each position through toRealIndex and redraws only when the dot changes, and
 * all three page events are forwarded unchanged. Measuring and drawing both take the dot count
 * from the adapter's real count, so the pager's adapter has to be an AdapterPagerWeather.
 */
package dailyweather.forecast.weatherlive.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import dailyweather.forecast.weatherlive.adapters.AdapterPagerWeather;

/**
 * One dot per real page of the pager, the current one filled. For an AdapterPagerWeather the two
 * wrap pages at the ends are not counted, and they mark the real page they show.
 * <p>
 * The indicator is the pager's page listener; every page event is passed on to the listener set
 * with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels; the spacing and the measured size both derive from it.
     */
    private float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Index of the filled dot, kept between 0 and the real count minus 1.
     */
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // Three density-independent pixels, e.g. 9 px at density 3.
        radius = 3 * density;
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.WHITE);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(density);
        paintStroke.setColor(0xAAFFFFFF);
    }

    public void setViewPager(ViewPager pager) {
        // Unhooks from the previous pager so its page events stop reaching this view.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            // Mapped like a selection, so a pager opened on a wrap page fills the matching dot.
            currentPage = toRealIndex(viewPager.getCurrentItem());
        }
        requestLayout();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getRealCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return ((AdapterPagerWeather) viewPager.getAdapter()).getRealCount();
    }

    /**
     * Maps a pager position to its dot: with n real pages and n > 1, page 0 shows the last one,
     * page n + 1 the first one, and page i the (i - 1)th.
     */
    private int toRealIndex(int position) {
        int count = getRealCount();
        if (count <= 1) {
            return 0;
        }
        // With 3 real pages, positions 0, 1, 2, 3, 4 give dots 2, 0, 1, 2, 0.
        if (position <= 0) {
            return count - 1;
        }
        if (position >= count + 1) {
            return 0;
        }
        return position - 1;
    }

    private float getSpacing() {
        // Centre-to-centre distance of three radii, leaving a gap of one radius between dots.
        return radius * 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getRealCount();
        float strokeWidth = paintStroke.getStrokeWidth();
        // Diameters plus gaps plus the stroke at both ends, e.g. 3 dots of radius 9 with stroke 3:
        // 54 + 18 + 6 = 78 px before padding.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + count * 2 * radius + Math.max(0, count - 1) * (getSpacing() - 2 * radius) + 2 * strokeWidth);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + 2 * strokeWidth);
        // resolveSize lets an exact or at-most parent spec override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getRealCount();
        if (count == 0) {
            return;
        }
        float spacing = getSpacing();
        float contentWidth = (count - 1) * spacing;
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float startX = getPaddingLeft() + (availableWidth - contentWidth) / 2f;
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerY = getPaddingTop() + availableHeight / 2f;
        for (int i = 0; i < count; i++) {
            float cx = startX + i * spacing;
            if (i == currentPage) {
                canvas.drawCircle(cx, centerY, radius, paintFill);
            } else {
                // Shrinking by half the stroke keeps the outlined dot's outer edge at the same
                // radius as the filled one.
                canvas.drawCircle(cx, centerY, radius - paintStroke.getStrokeWidth() / 2f, paintStroke);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        int realIndex = toRealIndex(position);
        // Skips redrawing when the dot is unchanged, e.g. wrap page 0 and page n both mark the
        // last dot.
        if (realIndex != currentPage) {
            currentPage = realIndex;
            invalidate();
        }
        if (listener != null) {
            // Listeners receive the raw pager position, wrap pages included, not the dot index.
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
