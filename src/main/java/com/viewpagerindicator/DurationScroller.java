package com.viewpagerindicator;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller whose scroll durations are multiplied by a factor, so CustomViewPager can slow down or
 * speed up page changes.
 */
public class DurationScroller extends Scroller {

    /**
     * 1 leaves every duration as the platform passes it until setDurationFactor is called.
     */
    private double durationFactor = 1;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDurationFactor(double durationFactor) {
        this.durationFactor = durationFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The cast truncates: 250 ms at factor 1.5 gives 375 ms, at 0.3 gives 75 ms, and factor 0
        // gives 0 ms.
        super.startScroll(startX, startY, dx, dy, (int) (duration * durationFactor));
    }
}
