/*
 * Custom view that draws a translucent filled disc with an opaque outline, both centred in the
 * view.
 */
package com.fw.gps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 在自身中心画一个半径为 radius（像素）的圆环，表示围栏范围。
 */
public class RingView extends View {
	public double radius;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RingView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// One paint is reused for both circles, so style and colour are reset before each draw and
		// the order of these setters matters.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(0x40, 0x00, 0x8a, 0xff));
		canvas.drawCircle(cx, cy, (float) radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(Color.rgb(0x00, 0x8a, 0xff));
		// The outline is inset by half its 3 px stroke, so its outer edge meets the filled disc's
		// edge at radius.
		canvas.drawCircle(cx, cy, (float) radius - 1.5f, paint);
	}
}
