package de.privedex.dcs_checker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * DCS vertical text view
 */

public class DCSVerticalView extends TextView {
    /// cached size
    private int width;
    private int height;
    /// boundaries of the text to show
    final private Rect bounds = new Rect();


    /// public default ctor
    public DCSVerticalView(Context context) {
        super(context);
    }

    /// public ctor
    public DCSVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /// public ctor
    public DCSVerticalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text stands on end, so it is measured with width and height swapped. The sizes are
        // cached for onDraw.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        width = getMeasuredHeight();
        height = getMeasuredWidth();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        canvas.save();

        // Moving the origin to the bottom-right corner and rotating by -90° makes the text run
        // bottom to top.
        canvas.translate(width, height);
        canvas.rotate(-90);

        TextPaint textPaint = getPaint();
        // Only the default color is used, so state-specific text colors do not apply.
        textPaint.setColor(getTextColors().getDefaultColor());  // set font color to default!
        // measure the size of the text
        String text = text();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // calculate the position of the text in the rotated view
        int textYPadding = getCompoundPaddingLeft() - ((width - bounds.height()) / 2 );
        // This centers the text along the height, so height 200 and text width 80 give 60 plus the
        // bottom padding.
        int textXPadding = getCompoundPaddingBottom() + ((height - bounds.width()) / 2 );
        canvas.drawText(text, textXPadding, textYPadding, textPaint);

        // Restoring undoes the translate and rotate for the rest of the drawing pass.
        canvas.restore();
    }

    /**
     * Internal access to the text of this view as String
     *
     * The rotated view text can get as non-rotated String
     *
     * @return non-rotated view text
     */
    private String text() {
        return super.getText().toString();
    }
}
