package de.privedex.dcs_checker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;
import de.privedex.dcs_checker.models.DCSModelOverview;

/**
 * DCS history view
 */

public class DCSHistoryView extends View {
    /// Trendline width
    private int trendStroke;
    /// Spinner line width of the history trend view
    private int spinnerStroke;
    /// overall height of the view for the trend
    private int trendHeight;
    /// overall width of the view for the trend
    private int trendWidth;
    /// horizontal width of a step if a data value
    private int trendStepX;
    /// vertical scale value of a step of a data value
    private float trendScaleY;
    /// margin of the spinner for the history
    final private int spinnerMargin = 6;

    /// consumption data with pre-collected values and infos
    private DCSModelOverview.ConsumptionRec consumptionRec;

    /// paint tool to draw into the view
    final private Paint painter = new Paint();

    /**
     * DCSHistoryView ctor
     *
     * @param context view context of supplier
     */
    public DCSHistoryView(Context context) {
        super(context);
        initPainter(null);
    }

    /**
     * DCSHistoryView ctor
     *
     * @param context view context of supplier
     * @param attrs attributes of the view
     */
    public DCSHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPainter(attrs);
    }

    /**
     * DCSHistoryView ctor
     *
     * @param context view context of supplier
     * @param attrs attributes of the view
     * @param defStyleAttr default style attribute of the view
     */
    public DCSHistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPainter(attrs);
    }

    /**
     * Initialize the color painter for this view
     *
     * This is done once by the ctor of this view (internal use only)
     *
     * @param attrs attributes of the view
     */
    private void initPainter(AttributeSet attrs) {
        // Outside preview, the strokes are rounded up so that a fractional dimension never draws
        // thinner than specified. In preview both strokes stay 0.
        if (!isInEditMode()) {
            /// skip in Android preview mode
            trendStroke = (int)Math.ceil(DCSApplication.getPixelFromDimenRes(DCSApplication.getAppContext(), R.dimen.overviewTrendlineWidth));
            spinnerStroke = (int)Math.ceil(DCSApplication.getPixelFromDimenRes(DCSApplication.getAppContext(), R.dimen.overviewSpinnerWidth));
            painter.setAntiAlias(true);
        }
    }

    /**
     * Initialize the view data
     *
     * This is done whenever the trend data or the layout changes
     *
     */
    private void initData() {
        /// initialize data depending on current view width/height
        trendStepX = consumptionRec.valueList.length == 1 ? trendWidth : (int) Math.floor((float) trendWidth / (consumptionRec.valueList.length - 1));
        // A zero maximum gives scale 0, so every point lies on the baseline. For example
        // trendHeight 106, margin 6 and max 50 give 2 px per unit.
        trendScaleY = consumptionRec.maxValue.longValue() == 0 ? 0 : (float) (trendHeight - spinnerMargin) / consumptionRec.maxValue;
    }

    /**
     * Public entry to set the current trend data to visualize
     *
     * @param consumptionRec consumption data record with pre-collected values
     */
    public void setTrendData(DCSModelOverview.ConsumptionRec consumptionRec) {
        // The steps are recomputed from the current layout size, then invalidate schedules onDraw.
        this.consumptionRec = consumptionRec;
        initData();
        invalidate();
    }

    /**
     * Entry point to control the view layout by the host container
     *
     * @param changed layout changed,
     * @param left size of left part of this view
     * @param top size of top part of this view
     * @param right size of right part of this view
     * @param bottom size of bottom part of this view
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Space is reserved at the bottom for the trend stroke, the spinner line and the margin.
        // Height 120 with strokes 4 and 4 and margin 6 leaves 106.
        trendHeight = getHeight() - trendStroke - spinnerStroke - spinnerMargin;
        trendWidth = getWidth();

        /// initialize data depending on current view width/height
        if (!isInEditMode()) {
            /// skip in Android preview mode
            initData();
        }
    }

    /**
     * Entry point for Android to draw this view
     *
     * @param canvas canvas to paint the drawing
     */
    @Override
    protected void onDraw(Canvas canvas) {
        /// draw the trend graphics
        if (!isInEditMode() && consumptionRec.valueList.length != 0) {
            /// start at offset to center the trend horizontally by its length adjusted by the line width
            float lastX = (trendWidth - (consumptionRec.valueList.length - 1) * trendStepX) / 2;
            /// start at offset to center the trend vertically by its height adjusted by the line width (upside paint from bottom)
            float lastY = trendHeight - (float) consumptionRec.valueList[0] * trendScaleY + trendStroke;

            canvas.drawColor(getResources().getColor(R.color.overview_background));
            painter.setColor(getResources().getColor(R.color.overview_textColor));
            painter.setStrokeWidth(trendStroke);
            // The loop starts at 1 because each segment runs from the previous point to the
            // current one.
            for (int idx = 1; idx < consumptionRec.valueList.length; idx++) {
                float currX = lastX + trendStepX;
                // The y axis is inverted so that larger values are drawn higher. The trendStroke
                // offset keeps the top line inside the view.
                float currY = trendHeight - (float) consumptionRec.valueList[idx] * trendScaleY + trendStroke;
                canvas.drawLine(lastX, lastY, currX, currY, painter);
                lastX = currX;
                lastY = currY;
            }

            /// draw the spinner at the bottom corresponding to the trend line length
            float xPos = lastX;

            /// start at offset to center the trend horizontally by its length adjusted by the line width
            lastX = (trendWidth - (consumptionRec.valueList.length - 1) * trendStepX) / 2;
            /// spinner line at the bottom of the view
            lastY = getHeight() - spinnerStroke;
            // The spinner track spans from the centered start to the last trend point.
            painter.setColor(getResources().getColor(R.color.tab_frame));
            painter.setStrokeWidth(spinnerStroke);
            canvas.drawLine(lastX, lastY, xPos, lastY, painter);

            /// draw the current filled history area
            xPos = lastX + consumptionRec.daysFilled * trendStepX;
            // The filled part overlays the track, one step per filled day, starting at the same x.
            painter.setColor(getResources().getColor(R.color.tab_frame_selected));
            canvas.drawLine(lastX, lastY, xPos, lastY, painter);
        } else {
            /// no data available or preview: fill with background only
            super.onDraw(canvas);
        }
    }
}
