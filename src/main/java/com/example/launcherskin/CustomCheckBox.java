/*
 * Draws a checkbox as a toggle switch: a rounded track with a circular thumb that slides sideways
 * when the checked state changes. init builds the paints and two Runnables that a Handler runs
 * over and over, moving thumbOffset by 8 pixels every 2 ms toward 0 or toward viewWidth -
 * viewHeight. The checked-change listener starts one of these runs, and onDraw reads thumbOffset
 * on each frame. Sizes come from the canvas on the first draw only, so the end points of the slide
 * depend on that draw having happened. The view also recolours ancestor views when it is attached
 * and pressed.
 */
package com.example.launcherskin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CustomCheckBox extends CheckBox {

    Paint thumbOnPaint;
    Paint thumbOffPaint;
    Paint whitePaint;

    RectF trackRect;
    RectF spareRect;

    int viewWidth;
    int viewHeight;
    float thumbRadius;
    /**
     * Horizontal shift of the thumb centre from its leftmost spot at x = height/2; it stays
     * between 0 and viewWidth - viewHeight.
     */
    float thumbOffset;
    float cornerRadius;

    /**
     * True until the first onDraw has measured the canvas; after that the sizes stay fixed and
     * later size changes are not read.
     */
    boolean needsLayout;

    Runnable slideOutRunnable;
    Runnable slideInRunnable;
    Handler animHandler;

    public CustomCheckBox(Context context) {
        super(context);
        this.init(context, null);

    }

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.needsLayout = true;
        this.thumbOffset = 0.0f;
        this.animHandler = new Handler();

        // Steps the thumb right by 8, clamps it at viewWidth - viewHeight, redraws, and posts
        // itself again until the clamp is reached. With width 200 and height 60 the limit is 140:
        // after 17 steps the offset is 136, and the 18th step clamps it to 140.
        this.slideInRunnable = new Runnable(){
            @Override
            public void run() {
                    CustomCheckBox.this.thumbOffset+=8.0f;
                    if(CustomCheckBox.this.thumbOffset > CustomCheckBox.this.viewWidth - CustomCheckBox.this.viewHeight){
                        CustomCheckBox.this.thumbOffset = CustomCheckBox.this.viewWidth - CustomCheckBox.this.viewHeight;
                    }
                    CustomCheckBox.this.invalidate();

                    if(CustomCheckBox.this.thumbOffset < CustomCheckBox.this.viewWidth - CustomCheckBox.this.viewHeight){
                        CustomCheckBox.this.animHandler.postDelayed(slideInRunnable,2);
                    }
            }
        };

        // Mirrors the slide-in step: it subtracts 8, clamps at 0, and reposts itself while the
        // offset is above 0.
        this.slideOutRunnable = new Runnable(){
            @Override
            public void run() {

                    CustomCheckBox.this.thumbOffset -= 8.0f;
                    if (CustomCheckBox.this.thumbOffset < 0) {
                        CustomCheckBox.this.thumbOffset = 0.0f;
                    }
                    CustomCheckBox.this.invalidate();

                    if (CustomCheckBox.this.thumbOffset > 0.0f) {
                        CustomCheckBox.this.animHandler.postDelayed(slideOutRunnable,2);
                    }
            }
        };

        this.thumbOnPaint = new Paint();
        this.thumbOnPaint.setAntiAlias(true);
        this.thumbOnPaint.setColor(Color.rgb(65, 192, 121));

        this.thumbOffPaint = new Paint();
        this.thumbOffPaint.setAntiAlias(true);
        this.thumbOffPaint.setColor(Color.rgb(73, 73, 85));

        this.whitePaint = new Paint();
        this.whitePaint.setAntiAlias(true);
        this.whitePaint.setColor(Color.WHITE);

        this.trackRect = new RectF();
        this.spareRect = new RectF();


        // Puts the thumb at the opposite end before posting, so each change animates across the
        // full track. If this runs before the first draw, both sizes are 0, so the limit is 0 and
        // the slide stops after one step.
        this.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked == false){
                    CustomCheckBox.this.thumbOffset = CustomCheckBox.this.viewWidth - CustomCheckBox.this.viewHeight;
                    CustomCheckBox.this.animHandler.postDelayed(slideOutRunnable, 10);
                }else{
                    CustomCheckBox.this.thumbOffset = 0;
                    CustomCheckBox.this.animHandler.postDelayed(slideInRunnable, 10);
                }
            }
        });


    }

    /**
     * Expects at least three ancestors that are Views. It paints the grandparent white and clears
     * the padding of the great-grandparent; a shallower hierarchy makes the casts or calls fail.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ((View)(this.getParent().getParent())).setBackgroundColor(Color.WHITE);
        ((View)(this.getParent().getParent().getParent())).setPadding(0,0,0,0);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // do a one-time setup for initializing all the rects and sizes
        if (this.needsLayout) {
            this.viewWidth = canvas.getWidth();
            this.viewHeight = canvas.getHeight();

            // The height is divided as an int before 4 is subtracted: a height of 60 gives 30 - 4
            // = 26.
            this.thumbRadius = canvas.getHeight() / 2 -4;

            // The track is exactly one thumb diameter wide, centred horizontally, and runs from
            // height/2.5 to height - height/2.5. With width 200, height 60 and radius 26 that
            // gives left 74, right 126, top 24 and bottom 36.
            this.trackRect.set((this.viewWidth-thumbRadius *2.0f)/2, canvas.getHeight()/2.5f, this.viewWidth - (this.viewWidth-thumbRadius *2.0f)/2, canvas.getHeight() - canvas.getHeight()/2.5f);

            // A box that is already checked at first draw starts at the right end without
            // animating.
            if (isChecked()) {
                this.thumbOffset = this.viewWidth - this.viewHeight;
            }

            this.needsLayout = false;
            // Integer division: a height of 60 gives a corner radius of 15.
            this.cornerRadius = this.viewHeight/4;
        }


        // draw the outside track rect
        canvas.drawRoundRect(this.trackRect, this.cornerRadius, this.cornerRadius, this.thumbOffPaint);

        // draw the thumb

        if(this.isChecked()){
            // The larger circle in the off colour leaves a 1-pixel rim. The thumb centre x is
            // height/2 + offset, so at the full offset it sits at width - height/2.
            canvas.drawCircle(canvas.getHeight() / 2 + this.thumbOffset, canvas.getHeight() / 2, this.thumbRadius + 1, thumbOffPaint);
            canvas.drawCircle(canvas.getHeight() / 2 + this.thumbOffset, canvas.getHeight() / 2, this.thumbRadius, thumbOnPaint);
        }else{
            canvas.drawCircle(canvas.getHeight() / 2 + this.thumbOffset, canvas.getHeight() / 2, this.thumbRadius + 1, thumbOffPaint);
            canvas.drawCircle(canvas.getHeight() / 2 + this.thumbOffset, canvas.getHeight() / 2, this.thumbRadius, thumbOffPaint);
        }
    }

    /**
     * Tints the grandparent grey while the box is held down and back to white on release; the same
     * ancestor depth as on attach is required.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if(pressed){
            ((View)(this.getParent().getParent())).setBackgroundColor(Color.rgb(218, 218, 218));
        }else{
            ((View)(this.getParent().getParent())).setBackgroundColor(Color.WHITE);

        }
    }
}
