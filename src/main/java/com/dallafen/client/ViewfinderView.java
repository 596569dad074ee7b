package com.dallafen.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay drawn over the camera preview: a red line across the middle to align the code with.
 */
public class ViewfinderView extends View {

	private final Paint mPaint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int y = getHeight() / 2;
		canvas.drawLine(0, y, getWidth(), y, mPaint);
	}
}
