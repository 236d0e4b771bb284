/*
 * Builds a slide-to-unlock bar entirely in code: init adds a centred hint text and a white round
 * thumb over a translucent rounded track, and the touch handling moves the thumb only through its
 * translationX, so the layout never changes during a drag. Three things share that translation:
 * the repeating hint nudge, the finger drag and the 250 ms spring back. Starting a drag cancels
 * the other two, and both the spring's end and reset start the hint again. The hint runs only
 * after setAnimationImage has been called, and only while the bar is attached and not being
 * dragged.
 */
package dailyweather.forecast.weatherlive.weather;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.R;

/**
 * The lock screen's slide bar: a round thumb on a rounded track. Dragging the thumb to the end
 * fires OnUnlockListener.onUnlock; released before the end it springs back.
 */
public class UnlockBar extends RelativeLayout {
    /**
     * A release counts as an unlock once the thumb has covered 85% of its free run; e.g. with 200
     * px of travel, a release at 170 px or more unlocks and one at 169 px springs back.
     */
    private static final float UNLOCK_FRACTION = 0.85f;

    private View thumb;
    private TextView tvHint;
    private OnUnlockListener onUnlockListener;
    private ValueAnimator hintAnimator;
    private ObjectAnimator springAnimator;
    /**
     * Set by setAnimationImage and never cleared, so every later attach, spring end or reset
     * starts the hint again.
     */
    private boolean hintRequested;
    private boolean dragging;
    /**
     * Distance from the finger to the thumb's left edge at the down event, kept so the thumb does
     * not jump under the finger.
     */
    private float touchOffset;
    private float downX;
    private int thumbMargin;

    public UnlockBar(Context context) {
        super(context);
        init(context);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UnlockBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The bar is at least as tall as the thumb plus a margin on each side: 48 + 2 × 4 = 56 dp.
        int thumbSize = dp(48);
        thumbMargin = dp(4);
        setMinimumHeight(thumbSize + 2 * thumbMargin);

        GradientDrawable track = new GradientDrawable();
        track.setColor(0x40FFFFFF);
        track.setStroke(dp(1), 0x80FFFFFF);
        // The radius is half the minimum height (24 + 4 = 28 dp), so the track's ends curve around
        // the thumb.
        track.setCornerRadius(thumbSize / 2f + thumbMargin);
        ViewCompat.setBackground(this, track);

        tvHint = new TextView(context);
        tvHint.setText(R.string.service_slide_to_unlock);
        tvHint.setTextColor(Color.WHITE);
        tvHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvHint.setGravity(Gravity.CENTER);
        LayoutParams hintParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hintParams.addRule(CENTER_IN_PARENT);
        addView(tvHint, hintParams);

        GradientDrawable thumbShape = new GradientDrawable();
        thumbShape.setShape(GradientDrawable.OVAL);
        thumbShape.setColor(Color.WHITE);
        thumb = new View(context);
        ViewCompat.setBackground(thumb, thumbShape);
        LayoutParams thumbParams = new LayoutParams(thumbSize, thumbSize);
        // The thumb rests at the left edge, inset by the margin; this position is the zero of its
        // translationX.
        thumbParams.addRule(ALIGN_PARENT_LEFT);
        thumbParams.addRule(CENTER_VERTICAL);
        thumbParams.setMargins(thumbMargin, thumbMargin, thumbMargin, thumbMargin);
        addView(thumb, thumbParams);
    }

    private int dp(int value) {
        // Converts dp to whole pixels; e.g. 48 dp at density 2.0 gives 96 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setOnUnlockListener(OnUnlockListener onUnlockListener) {
        this.onUnlockListener = onUnlockListener;
    }

    /**
     * Starts the hint animation: the thumb nudges towards the end every two seconds while the bar
     * is on screen and not touched.
     */
    public void setAnimationImage() {
        hintRequested = true;
        startHintAnimation();
    }

    private void startHintAnimation() {
        // Nothing runs before setAnimationImage, during a drag or off screen, and a hint that is
        // already running is not started twice.
        if (!hintRequested || dragging || !ViewCompat.isAttachedToWindow(this)) {
            return;
        }
        if (hintAnimator != null && hintAnimator.isRunning()) {
            return;
        }
        float nudge = dp(16);
        // Five keyframes spread over 2 s: out 16 dp in the first 500 ms, back by 1 s, then still
        // for the rest of the cycle.
        hintAnimator = ValueAnimator.ofFloat(0f, nudge, 0f, 0f, 0f);
        hintAnimator.setDuration(2000);
        hintAnimator.setRepeatCount(ValueAnimator.INFINITE);
        hintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                thumb.setTranslationX((Float) animation.getAnimatedValue());
            }
        });
        hintAnimator.start();
    }

    private void stopHintAnimation() {
        if (hintAnimator != null) {
            hintAnimator.cancel();
            hintAnimator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startHintAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops both animations so neither keeps moving the thumb of a detached view; the hint
        // restarts on the next attach.
        if (springAnimator != null) {
            springAnimator.cancel();
        }
        // Comes after the spring's cancel, because that cancel runs the spring's end callback,
        // which may start the hint again; this stops it.
        stopHintAnimation();
        super.onDetachedFromWindow();
    }

    private float getMaxTranslation() {
        // Room from the thumb's laid-out right edge to the track's inner right edge; e.g. width
        // 300, no padding, margin 8 and thumb right 104 give 188 px. Clamped at 0, which it also
        // is before layout.
        return Math.max(0, getWidth() - getPaddingRight() - thumbMargin - thumb.getRight());
    }

    private boolean isOnThumb(float x) {
        // Before layout there is nothing to measure, so any touch may start a drag.
        if (getWidth() == 0) {
            return true;
        }
        // Accepts touches up to half a thumb width either side of where the thumb is drawn now,
        // its translation included.
        float slop = thumb.getWidth() / 2f;
        float left = thumb.getLeft() + thumb.getTranslationX();
        return x >= left - slop && x <= left + thumb.getWidth() + slop;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The bar handles every touch itself, whatever the child views are.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar takes no touches, so they pass on to the views behind.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Refusing the down means the rest of the gesture is not delivered here, so a tap
                // on the bare track does nothing.
                if (!isOnThumb(event.getX())) {
                    return false;
                }
                // Set before the spring is cancelled: cancelling still runs the spring's end
                // callback, and its startHintAnimation must see the drag and stay idle.
                dragging = true;
                stopHintAnimation();
                if (springAnimator != null) {
                    springAnimator.cancel();
                }
                // Clears any nudge or spring offset, so the drag is measured from the thumb's
                // resting place.
                thumb.setTranslationX(0);
                downX = event.getX();
                touchOffset = event.getX() - thumb.getLeft();
                // Keeps a scrolling or paging parent from taking over the horizontal drag.
                disallowParentIntercept(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                // Finger position minus the grab offset gives the thumb's new left, and minus its
                // laid-out left gives the translation, clamped to 0..max; e.g. left 8, offset 20,
                // finger at 128 give 100 px.
                float translation = Math.max(0, Math.min(event.getX() - touchOffset - thumb.getLeft(), getMaxTranslation()));
                thumb.setTranslationX(translation);
                float max = getMaxTranslation();
                // The hint fades as the thumb advances: at 100 of 200 px it is half visible; with
                // no room to move it stays fully visible.
                tvHint.setAlpha(max > 0 ? 1f - translation / max : 1f);
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                disallowParentIntercept(false);
                float maxTranslation = getMaxTranslation();
                // With room to travel, the 85% mark decides; with none, any release to the right
                // of the down point counts as a slide.
                boolean reachedEnd = maxTranslation > 0
                        ? thumb.getTranslationX() >= maxTranslation * UNLOCK_FRACTION
                        : event.getX() > downX;
                if (reachedEnd) {
                    // The thumb is shown at the end for the listener call; reset returns it to the
                    // start right after.
                    thumb.setTranslationX(maxTranslation);
                    if (onUnlockListener != null) {
                        onUnlockListener.onUnlock();
                    }
                    reset();
                } else {
                    springBack();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is handled like a release short of the end, so it never
                // unlocks.
                if (dragging) {
                    dragging = false;
                    disallowParentIntercept(false);
                    springBack();
                }
                return true;
            default:
                // Other actions, such as extra pointers, are consumed only during a drag.
                return dragging;
        }
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private void springBack() {
        // Animates from where the thumb was let go back to 0; the faded hint regains full alpha
        // only when this ends.
        springAnimator = ObjectAnimator.ofFloat(thumb, "translationX", thumb.getTranslationX(), 0f);
        springAnimator.setDuration(250);
        springAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                tvHint.setAlpha(1f);
                startHintAnimation();
            }
        });
        springAnimator.start();
    }

    /**
     * Runs straight after onUnlock returns, leaving the bar at its start with the hint shown,
     * ready for the next use.
     */
    private void reset() {
        thumb.setTranslationX(0);
        tvHint.setAlpha(1f);
        startHintAnimation();
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
