/*
 * Robolectric tests for how DCSTrendView turns its arrow and how DCSVerticalView places its text,
 * plus a check of density scaling. The Recorder canvas logs rotate, translate and drawText calls
 * as strings, so a whole drawing sequence can be compared as one list. The NATIVE graphics tests
 * instead paint into a real bitmap and count pixels. The draw helper measures and lays out a view
 * at an exact size before drawing it, so the results do not depend on the view's content.
 */
package de.privedex.dcs_checker.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;

import de.privedex.dcs_checker.AppHost;
import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The trend arrow's turn and the vertical text's placement. */
@RunWith(RobolectricTestRunner.class)
public class DCSViewsTest {
    /** Records what a view draws. */
    private static final class Recorder extends Canvas {
        /**
         * The calls are kept in the order made, because the test compares the whole sequence.
         */
        final List<String> calls = new ArrayList<>();

        Recorder() {
            // The base Canvas gets a bitmap to draw on; the three overrides below never call
            // super, so these calls only add entries to the list.
            super(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void rotate(float pDegrees) {
            calls.add("rotate " + pDegrees);
        }

        @Override
        public void translate(float pX, float pY) {
            calls.add("translate " + pX + " " + pY);
        }

        @Override
        public void drawText(String pText, float pX, float pY, Paint pPaint) {
            calls.add("text " + pText);
        }
    }

    /** Lays pView out at pWidth x pHeight and draws it on pCanvas. */
    private static <T extends Canvas> T draw(View pView, int pWidth, int pHeight, T pCanvas) {
        // EXACTLY makes the measured size equal the size passed in, so the centre used for the
        // turn is known in advance.
        pView.measure(View.MeasureSpec.makeMeasureSpec(pWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pHeight, View.MeasureSpec.EXACTLY));
        pView.layout(0, 0, pWidth, pHeight);
        pView.draw(pCanvas);
        return pCanvas;
    }

    @Test
    public void trendTurnsTheArrowUpForRisingAndDownForFalling() {
        DCSTrendView view = new DCSTrendView(AppHost.app());
        view.setTrend(0.5);
        // In a 40 by 20 view the turn is made about the centre, 20 and 10: move there, turn, and
        // move back. The angle is -90 times the trend, so 0.5 gives -45, which on Android's
        // canvas, where positive angles turn clockwise, tilts the arrow up.
        assertEquals("[translate 20.0 10.0, rotate -45.0, translate -20.0 -10.0]", draw(view, 40, 20, new Recorder()).calls.toString());
        // Clearing the flag means the check below sees only the redraw request caused by the new
        // trend.
        shadowOf(view).clearWasInvalidated();
        view.setTrend(-1);
        // a shown arrow is drawn again with its new turn
        assertTrue(shadowOf(view).wasInvalidated());
        // The rotation is the second entry, between the two translates; a trend of -1 gives -90
        // times -1, that is 90, pointing the arrow down.
        assertEquals("rotate 90.0", draw(view, 40, 20, new Recorder()).calls.get(1));
    }

    /** The widths of the topmost and the bottommost painted rows of the arrow drawn at pTrend. */
    private static int[] ends(double pTrend) {
        DCSTrendView view = new DCSTrendView(AppHost.app());
        // CENTER draws the image at its own size in the middle, so the bitmap holds the unscaled
        // arrow.
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setImageResource(R.drawable.trend);
        view.setTrend(pTrend);
        Bitmap bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        draw(view, 32, 32, new Canvas(bmp));
        List<Integer> widths = new ArrayList<>();
        for (int y = 0; y < 32; y++) {
            int width = 0;
            for (int x = 0; x < 32; x++)
                width += Color.alpha(bmp.getPixel(x, y)) > 0 ? 1 : 0;
            if (width > 0)
                widths.add(width);
        }
        // The first and last entries are the widths of the topmost and bottommost painted rows.
        return new int[]{widths.get(0), widths.get(widths.size() - 1)};
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawnArrowPointsUpForRisingAndDownForFalling() {
        // the tip is the narrow end
        int[] rising = ends(1);
        // NATIVE graphics mode makes Robolectric really paint the bitmap that ends() counts. For a
        // rising trend the top row is the narrower one, so the tip points up.
        assertTrue(rising[0] < rising[1]);
        int[] falling = ends(-1);
        assertTrue(falling[0] > falling[1]);
    }

    @Test
    public void verticalTextRunsFromTheBottomUp() {
        DCSVerticalView view = new DCSVerticalView(AppHost.app());
        view.setText("Monat");
        // The canvas moves to the bottom-right corner and turns -90 degrees, so the text advances
        // upward from the bottom edge.
        assertEquals("[translate 30.0 200.0, rotate -90.0, text Monat]", draw(view, 30, 200, new Recorder()).calls.toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void verticalTextTakesItsWidthAsHeightWhenWrapped() {
        DCSVerticalView view = new DCSVerticalView(AppHost.app());
        view.setText("Monat");
        int wrap = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST);
        view.measure(wrap, wrap);
        // When the view wraps its content, the length of the text becomes its height, so a
        // five-letter word comes out more than twice as tall as it is wide.
        assertTrue(view.getMeasuredHeight() > 2 * view.getMeasuredWidth());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dimensionsAreScaledToTheScreenDensityOnce() {
        // 2dp at three pixels a dp
        assertEquals(6f, DCSApplication.getPixelFromDimenRes(AppHost.app(), R.dimen.overviewTrendlineWidth), 0f);
    }
}
