/*
 * Draws a tiled black overlay over the layout, with its opacity set by a ratio. Setting a
 * background drawable builds the tile, setEnableDarkPaint turns the overlay on, and setRatio
 * changes its alpha and requests a redraw.
 */
package com.galvolin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyCustomLayout extends RelativeLayout {
	private BitmapDrawable tiledBackground;
	private float ratio = 0;
	private boolean enableDarkPaint = false;
	private int lastWidth = 0;
	private int lastHeight = 0;

	public MyCustomLayout(Context context) {
		super(context);
	}

	public MyCustomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyCustomLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing extra is drawn until the overlay is enabled and a background has been set.
		if (!enableDarkPaint || tiledBackground == null) {
			return;
		}
		// Bounds are reset only when the size changes, which keeps the overlay covering the whole
		// view.
		if (lastWidth != getWidth() || lastHeight != getHeight()) {
			lastWidth = getWidth();
			lastHeight = getHeight();
			tiledBackground.setBounds(new Rect(0, 0, lastWidth, lastHeight));
		}
		// A ratio of 0.5 gives alpha 100 out of 255, and a ratio of 1 gives 200.
		tiledBackground.setAlpha((int)(200 * ratio));
		tiledBackground.draw(canvas);
	}

	@Override
    @SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable d) {

		super.setBackgroundDrawable(d);

		// Make exactly one tile bitmap
		Paint shaderPaint;
		shaderPaint = new Paint();
		shaderPaint.setColor(Color.BLACK);
		Bitmap tileBitmap;
		int bitmapSize     = 10;
		// A 10x10 ARGB tile is filled fully black and then repeated in both directions.
		tileBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize,
				Bitmap.Config.ARGB_8888);
		Canvas tileCanvas = new Canvas(tileBitmap);
		tileCanvas.drawRect(0, 0, bitmapSize, bitmapSize, shaderPaint);

		tiledBackground = new BitmapDrawable(getResources(), tileBitmap);

		tiledBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		// onDraw sets bounds only on a size change, so the new tile takes the current size here.
		tiledBackground.setBounds(new Rect(0, 0, lastWidth, lastHeight));
	}

	public void setEnableDarkPaint(boolean enableDarkPaint) {
		this.enableDarkPaint = enableDarkPaint;
	}
	
	public void setRatio(float ratio) {
		this.ratio = ratio;
		
		// The redraw is needed so onDraw applies the new alpha.
		invalidate();
	}
}
