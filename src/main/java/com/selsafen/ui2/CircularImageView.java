/*
 * Shows the view's drawable clipped to a circle, with an optional border ring and shadow. The
 * constructor reads civ_border, civ_border_width, civ_border_color and civ_shadow. onDraw turns
 * the current drawable into a bitmap, scales it to the canvas's shorter side and paints it through
 * a BitmapShader inside a border disc. When the parent sets no limit, onMeasure uses the last
 * drawn size, so before any draw that case measures 0 wide and 2 high.
 */
package com.selsafen.ui2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cellbery.dialer.app.R;

public class CircularImageView extends ImageView {

    private Bitmap bitmap;

    private int borderWidth;
    private int viewSize;

    private final Paint imagePaint = new Paint();
    private final Paint borderPaint;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularImageViewStyle);
    }

    @SuppressLint("NewApi")
	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        imagePaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);


        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView, defStyle, 0);

        boolean hasBorder = a.getBoolean(R.styleable.CircularImageView_civ_border, true);

        if (hasBorder) {
            // 4dp rounded to whole pixels. At density 2.625 this is (int)(10.5 + 0.5) = 11 px.
            int defaultBorderSize = (int) (4 * getContext().getResources().getDisplayMetrics().density + 0.5f);
            setBorderWidth(a.getDimensionPixelOffset(R.styleable.CircularImageView_civ_border_width, defaultBorderSize));
            setBorderColor(a.getColor(R.styleable.CircularImageView_civ_border_color, Color.WHITE));
        }

        // The shadow on borderPaint is drawn through a software layer, blurred 4 px and shifted 2
        // px down.
        if (a.getBoolean(R.styleable.CircularImageView_civ_shadow, false)) {
            // Draw the shadow in a software layer
            setLayerType(View.LAYER_TYPE_SOFTWARE, borderPaint);
            borderPaint.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // load the bitmap
        final Drawable drawable = getDrawable();
        Bitmap loaded;
        if (drawable == null) {
            loaded = null;
        } else if (drawable instanceof BitmapDrawable) {
            loaded = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // A colour or shape without a size of its own fills the canvas
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : canvas.getWidth();
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : canvas.getHeight();
            // A drawable that is not a BitmapDrawable is drawn into a newly allocated bitmap on
            // every onDraw.
            loaded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas drawableCanvas = new Canvas(loaded);
            drawable.setBounds(0, 0, drawableCanvas.getWidth(), drawableCanvas.getHeight());
            drawable.draw(drawableCanvas);
        }
        bitmap = loaded;

        // init shader
        if (bitmap != null) {

            // Get view size
            viewSize = canvas.getWidth();
            // viewSize becomes the shorter canvas side, so the circle fits. onMeasure also reuses
            // this value.
            if (canvas.getHeight() < viewSize) {
                viewSize = canvas.getHeight();
            }

            // Scaling to a square stretches the image instead of cropping it. A 400x200 bitmap on
            // a 100x150 canvas becomes 100x100.
            Bitmap b = Bitmap.createScaledBitmap(bitmap, viewSize, viewSize, false);

            final BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imagePaint.setShader(shader);

            // With viewSize 100 and border 11, circleCenter is (100-22)/2 = 39 and the centre is
            // 50. The border radius is 39+11-4 = 46 and the image radius 39-4 = 35, which leaves
            // an 11 px ring.
            int circleCenter = (viewSize - (borderWidth * 2)) / 2;

            // Draw the border circle
            canvas.drawCircle(circleCenter+borderWidth,
                    circleCenter+borderWidth,
                    ((viewSize - (borderWidth * 2)) / 2) + borderWidth - 4.0f,
                    borderPaint);

            // Draw the bitmap
            canvas.drawCircle(circleCenter+borderWidth,
                    circleCenter + borderWidth,
                    ((viewSize - (borderWidth * 2)) / 2) - 4.0f, imagePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Without a size limit from the parent, use the last drawn size.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // UNSPECIFIED is the only remaining mode. In that mode the size is the last drawn
        // viewSize, which is 0 before the first draw.
        if (widthMode != MeasureSpec.EXACTLY && widthMode != MeasureSpec.AT_MOST) {
            widthSize = viewSize;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY && heightMode != MeasureSpec.AT_MOST) {
            heightSize = viewSize;
        }

        // Two extra pixels of height are added in every mode, so an exact 100 px height measures
        // 102.
        heightSize += 2;
        setMeasuredDimension(widthSize, heightSize);
    }

    public void setBorderColor(int color) {
        if (borderPaint != null)
            borderPaint.setColor(color);

        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        // A new width requests layout as well as a redraw, while setBorderColor only redraws.
        this.requestLayout();
        this.invalidate();
    }

}
