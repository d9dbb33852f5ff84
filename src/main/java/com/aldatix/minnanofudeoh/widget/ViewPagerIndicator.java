/*
 * Draws a centred horizontal row of dot images, one per page, with the dot at the current position
 * in the active drawable. setCount must come before setCurrentPosition, because the position is
 * checked against the count and only an in-range position triggers a redraw. Redraws are posted to
 * a Handler, not run inline, and read the fields when they execute.
 */
package com.aldatix.minnanofudeoh.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aldatix.minnanofudeoh.R;

/**
 * ViewPagerIndicator
 *
 *
 */
public class ViewPagerIndicator extends LinearLayout {

    /** Context */
    private Context mContext;

    /** current position */
    private int mPosition;

    /** total count */
    private int mCount;

    /** Handler */
    private Handler mHandler;


    // ---------------------------------------------------------------
    // [Method]
    // ---------------------------------------------------------------
    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        // Every constructor stores the context for creating dot views and runs the shared setup.
        super(context, attrs, defStyle);
        this.mContext = context;
        doSetupSelf();
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        doSetupSelf();
    }

    public ViewPagerIndicator(Context context) {
        super(context);
        this.mContext = context;
        doSetupSelf();
    }

    /**
     * Initial setup
     */
    private void doSetupSelf() {
        this.setGravity(Gravity.CENTER);
        // Handler() binds to the Looper of the constructing thread, so posted redraws run on that
        // thread.
        this.mHandler = new Handler();
    }

    /**
     * Set count
     * @param count
     */
    public void setCount(int count) {
        // Does not redraw; the new count shows only after the next in-range setCurrentPosition.
        this.mCount = count;
    }

    /**
     * Set current position
     * @param position
     */
    public void setCurrentPosition(final int position) {
        // Out-of-range positions only clamp the stored position without redrawing
        if (position >= mCount) {
            // For example, with count 3 and position 5, mPosition becomes 2.
            this.mPosition = mCount - 1;
        }
        if (position < 0) {
            // With count 0, any negative position stores -1, which matches no dot.
            this.mPosition = (mCount > 0) ? 0 : -1;
        }
        if (position >= 0 && position < mCount) {
            this.mPosition = position;

            // Each in-range call posts its own redraw. Each redraw reads mPosition when it runs,
            // so it shows the latest position.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    drawIndicators();
                }
            });
        }
    }

    /**
     * Draw indicator
     */
    protected void drawIndicators() {

        // The row is rebuilt from scratch each time, so a changed count adds or drops dots.
        this.removeAllViews();

        for (int i = 0; i < mCount; i++) {
            ImageView indicator = new ImageView(mContext);
            if (i == mPosition) {
                indicator.setImageResource(R.drawable.page_control_active);
            } else {
                indicator.setImageResource(R.drawable.page_control_normal);
            }
            this.addView(indicator);
            // The right margin is set only between dots; for example, with 3 dots, dots 0 and 1
            // get it and the last does not.
            if (i < mCount - 1) {
                // The layout params are read after addView, which supplies LinearLayout params, so
                // the cast relies on that order.
                LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) indicator
                        .getLayoutParams();
                lps.setMargins(0, 0, (int) getResources().getDimension(
                        R.dimen.tutorial_indicator_margin), 0);
            }
        }

    }
}
