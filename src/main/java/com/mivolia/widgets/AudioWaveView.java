/*
 * Draws an audio waveform bitmap stretched to fill the view, with the part from the left edge up
 * to a progress percentage tinted blue, or centered placeholder text when there is no usable
 * bitmap. The bitmap is first copied into an off-screen overlay of its own size. The highlight is
 * painted there with SRC_IN, so only the waveform's non-transparent pixels change color, and the
 * overlay is then drawn onto the view. updateBuffers builds the overlay, its canvas, the rectangle
 * and the transfer mode from setBitmapWaveform and on attach; they are released on detach or when
 * the waveform is cleared. Taps are reported to a listener as a percentage of the view width.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mivolia.R;
import com.mivolia.Styleables;
import com.mivolia.core.DimensionUtil;

public class AudioWaveView extends ThemedView  {

    /**
     * Receives the horizontal tap position as a percentage of the view width, e.g. 25 for a tap a
     * quarter of the way across; the value is passed on without clamping.
     */
    public static interface OnTapChangedListener {
        void onTap(float positionInPercentage);
    }

    public static final int GREY_COLOR = Color.rgb(96, 104, 123);
    public static final int BLUE_COLOR = Color.rgb(0, 178, 245);



    /**
     * Shared by the placeholder text and the progress highlight, so onDraw sets color, style and
     * transfer mode before each use and removes the transfer mode after the highlight.
     */
    private final TextPaint textPaint = new TextPaint();

    private int textColor;

    private String emptyText;

    private Bitmap waveform;


    private int minHeight;

    private int minWidth;

    /**
     * Percentage of the waveform width to highlight; setProgress only ever stores values from 0 to
     * 100.
     */
    private float progress = 0;

    /**
     * Canvas over overlayBitmap, created together with bufferRect and xfermode by updateBuffers
     * only when a non-recycled waveform is set.
     */
    private Canvas bufferCanvas;

    /**
     * Reused first as the source-size rectangle on the overlay and then as the full-view
     * destination rectangle, so no rectangle is allocated per frame.
     */
    private RectF  bufferRect ;

    private Bitmap overlayBitmap;

    private PorterDuffXfermode xfermode;


    private OnTapChangedListener tapListener = null;

    private boolean tapEnabled = false;

    public void setTapChangedListener(OnTapChangedListener listener) {
        this.tapListener = listener;
    }


    /**
     * Sets the defaults first, then lets XML attributes override them: index 3 gives the
     * placeholder text, 2 its color, 0 the text size in pixels (12sp by default) and 1 the
     * typeface style. The minimum content size is 40dp by 20dp.
     */
    private final void initAttributes(AttributeSet attrs) {

        minWidth = (int) DimensionUtil.dpToPx(getResources(),  40);
        minHeight = (int) DimensionUtil.dpToPx(getResources(),  20);

        // Paint
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(DimensionUtil.dpToPx(getResources(), 1));
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.CENTER);

        textColor = getResources().getColor(R.color.app_text);

        emptyText = getResources().getString(R.string.text_file_deleted);

        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.Styleable.AudioWaveView);

            // A missing attribute yields null, which keeps the string resource default instead of
            // blanking the placeholder.
            final String newEmpty = a.getString(3);
            if (newEmpty != null) {
                emptyText = newEmpty;
            }

            textColor = a.getColor(2, textColor);

            final int defaultDimens = (int) DimensionUtil.spToPx(getResources(),  12);
            textPaint.setTextSize(a.getDimensionPixelSize(0, defaultDimens));

            // Defaults to the current typeface's own style, so an absent attribute leaves the
            // typeface as it was.
            final int style = a.getInt(1, textPaint.getTypeface().getStyle());
            textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), style));

            a.recycle();
        }
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {

        // EXACTLY takes the parent size as is, AT_MOST caps the desired width at it, and
        // UNSPECIFIED takes the desired width. For example, a desired 316 px under AT_MOST 200
        // gives 200, and under UNSPECIFIED gives 316.
        int result = 0;

        final int mode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // size yourself
            int desiredWidth = getDesiredWidth();

            if (mode == MeasureSpec.AT_MOST) {
                specSize = Math.min(desiredWidth, specSize);
            } else {
                specSize = desiredWidth;
            }

            result = specSize;
        }

        return result;
    }

    /**
     * Returns the Desired Width
     *
     * @return Desired Width
     */
    private int getDesiredWidth() {
        // Uses the larger of the 40dp minimum and the bitmap's pixel width, plus horizontal
        // padding. A 300 px bitmap with 8 px padding on each side asks for 316.
        int minWidth = this.minWidth;
        if (waveform != null) {
            minWidth  = Math.max(minWidth, waveform.getWidth());
        }
        return minWidth + getPaddingLeft() + getPaddingRight();
    }




    /**
     * Determines the height of the view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        // Follows the same three-mode rule as measureWidth, using the height minimum and vertical
        // padding.
        int result = 0;

        final int mode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // size yourself
            int desiredHeight = getDesiredHeight();

            if (mode == MeasureSpec.AT_MOST) {
                specSize = Math.min(desiredHeight, specSize);
            } else {
                specSize = desiredHeight;
            }

            result = specSize;
        }

        return result;

    }

    /**
     * Returns the Desired Height
     *
     * @return Desired Height
     */
    private int getDesiredHeight() {
        int minHeight = this.minHeight;
        if (waveform != null) {
            minHeight  = Math.max(minHeight, waveform.getHeight());
        }

        return minHeight + getPaddingTop() + getPaddingBottom();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        // Nothing can be drawn without a width
        if (viewWidth == 0) {
            return;
        }

        // A recycled bitmap can't be drawn, so it falls through to the placeholder text just like
        // a null one.
        if (waveform != null && !waveform.isRecycled()) {

            // Draw the Magnitudes on the buffer
            bufferCanvas.drawColor(0);

            // Draw the audio at the original size
            final int waveWidth = overlayBitmap.getWidth();
            final int waveHeight = overlayBitmap.getHeight();
            // Copies the waveform at its own pixel size into the overlay, which updateBuffers made
            // exactly as large as the bitmap.
            bufferRect.set(0, 0, waveWidth, waveHeight);
            bufferCanvas.drawBitmap(waveform, null, bufferRect, null);

            // Draw the highlight over the played part
            if (progress > 0) {
                textPaint.setXfermode(xfermode);
                textPaint.setColor(BLUE_COLOR);
                textPaint.setStyle(Paint.Style.FILL);
                // With SRC_IN the blue rectangle keeps the overlay's alpha, so transparent
                // background stays transparent and only waveform pixels turn blue. The right edge
                // is progress percent of the overlay width: 400 px wide at 25 gives 100.
                bufferCanvas.drawRect(0, 0, waveWidth * progress / 100, waveHeight, textPaint);
                // Removed so later text drawing with the same paint blends normally.
                textPaint.setXfermode(null);
            }

            // Draw to real canvas
            this.bufferRect.set(0, 0, viewWidth, viewHeight);
            // Stretches the overlay to the full view bounds; a 400 by 100 overlay in an 800 by 200
            // view is drawn at twice its size.
            canvas.drawBitmap(overlayBitmap, null, bufferRect, null);

        } else if (!TextUtils.isEmpty(emptyText)) {

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(textColor);
            // The CENTER alignment centers the text horizontally. The vertical midpoint serves as
            // the baseline, so the glyphs sit above it.
            canvas.drawText(emptyText, viewWidth / 2.0f, viewHeight / 2.0f, textPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds the overlay, because detaching recycles it.
        updateBuffers();
    }

    /**
     * Returns early without a usable waveform. Otherwise it allocates a fresh ARGB_8888 overlay
     * matching the bitmap's size, so alpha is kept for the SRC_IN highlight.
     */
    private void updateBuffers() {
        if (waveform == null || waveform.isRecycled()) {
            return;
        }
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        overlayBitmap = Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(overlayBitmap);
        bufferRect = new RectF();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * The same bitmap instance is ignored, so repeated calls don't reallocate the overlay. Passing
     * null recycles the overlay and drops the helpers, which switches onDraw to the placeholder
     * text. Layout is requested again because the desired size depends on the bitmap.
     */
    public synchronized void setBitmapWaveform( Bitmap waveform) {
        if (this.waveform == waveform) {
            return;
        }

        this.waveform = waveform;

        if (this.waveform != null) {
            updateBuffers();
        } else {
            xfermode = null;
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
            bufferCanvas = null;
            bufferRect = null;
        }

        // isInLayout exists only from API 18, so older versions always request layout, while newer
        // ones skip the request during a running layout pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !isInLayout()) {
            requestLayout();
        }
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Values outside 0 to 100, or equal to the current one, are ignored and cause no redraw.
     */
    public void setProgress( float progress) {
        if (progress >= 0 && progress <= 100 && this.progress != progress) {
            this.progress = progress;
            invalidate();
        }
    }

    //region Detect Tap

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // For example, x 150 on a 600 px wide view gives 25.
        float positionInPercentage = e.getX() *100.0f / this.getWidth();

        if (tapListener != null) {
            tapListener.onTap(positionInPercentage);
        }

        invalidate();
        return super.onSingleTapUp(e);
    }

    //endregion

}
