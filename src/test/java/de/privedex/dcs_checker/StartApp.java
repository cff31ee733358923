/*
 * Launches the app as a user would, with RssFeedServer on the port of the app's news URL serving
 * the default feed, so the More tab can load real items. After launch it dismisses a start dialog
 * if one shows, then selects each action-bar tab in turn. For each tab it draws the window into a
 * bitmap, prints the visible texts and writes the picture as a PNG. The server stays open until
 * every tab has been drawn, because the More page downloads during the loop.
 */
package de.privedex.dcs_checker;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.privedex.dcs_checker.fragments.OtherFragment;
import de.privedex.dcs_checker.types.DCSConstants;

import feed.RssFeedServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, with Robolectric as the host: the launcher starts DCSMainActivity, then a user
 * looks at each tab in turn. Prints each page's texts and writes target/screen-N.png. Asserts
 * nothing; run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        try (RssFeedServer feed = RssFeedServer.start(RssFeedServer.port(DCSConstants.RSS_NEWS_URL),
                Paths.get(RssFeedServer.DEFAULT_FEED))) {
            AppHost.device("de");
            AppHost.service();
            DCSMainActivity activity = AppHost.launch().get();
            // Idles 6000 ms so the work queued at start, including any start dialog, has run
            // before the dialog is checked.
            AppHost.idle(6000);

            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== Dialog");
                print(dialog.getWindow().getDecorView());
                dialog.findViewById(R.id.buttonOK).performClick();
            }
            ActionBar bar = activity.getSupportActionBar();
            for (int i = 0; i < bar.getTabCount(); i++) {
                bar.selectTab(bar.getTabAt(i));
                View screen = activity.getWindow().getDecorView();
                Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                // Drawing frames is what finishes the pager's scroll to the page.
                for (int t = 0; t < 100 && (t < 10 || i == 2 && AppHost.page(activity, OtherFragment.class).getListAdapter().getCount() == 0); t++) {
                    screen.draw(new Canvas(bmp));
                    Thread.sleep(i == 2 ? 50 : 0);
                    AppHost.idle(100);
                }
                screen.draw(new Canvas(bmp));
                // The tab's label is read from the txtNavTabIcon text in its custom view.
                System.out.println("== Tab " + i + ": " + ((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.txtNavTabIcon)).getText());
                print(screen);
                // FileOutputStream does not create folders, so the target directory must already
                // exist.
                try (FileOutputStream out = new FileOutputStream("target/screen-" + i + ".png")) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
    }

    /** Prints the texts a user sees: every shown TextView on the screen, in drawing order. */
    private static void print(View pView) {
        // Views that are hidden, or clipped off the screen, are skipped together with all their
        // children.
        if (!pView.isShown() || !pView.getGlobalVisibleRect(new Rect()))
            return;
        if (pView instanceof TextView && ((TextView) pView).getText().length() > 0)
            System.out.println("  " + ((TextView) pView).getText());
        if (pView instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
                print(((ViewGroup) pView).getChildAt(i));
    }
}
