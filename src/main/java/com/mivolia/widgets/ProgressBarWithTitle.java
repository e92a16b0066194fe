package com.mivolia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A horizontal bar showing a progress value, with the value drawn beside the bar
 */
public class ProgressBarWithTitle extends ThemedView {
    private final Paint paint = new Paint();
    private float titleTextSize, labelWidth;
    private float progress;
    private boolean isFactor;

    public ProgressBarWithTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults(attrs);
    }

    public ProgressBarWithTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private final void initDefaults(AttributeSet attrs) {
        paint.setAntiAlias(true);

        titleTextSize = spToPx(12f);
        // Space reserved for the value label, three times the text size. It is also the minimum
        // width.
        labelWidth = titleTextSize * 3f;
        progress = 0f;
        isFactor = true;
    }

    @ Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        // EXACTLY keeps the given size, AT_MOST caps the minimum at the limit, and UNSPECIFIED
        // uses the minimum.
        if (mode == MeasureSpec.EXACTLY) // an exact size was requested
            return size;
        else {
            int minWidth = computeMinWidth();
            if (mode == MeasureSpec.AT_MOST)
                return Math.min(minWidth, size);
            else
                return minWidth; // mode == MeasureSpec.UNSPECIFIED
        }
    }

    private int computeMinWidth() {
        return (int) ((labelWidth) +
                getPaddingLeft() +
                getPaddingRight());
    }

    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) // an exact size was requested
            return size;
        else {
            int minHeight = computeMinHeight();
            if (mode == MeasureSpec.AT_MOST)
                return Math.min(minHeight, size);
            else
                return minHeight; // mode == MeasureSpec.UNSPECIFIED
        }

    }

    private int computeMinHeight() {
        // At least 1.5 times the text size or 12dp, whichever is larger, plus padding.
        return (int) (
                Math.max(titleTextSize * 1.5f, dpToPx(12f))
                        + getPaddingTop()
                        + getPaddingBottom());
    }

    @ Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float barRight;
        if( progress <= 0.0f ) {
            // Progress is on a 0-100 scale, and 100 fills up to the reserved label space. Zero or
            // below still draws a half-percent stub. For example, width 300 and labelWidth 108 give
            // 1.92px per point, so the stub is 0.96px and 50 gives 96px.
            barRight = (( width - labelWidth ) / 100);
            barRight /= 2;
        } else {
            barRight = (( width - labelWidth ) / 100) * progress;
        }

        //assign "traffic light colours" to each bar depending on whether it is a factor or loudness bar
        if( (progress <= 35.0f && isFactor) || (progress > 75.0f && !isFactor) ) {
            //green - a factor of at most 35 or a loudness above 75
            paint.setColor(GREEN);
        } else if( (progress <= 75.0f && isFactor) || (progress > 75.0f && !isFactor) ) {
            //yellow - a factor of at most 75
            paint.setColor(YELLOW);
        } else {
            //red - any other value
            paint.setColor(RED);
        }
        // By here, a factor bar is green up to 35, yellow up to 75 and red above. A non-factor bar
        // is green above 75 and red otherwise.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0.f, 0.f, barRight, height, paint);

        //Draw the progress figure next to the bar
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(titleTextSize);
        // The label is centred in the reserved space just past the bar end. Values below zero show
        // as 0.00, and the decimal separator follows the default locale.
        canvas.drawText(String.format("%.2f", Math.max(0.0f, progress)), barRight + labelWidth /2 , height / 1.5f, paint);
    }//END onDraw

    public void setProgress( float progress ) {
        // Only a changed value triggers a redraw.
        if( this.progress != progress ) {
            this.progress = progress;
            invalidate();
        }
    }

    public void setIsFactor( boolean factor ) {
        // No redraw is requested, so the colour rule changes on the next draw.
        isFactor = factor;
    }
}//END class
