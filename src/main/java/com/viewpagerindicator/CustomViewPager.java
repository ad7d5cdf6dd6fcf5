/*
 * A ViewPager that can have swiping turned off, sizes itself to its tallest child when its height
 * is not fixed, and lets the page-change scroll duration be scaled through a swapped-in scroller.
 * Both constructors turn paging on, stop clipping children and install that scroller, and
 * setScrollDurationFactor has an effect only if the install worked.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

public class CustomViewPager extends ViewPager {

	/**
	 * When false, both touch handlers return false, so swipes neither get intercepted nor move
	 * pages.
	 */
	public boolean pagingEnabled;
	/**
	 * Stays null if the reflective install fails, which makes setScrollDurationFactor do nothing.
	 */
	private DurationScroller scroller = null;

	public CustomViewPager(final Context context) {
	    super(context);
	    pagingEnabled = true;
	    this.setClipChildren(false);
	    initScroller();
	 }

	 public CustomViewPager(final Context context, final AttributeSet attrs) {
		 super(context, attrs);
		 pagingEnabled = true;
		 this.setClipChildren(false);
		 initScroller();
	 }
	 
    // Replaces ViewPager's private scroller through reflection so the scroll duration can be scaled.
    private void initScroller() {
        // Any failure here leaves scroller null and the pager's own scroller in place.
        try {
            final Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            final Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);

            // The pager's static interpolator is reused so that only the duration differs from the
            // stock scroll.
            scroller = new DurationScroller(getContext(), (Interpolator)interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (final Exception e) {
        }
    }
	 
	 @Override
	 public boolean onInterceptTouchEvent(final MotionEvent event) {
		  if (pagingEnabled) {
			  return super.onInterceptTouchEvent(event);
		  }
		  return false;
	 }
	 
	 @Override
	 protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		    int myHeightMeasureSpec = heightMeasureSpec;

		    final int mode = MeasureSpec.getMode(myHeightMeasureSpec);

		    // Runs only when the parent does not fix the height; an EXACTLY spec passes through
		    // unchanged.
		    if ((mode == MeasureSpec.UNSPECIFIED) || (mode == MeasureSpec.AT_MOST)) {
		        // This first pass creates the current pages as children so the loop below can
		        // measure them.
		        super.onMeasure(widthMeasureSpec, myHeightMeasureSpec);

		        // Find the tallest child.
		        int maxChildHeight = 0;

		        for (int i = 0, len = getChildCount(); i < len; ++i) {
		            final View v = getChildAt(i);
		            // An unbounded height gives each child's natural height; for children of 120
		            // and 200 px the pager gets an exact 200 px spec.
		            v.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		            final int childHeight = v.getMeasuredHeight();

		            if (childHeight > maxChildHeight) {
		            	maxChildHeight = childHeight;
		            }
		        }

		        // Now replace the value in heightMeasureSpec with the one we've just
		        // found using the EXACTLY measurement type.
		        myHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY);
		    }

		    super.onMeasure(widthMeasureSpec, myHeightMeasureSpec);
		}

	 @Override
	 public boolean onTouchEvent(final MotionEvent event) {
	  if (pagingEnabled) {
	   return super.onTouchEvent(event);
	  }
	  return false;
	 }
	 public void setPagingEnabled(final boolean enabled) {
	  pagingEnabled = enabled;
	 }

    public void setScrollDurationFactor(final double scrollFactor) {
        // The factor is passed on only when the custom scroller was installed.
        if (scroller != null) {
        	scroller.setDurationFactor(scrollFactor);
        }
    }
}
