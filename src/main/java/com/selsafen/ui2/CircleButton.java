/*
 * Draws a clickable round button as two discs under the view's own image. The outer border disc
 * takes its colour from a resource, and a filled disc of the chosen colour is inset inside it.
 * Every constructor calls init, which reads the optional cb_color and cb_pressedRingWidth
 * attributes and then calls setColor. onSizeChanged sets the centre and radius that onDraw uses,
 * so the circles have no size until the first layout.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.cellbery.dialer.app.R;

public class CircleButton extends ImageView {
	private Paint fillPaint;
	private Paint borderPaint;
	private int color;

	private int centerY;
	private int centerX;

	private int radius;
	private int innerRadius;
	private int borderWidth;

	public CircleButton(Context context) {
		super(context);
		color = Color.BLACK;
		init(context, null);
	}

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		color = Color.BLACK;
		init(context, attrs);
	}

	public CircleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		color = Color.BLACK;
		init(context, attrs);
	}

	/**
	 * Initialize the control.
	 */
	private void init(Context context, AttributeSet attrs) {
		// Used as the fill colour unless the cb_color attribute overrides it.
		int defaultColor = 0xFF00FF00;

		// can lose focus and receive touch events.
		this.setFocusable(true);
		this.setClickable(true);

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		final Resources res = this.getResources();
		fillPaint.setStrokeWidth(res.getDimension(R.dimen.stroke_width));

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.FILL);

		// The default ring width is 4dp in pixels, for example 8 px at density 2.0.
		// cb_pressedRingWidth replaces it when set.
		borderWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources()
						.getDisplayMetrics());

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.CircleButton);
			defaultColor = a.getColor(R.styleable.CircleButton_cb_color,
					defaultColor);
			borderWidth = (int) a.getDimension(
					R.styleable.CircleButton_cb_pressedRingWidth, borderWidth);
			a.recycle();
		}

		setColor(defaultColor);

	}

	/**
	 * Draws the border circle and the filled circle inside it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The full-size border disc is drawn first and the fill disc, smaller by borderWidth, over
		// it, so only a ring of the border shows. The image is drawn last, on top.
		canvas.drawCircle(centerX, centerY, radius, borderPaint);
		canvas.drawCircle(centerX, centerY, radius - borderWidth, fillPaint);
		super.onDraw(canvas);
	}



	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		centerX = w / 2;
		centerY = h / 2;

		// The radius fits the shorter side, so a 200x120 view gets centre (100,60) and radius 60.
		radius = Math.min(w, h) / 2;

		innerRadius = radius - borderWidth - borderWidth / 2;

	}

	/** Set the color of circle */

	public void setColor(int color) {

		this.color = color;
		fillPaint.setColor(this.color);
		// Only the fill follows the argument. The border colour is reset from the callstroke_color
		// resource on every call.
		borderPaint.setColor(getResources().getColor(R.color.callstroke_color));
		this.invalidate();

	}
}
