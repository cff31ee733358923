package de.privedex.dcs_checker.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import de.privedex.dcs_checker.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trend arrow's turn and the vertical text's placement. */
@RunWith(RobolectricTestRunner.class)
public class DCSViewsTest {
    /** Records what a view draws. */
    private static final class Recorder extends Canvas {
        final List<String> calls = new ArrayList<>();

        Recorder() {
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

    private static Recorder draw(View pView, int pWidth, int pHeight) {
        pView.measure(View.MeasureSpec.makeMeasureSpec(pWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pHeight, View.MeasureSpec.EXACTLY));
        pView.layout(0, 0, pWidth, pHeight);
        Recorder canvas = new Recorder();
        pView.draw(canvas);
        return canvas;
    }

    @Test
    public void trendTurnsTheArrowUpForRisingAndDownForFalling() {
        DCSTrendView view = new DCSTrendView(AppHost.app());
        view.setTrend(0.5);
        assertEquals("[translate 20.0 10.0, rotate -45.0, translate -20.0 -10.0]", draw(view, 40, 20).calls.toString());
        view.setTrend(-1);
        assertEquals("rotate 90.0", draw(view, 40, 20).calls.get(1));
    }

    @Test
    public void verticalTextRunsFromTheBottomUp() {
        DCSVerticalView view = new DCSVerticalView(AppHost.app());
        view.setText("Monat");
        assertEquals("[translate 30.0 200.0, rotate -90.0, text Monat]", draw(view, 30, 200).calls.toString());
    }
}
