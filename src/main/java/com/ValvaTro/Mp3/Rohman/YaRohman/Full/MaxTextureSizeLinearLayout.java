package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Layout that draws once to record the canvas maximum bitmap size into TextureLimits.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Enable onDraw so the max texture size can be read there
		this.setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);

		// Enable onDraw so the max texture size can be read there
		this.setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Attempt to grab max texture size
		if (Build.VERSION.SDK_INT >= 14) {
			// Only hardware-accelerated canvases are read; otherwise TextureLimits keeps its
			// existing values.
			if (canvas.isHardwareAccelerated()) {
				TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}

		// Reset flag to prevent additional onDraw calls
		this.setWillNotDraw(true);
	}
}
