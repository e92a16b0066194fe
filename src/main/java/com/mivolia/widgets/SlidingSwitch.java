package com.mivolia.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MotionEventCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.mivolia.R;
import com.mivolia.core.DimensionUtil;
import com.mivolia.Styleables;

/**
 * Slide-to-act control: the user drags a thumb to the right, and past a point the listener fires
 * once and the thumb slides on to the end of the view, where it stays until reset.
 */
public class SlidingSwitch extends View
{
    private final TextPaint textPaint = new TextPaint();
    private final Rect      textBounds      = new Rect();
    private OnSlideListener eventListener;
    private CharSequence    text;                // text to display
    private int             textColor;           // text color
    private float           gap;                 // distance between text and drawable
    private float           offset;              // horizontal offset of the slider
    private int             accentColor;

    private Drawable        switchDrawable;      // image of the slider
    private float           innerPadding;
    private float           outerPadding;
    private long            touchDownTime;
    private float           touchDownX;          // x position where dragging started
    private float           slideStep;           // value added or subtracted at each runnable step when sliding
    /**
     * Used by onTouchEvent to collect touch data.
     */
    VelocityTracker velocityTracker = VelocityTracker.obtain();
    /**
     * Used to track dragging of the thumb so we know if it's being dragged or not.
     */
    private boolean dragging  = false;
    /**
     * Set once the slide has fired; it blocks further onSlide calls and slideBack until reset()
     * clears it.
     */
    private boolean triggered = false;

    private final Runnable slideBackRunnable = new Runnable()
    {

        @Override
        public void run()
        {

            // slide offset until arriving 0
            if (offset <= 0 || slideStep <= 0)
            {
                return;
            }

            // update thumb offset
            offset -= slideStep;
            if (offset < 0)
            {
                offset = 0;
            }

            // update view
            invalidate();

            // re-post for updating every 20 ms
            postDelayed(this, 20);

        }

    };


    private final Runnable slideForwardRunnable = new Runnable()
    {

        @Override
        public void run()
        {

            // keep sliding forward while offset is positive, until the thumb reaches the end
            if (offset <= 0 || slideStep <= 0 || offset + switchDrawable.getMinimumWidth() >= getWidth())
            {
                return;
            }

            // update thumb offset, stopping at the end of the view
            offset += slideStep;
            if (offset + switchDrawable.getMinimumWidth() > getWidth())
            {
                offset = getWidth() - switchDrawable.getMinimumWidth();
            }

            // update view
            invalidate();

            // re-post for updating every 20 ms
            postDelayed(this, 20);

        }

    };
    /**
     * Minimum width of the view.
     */
    private float minContentWidth;


    /**
     * Constructor
     *
     * @param context application context
     * @param attrs   attributes from xml
     */
    public SlidingSwitch(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SlidingSwitch(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    /**
     * Initialize attributes based on the XML configuration, backed by
     * default from the passed-in theme.
     *
     * @param attrs the set of attributes from which to extract the view parameters
     */
    @SuppressLint("InlinedApi")
    private void initAttributes(AttributeSet attrs)
    {

        // Without attrs, switchDrawable stays null, so nothing is drawn for the thumb and touches
        // are ignored until setSwitchDrawable.
        minContentWidth = 0;
        gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        offset = 0;
        textColor = getResources().getColor(R.color.app_text_emphasize);
        accentColor = getResources().getColor(R.color.app_accent);
        innerPadding = DimensionUtil.dpToPx(getResources(), 2);
        outerPadding = DimensionUtil.dpToPx(getResources(), 3);


        // initialize text paint
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // read attributes
        if (null != attrs)
        {

            final TypedArray a = getContext().obtainStyledAttributes(attrs,
                        Styleables.StyleableAttrs.SlidingSwitch);

            // Styleable indices: 5 thumb drawable, 3 text, 0 text size, 1 text style, 4 min
            // content width.
            switchDrawable = a.getDrawable(5);
            if (switchDrawable == null)
            {
                // Falls back to the built-in thumb image when the XML sets none.
                switchDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sliding_switch, getContext().getTheme());
            }

            text = a.getString(3);
            final int defaultTextSize = (int) DimensionUtil.spToPx(getResources(), 18);
            textPaint.setTextSize(a.getDimensionPixelSize(0, defaultTextSize));
            final int textStyle = a.getInt(1, textPaint.getTypeface().getStyle());
            textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), textStyle));

            // Used as the minimum width in contentWidth.
            minContentWidth = a.getDimensionPixelSize(4, (int) minContentWidth);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec)
    {
        final int specMode = MeasureSpec.getMode(measureSpec);
        int measuredWidth = MeasureSpec.getSize(measureSpec);
        // EXACTLY keeps the given size; AT_MOST caps the content size by it; UNSPECIFIED takes the
        // content size.
        if (specMode != MeasureSpec.EXACTLY)
        {
            int desiredWidth = contentWidth();

            if (specMode == MeasureSpec.AT_MOST)
            {
                measuredWidth = Math.min(desiredWidth, measuredWidth);
            }
            else
            {
                measuredWidth = desiredWidth;
            }
        }
        return measuredWidth;
    }

    private int contentWidth()
    {
        float w = 0;
        if (switchDrawable != null)
        {
            // The gap is added only with a drawable, as it separates the thumb from the text.
            w += switchDrawable.getMinimumWidth() + gap;
        }
        if (!TextUtils.isEmpty(text))
        {
            w += textPaint.measureText(text.toString());
        }
        // Never narrower than minContentWidth, even with no drawable and no text.
        return (int) Math.max(minContentWidth, w + getPaddingLeft() + getPaddingRight());
    }

    private int measureHeight(int measureSpec)
    {
        final int specMode = MeasureSpec.getMode(measureSpec);
        int measuredHeight = MeasureSpec.getSize(measureSpec);
        if (specMode != MeasureSpec.EXACTLY)
        {
            int desiredHeight = contentHeight();

            if (specMode == MeasureSpec.AT_MOST)
            {
                measuredHeight = Math.min(desiredHeight, measuredHeight);
            }
            else
            {
                measuredHeight = desiredHeight;
            }
        }
        return measuredHeight;
    }

    private int contentHeight()
    {
        float h = 0;

        if (switchDrawable != null)
        {
            // Height is the taller of the thumb and the text bounds, plus both inner paddings and
            // the view padding.
            h = switchDrawable.getMinimumHeight();
        }

        if (!TextUtils.isEmpty(text))
        {
            textPaint.getTextBounds(text.toString(), 0, text.length(),
                                    textBounds);
            h = Math.max(h, textBounds.height());
        }
        return (int) (h + innerPadding + outerPadding + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final float width = getWidth();
        final float height = getHeight();

        if (!TextUtils.isEmpty(text))
        {
            // Text is center-aligned, so this is its center, and it moves with the thumb.
            float textLeft = width / 2 + (int) offset + gap;
            float textBottom = height / 1.5f - innerPadding - outerPadding;
            if (switchDrawable != null)
            {
                textPaint.measureText(text.toString());
            }

            //fading text for sliding switch effect
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(textColor);
            // Text fades as the thumb moves right but never below 40% alpha; e.g. width 400 and
            // offset 200 give 0.5, alpha 127.
            float factor = Math.max(0.4f, (width - offset) / width);
            textPaint.setAlpha((int)(255 * factor));
            canvas.drawText(text, 0, text.length(), textLeft, textBottom, textPaint);
        }

        if (switchDrawable != null)
        {
            // The thumb starts at a quarter of the width shifted left by six gaps (60 dp), then
            // follows offset.
            int left = (int) (width / 4 + offset - gap * 6);
            int right = (int) (width / 4 + offset + switchDrawable.getMinimumWidth() - gap * 6);

            switchDrawable.setBounds(left, 0, right, switchDrawable.getMinimumHeight());
            switchDrawable.draw(canvas);
        }
        if (this.offset > 0)
        {
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(accentColor);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Without a drawable there is nothing to drag, so the gesture is not consumed.
        if (!isEnabled() || switchDrawable == null)
        {
            return false;
        }

        switch (MotionEventCompat.getActionMasked(ev))
        {

            case MotionEvent.ACTION_DOWN:
            {
                // The press time is kept for the short-tap check on ACTION_UP.
                touchDownTime = System.currentTimeMillis();
                // Each gesture's velocity comes from its own moves only.
                velocityTracker.clear();
                if (switchDrawable != null)
                {
                    touchDownX = ev.getX();
                    dragging = true;

                    // remove previous sliding operations
                    removeCallbacks(slideBackRunnable);
                    removeCallbacks(slideForwardRunnable);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                // Multi-touch moves are consumed but do not move the thumb.
                if (switchDrawable == null || ev.getPointerCount() > 1)
                {
                    return true;
                }

                // A move without a preceding down, e.g. after a cancel, starts a drag from the
                // current x.
                if (!dragging)
                {
                    touchDownX = ev.getX();
                    dragging = true;

                    // remove previous sliding operations
                    removeCallbacks(slideBackRunnable);
                    removeCallbacks(slideForwardRunnable);
                }

                if (!dragging)
                {
                    // not dragging, ignore the touch
                    return true;
                }

                // update thumb offset
                offset = ev.getX() - touchDownX;
                // Offset is kept between 0 and width minus thumb width while dragging.
                if (offset < 0)
                {
                    offset = 0;
                }
                else if (offset + switchDrawable.getMinimumWidth() > getWidth())
                {
                    offset = getWidth() - switchDrawable.getMinimumWidth();
                }

                invalidate();

                // Only move events feed the tracker; computeCurrentVelocity(1, …) gives pixels per
                // millisecond, capped at 100.
                velocityTracker.addMovement(ev);
                velocityTracker.computeCurrentVelocity(1, 100.0f);
                float xVelocity = velocityTracker.getXVelocity();

                // Fires when the thumb's right edge is within one thumb width of the end, or on a
                // flick faster than 10 px/ms; e.g. width 400 and thumb 80 fire at offset 240.
                if (offset + switchDrawable.getMinimumWidth() >= getWidth() - switchDrawable.getMinimumWidth()
                    || xVelocity > 10)
                {
                    // The listener runs once per trigger; later moves only restart the forward
                    // slide.
                    if (getEventListener() != null && !triggered)
                    {
                        getEventListener().onSlide();
                    }
                    triggered = true;
                    slideForward();
                }
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
            {
                dragging = false;

                // After a trigger this does nothing, so the thumb stays where the forward slide
                // takes it.
                slideBack();

                return true;
            }

            case MotionEvent.ACTION_UP:
            {
                dragging = false;

                slideBack();

                // A press of at most 500 ms also counts as a click, whether or not the thumb
                // moved.
                if (System.currentTimeMillis() - touchDownTime <= 500)
                {
                    performClick();
                }
                return true;
            }
            default:
                return false;
        }

        return true;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // remove previous sliding operations
        removeCallbacks(slideBackRunnable);
        removeCallbacks(slideForwardRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Slide back when touch is cancelled or up.
     */
    private void slideBack()
    {
        if (triggered)
        {
            return;
        }
        // initialize slide step for moving back in 250ms
        slideStep = 20 * offset / 250;

        // start sliding back
        removeCallbacks(slideBackRunnable);
        removeCallbacks(slideForwardRunnable);
        post(slideBackRunnable);
    }

    public void reset()
    {
        // initialize slide step for moving back in 250ms
        slideStep = 20 * offset / 250;

        // start sliding back
        removeCallbacks(slideBackRunnable);
        removeCallbacks(slideForwardRunnable);
        post(slideBackRunnable);
        triggered = false;
    }

    /**
     * Slide the thumb from offset to the end of view.
     */
    public void slideForward()
    {
        // initialize slide step for moving forward in 166ms
        slideStep = 20 * offset / 166;

        // start sliding forward
        removeCallbacks(slideBackRunnable);
        removeCallbacks(slideForwardRunnable);
        post(slideForwardRunnable);
    }

    /**
     * Set the text to display using a string resource ID
     *
     * @param resource the ID for the string resource to use
     */
    public void setText(int resource)
    {
        setText(getResources().getString(resource));
    }

    /**
     * Set the text to display.
     *
     * @param text The text to display
     */
    public void setText(CharSequence text)
    {
        // Unchanged text skips the relayout and redraw.
        if (!TextUtils.equals(this.text, text))
        {
            this.text = text;
            // Text changes the content size, so measuring must run again.
            requestLayout();
            invalidate();
        }
    }

    /**
     * Set the text size of the text
     *
     * @param size The text size, in device pixels
     */
    public void setTextSize(float size)
    {
        if (textPaint.getTextSize() != size)
        {
            textPaint.setTextSize(size);
            requestLayout();
            invalidate();
        }
    }

    /**
     * Set the text color
     *
     * @param color The desired color
     */
    public void setTextColor(int color)
    {
        if (textColor != color)
        {
            textColor = color;
            invalidate();
        }
    }

    /**
     * Set the text style
     *
     * @param style The desired text style
     */
    public void setTextStyle(int style)
    {
        // Only the style is compared, so a change of typeface family alone is not applied.
        if (textPaint.getTypeface().getStyle() != style)
        {
            textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), style));
            requestLayout();
            invalidate();
        }
    }

    /**
     * Set the thumb drawable to display
     *
     * @param thumb the thumb drawable to display
     */
    public void setSwitchDrawable(Drawable thumb)
    {
        // Compared by reference, so setting the same drawable again does nothing.
        if (switchDrawable != thumb)
        {
            switchDrawable = thumb;
            requestLayout();
            invalidate();
        }
    }

    public OnSlideListener getEventListener() {
        return eventListener;
    }

    public void setEventListener(OnSlideListener eventListener)
    {
        this.eventListener = eventListener;
    }

    /**
     * Interface definition for a callback to be invoked when a slide event is
     * triggered.
     */
    public interface OnSlideListener
    {

        /**
         * Triggered when the switch has been slide to the end.
         */
        void onSlide();

    }

}
