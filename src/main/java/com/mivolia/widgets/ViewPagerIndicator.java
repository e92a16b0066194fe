/*
 * Draws one dot per page in a row, with a filled dot for the selected page and outlined rings for
 * the others. selectedPage is a float, so a value between two pages cross-fades both neighbouring
 * dots and gives a smooth change while a pager scrolls. The view's size comes from the page count,
 * radius, spacing and padding. setPageCount and setSelectedPage invalidate the view only when the
 * value actually changes and is in range. Colours, radius, border width and spacing have defaults
 * that XML attributes can override.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mivolia.Styleables;

public class ViewPagerIndicator extends BaseView {
    public static final int DEFAULT_BORDER_COLOR = Color.argb(204, 255, 255, 255);
    public static final int DEFAULT_SOLID_COLOR = Color.argb(204, 255, 255, 255);

    private final Paint paint = new Paint();
    private int borderColor = DEFAULT_BORDER_COLOR;
    private int solidColor = DEFAULT_SOLID_COLOR;
    private int pageCount = 0;
    /**
     * -1 means no page is selected; every page is then at least one away from it, so all dots draw
     * as rings.
     */
    private float selectedPage = -1;
    private float radius;
    private float borderSize;
    private float spacing;


    public ViewPagerIndicator(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private final void initAttributes(final AttributeSet attrs) {
        // Default values.
        this.borderSize = dpToPx(1.0F);
        this.radius = dpToPx(5.0F);
        this.spacing = dpToPx(5.0F);

        if (attrs != null) {
            final TypedArray attributes = getContext().obtainStyledAttributes(attrs, Styleables.Attributes.ViewPagerIndicator);
            // The indices map as follows: 0 is the border colour, 1 the border size, 2 the radius,
            // 3 the solid colour and 4 the spacing.
            this.borderColor = attributes.getColor(0, this.borderColor);
            this.solidColor = attributes.getColor(3, this.solidColor);
            this.borderSize = attributes.getDimension(1, this.borderSize);
            this.radius = attributes.getDimension(2, this.radius);
            this.spacing = attributes.getDimension(4, this.spacing);
            attributes.recycle();
        }

        this.paint.setAntiAlias(true);
        // The stroke width is set once here and is used by every ring drawn in onDraw.
        this.paint.setStrokeWidth(this.borderSize);
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = measureWidth(widthMeasureSpec);
        final int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    // Determines the width of this view.
    private int measureWidth(final int measureSpec) {
        int result = 0;
        final int specMode = View.MeasureSpec.getMode(measureSpec);
        final int specSize = View.MeasureSpec.getSize(measureSpec);
        // EXACTLY takes the parent's size, AT_MOST caps the computed width at that size, and
        // UNSPECIFIED uses the computed width unchanged.
        if (specMode == View.MeasureSpec.EXACTLY) {
            // The parent has determined an exact size for the child.
            result = specSize;
        } else {
            result = computeWidth();
            if (specMode == View.MeasureSpec.AT_MOST) {
                // The child can be as large as it wants up to the specified size.
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    // Determines the width of this view.
    private int computeWidth() {
        int result = 0;
        final int count = getPageCount();
        if (count == 0) {
            result = 0;
        } else {
            // Each dot is 2×radius wide, with spacing only between dots. For example, 3 pages with
            // radius 10px, spacing 10px and no padding give 3·20 + 2·10 = 80px, and the float
            // result is truncated to an int.
            result = (int) ((count * this.radius * 2f) + ((count - 1) * this.spacing) + getPaddingLeft() + getPaddingRight());
        }
        return result;
    }

    // Determines the height of this view.
    private int measureHeight(final int measureSpec) {
        int result = 0;
        final int specMode = View.MeasureSpec.getMode(measureSpec);
        final int specSize = View.MeasureSpec.getSize(measureSpec);
        if (specMode == View.MeasureSpec.EXACTLY) {
            // The parent has determined an exact size for the child.
            result = specSize;
        } else {
            result = computeHeight();
            if (specMode == View.MeasureSpec.AT_MOST) {
                // The child can be as large as it wants up to the specified size.
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    // Determines the height of this view.
    private int computeHeight() {
        int result = 0;
        final int count = getPageCount();
        if (count == 0) {
            result = 0;
        } else {
            // The height is one dot plus the vertical padding; with no pages, both width and
            // height are 0.
            result = (int) ((this.radius * 2f) + getPaddingTop() + getPaddingBottom());
        }
        return result;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int pageCount = getPageCount();
        final float selectedPage = getSelectedPage();

        // The first dot is centered one radius inside the left and top padding.
        float cX = getPaddingLeft() + this.radius;
        final float cY = getPaddingTop() + this.radius;
        // The counter is a float so it can be compared directly with the fractional selectedPage.
        float count = 0;

        while (count < pageCount) {
            // Exact equality holds only when the selection sits precisely on this page, such as
            // 2.0 for page 2.
            if (selectedPage == count) {
                // We are exactly on the selected item. Draw it solid only.
                this.paint.setColor(this.solidColor);
                this.paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cX, cY, this.radius, this.paint);
            } else {
                // Calculate the distance between the selected and current page.
                final float distance = Math.abs(selectedPage - count);

                if (distance < 1) {
                    // We need to transition between the two.

                    // Draw the "solid" circle.
                    this.paint.setColor(this.solidColor);
                    // setColor resets the alpha to the colour's own alpha, so the alpha is applied
                    // after it. For example, selectedPage 1.25 puts page 1 at a distance of 0.25,
                    // so with the default colours its fill gets an alpha of 0.75·204 = 153 and its
                    // ring 0.25·204 = 51. Page 2 is at a distance of 0.75 and gets the reverse.
                    this.paint.setAlpha((int) ((1 - distance) * Color.alpha(this.solidColor)));
                    this.paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cX, cY, this.radius, this.paint);

                    // Draw the "border" circle.
                    this.paint.setColor(this.borderColor);
                    this.paint.setAlpha((int) (distance * Color.alpha(this.borderColor)));
                    this.paint.setStyle(Paint.Style.STROKE);
                    // Drawing the ring at radius minus borderSize keeps the centred stroke inside
                    // the dot's 2×radius box.
                    canvas.drawCircle(cX, cY, this.radius - this.borderSize, this.paint);
                } else {
                    // Draw the "border" circle.
                    this.paint.setColor(this.borderColor);
                    this.paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(cX, cY, this.radius - this.borderSize, this.paint);
                }
            }

            cX += (this.radius * 2) + this.spacing;
            count++;
        }
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public ViewPagerIndicator setPageCount(final int pageCount) {
        // Negative counts and unchanged values are ignored, and the current selectedPage is kept
        // as it is.
        if ((pageCount >= 0) && (this.pageCount != pageCount)) {
            this.pageCount = pageCount;
            invalidate();
        }
        return this;
    }

    public float getSelectedPage() {
        return this.selectedPage;
    }

    public ViewPagerIndicator setSelectedPage(final float selectedPage) {
        // Values outside the range from 0 to pageCount (exclusive) are ignored, so a selection can
        // only be set after setPageCount. For example, with 3 pages, 2.5 is accepted and 3.0 is
        // not.
        if ((this.selectedPage != selectedPage) && (selectedPage >= 0) && (selectedPage < getPageCount())) {
            this.selectedPage = selectedPage;
            invalidate();
        }
        return this;
    }

    public float getCircleRadius() {
        return this.radius;
    }

    public float getCircleBorderSize() {
        return this.borderSize;
    }

    public int getCircleSolidColor() {
        return this.solidColor;
    }

    public int getCircleBorderColor() {
        return this.borderColor;
    }
}
