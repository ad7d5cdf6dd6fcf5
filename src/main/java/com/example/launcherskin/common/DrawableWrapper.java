/*
 * A Drawable that forwards drawing, alpha, opacity and color filter to the wrapped drawable, while
 * sizing the wrapped drawable itself instead of stretching it to the wrapper's bounds.
 */
package com.example.launcherskin.common;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

/*
 * Wraps a Drawable and keeps it at its intrinsic size,
 * anchored at the top-left corner of the given bounds.
 */
public class DrawableWrapper extends Drawable {
    private final Drawable drawable;

    public DrawableWrapper(Drawable dr) {
        drawable = dr;
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // The wrapper keeps the full rectangle; for example bounds (10,10,200,200) with a 48x48
        // drawable place it at (10,10,58,58).
        drawable.setBounds(left, top, left + drawable.getIntrinsicWidth(), top+drawable.getIntrinsicHeight());
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        drawable.setColorFilter(cf);
    }
}
