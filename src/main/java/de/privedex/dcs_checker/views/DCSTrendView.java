package de.privedex.dcs_checker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * DCS trend view
 */

public class DCSTrendView extends ImageView {
    /// rotation degree of the image shown
    private float trendDegree = 0;


    /// public default ctor
    public DCSTrendView(Context context) {
        super(context);
    }

    /// public ctor
    public DCSTrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /// public ctor
    public DCSTrendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Public entry to set the trend series value to visualize
     *
     * A value between -1 and +1 rotates the image from +90° to -90°.
     *
     * @param value trend series value to visualize between -1 and +1
     */
    public void setTrend(double value) {
        /// convert trend value to rotation degree
        trendDegree = (float)(-90 * value);
        invalidate();
    }

    /*
     * Entry point to paint the view
     * @param canvas canvas to draw in
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        /// rotate the image around its center
        canvas.save();
        // A positive canvas angle rotates clockwise, so +1 gives -90° (counterclockwise) and -1
        // gives +90°. Values outside -1..1 rotate past 90°.
        canvas.rotate(trendDegree, getWidth()/2, getHeight()/2);
        super.onDraw(canvas);
        // Restoring keeps the rotation from affecting later drawing on this canvas.
        canvas.restore();
    }
}
