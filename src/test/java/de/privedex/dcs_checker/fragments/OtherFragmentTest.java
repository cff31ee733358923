package de.privedex.dcs_checker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.privedex.dcs_checker.AppHost;
import de.privedex.dcs_checker.DCSMainActivity;
import de.privedex.dcs_checker.R;
import de.privedex.dcs_checker.types.DCSConstants;
import de.privedex.dcs_checker.types.DCSRSSAdapter;

import feed.RssFeedServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The More page against the feed stand-in on 127.0.0.1, and the feed cache. */
@RunWith(RobolectricTestRunner.class)
public class OtherFragmentTest {
    /**
     * A one-item feed whose description holds only spaces. A title reading "Aus dem Cache" proves
     * the cache was read, not the network.
     */
    private static final String ONE_ITEM = "<rss><channel><title>Kanal</title><item><title>Aus dem Cache</title>"
            + "<description>  </description></item></channel></rss>";
    /** Downloads wait here until the test runs them. */
    private final List<Runnable> downloads = new ArrayList<>();
    private File cache;

    @Before
    public void setUp() throws Exception {
        AppHost.device("de");
        // AsyncTask work is appended to downloads and never runs on its own.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        // Tests write this file and check its age and size, so its name must match the cache the
        // adapter keeps for the news URL.
        cache = new File(AppHost.app().getExternalCacheDir(), "127.0.0.1.news.rss");
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private void download() {
        // Runs the queued tasks oldest first. The loop checks the list again each time, so tasks
        // queued by a running task also run. idle(0) then delivers the results they posted to the
        // main looper.
        while (!downloads.isEmpty())
            downloads.remove(0).run();
        AppHost.idle(0);
    }

    @Test
    public void morePageListsTheFeedItemsAndATapOpensTheLink() throws Exception {
        AppHost.service();
        DCSMainActivity activity = AppHost.launch().get();
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(2));
        AppHost.idle(0);
        OtherFragment page = AppHost.page(activity, OtherFragment.class);
        ListView list = page.getListView();
        // The list's container stays hidden until a feed has been loaded.
        assertEquals(View.GONE, ((View) list.getParent()).getVisibility());

        try (RssFeedServer feed = RssFeedServer.start(RssFeedServer.port(DCSConstants.RSS_NEWS_URL), Paths.get(RssFeedServer.DEFAULT_FEED))) {
            // The server closes right after the download, so the later taps can only start intents
            // and never reach the network.
            download();
        }
        assertEquals(View.VISIBLE, ((View) list.getParent()).getVisibility());
        assertEquals("Neue Übersicht|Tarifsuche|Willkommen", AppHost.texts(list, R.id.rssnewsTitle));
        assertEquals("Die Übersicht zeigt jetzt eigene Limits.|Finden Sie einen passenden Tarif.|Danke, dass Sie die App nutzen.",
                AppHost.texts(list, R.id.rssnewsContent));

        // a finger on the first row's title, after the layout pass of texts()
        View title = list.getChildAt(0).findViewById(R.id.rssnewsTitle);
        // Touch coordinates are relative to the list: the row's offset plus the title's offset,
        // aimed at the title's centre.
        float x = list.getChildAt(0).getLeft() + title.getLeft() + title.getWidth() / 2f;
        float y = list.getChildAt(0).getTop() + title.getTop() + title.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 50 ms apart make a tap. Idling 500 ms lets the list
        // turn it into an item click.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle(500);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8765/news/uebersicht", link.getDataString());
        list.performItemClick(list.getChildAt(2), 2, 2);
        // The third item starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Unresolvable intents now fail, so the second item's link ends in the browser-not-found
        // toast.
        shadowOf(AppHost.app()).checkActivities(true);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(AppHost.string(R.string.msg_BrowserNotFound), ShadowToast.getTextOfLatestToast());
    }

    /** Loads the feed at the app's URL as the More page does; gives the item titles. */
    private String load() {
        // getView returns null because no row is ever drawn; only refresh and the items are used.
        DCSRSSAdapter adapter = new DCSRSSAdapter(DCSConstants.RSS_NEWS_URL) {
            @Override
            public View getView(int pPosition, View pView, ViewGroup pParent) {
                return null;
            }
        };
        // refresh only queues the download; download() then runs it.
        adapter.refresh();
        download();
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            res.append(i == 0 ? "" : "|").append(adapter.getItem(i).itemTitle);
        return res.toString();
    }

    @Test
    public void aFreshCacheOrAnyCacheWhileOfflineIsReadInsteadOfTheNetwork() throws Exception {
        Files.write(cache.toPath(), ONE_ITEM.getBytes("UTF-8"));
        // A cache 23 hours old is read as it is. No server is running, so the network could not
        // have supplied the item.
        cache.setLastModified(System.currentTimeMillis() - 23 * 3600 * 1000L);
        assertEquals("Aus dem Cache", load());

        // a day old: the network is asked, and its answer cached
        cache.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (RssFeedServer feed = RssFeedServer.start(RssFeedServer.port(DCSConstants.RSS_NEWS_URL), Paths.get(RssFeedServer.DEFAULT_FEED))) {
            assertEquals("Neue Übersicht|Tarifsuche|Willkommen", load());
        }
        assertEquals(Files.size(Paths.get(RssFeedServer.DEFAULT_FEED)), cache.length());

        Files.write(cache.toPath(), ONE_ITEM.getBytes("UTF-8"));
        cache.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        // With no active network, even the stale cache is read.
        shadowOf(AppHost.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("Aus dem Cache", load());
    }

    @Test
    public void anUnreachableOrBrokenFeedLeavesTheListEmpty() throws Exception {
        // Nothing listens on the port, so the list stays empty.
        assertEquals("", load());

        Path broken = Files.createTempFile("broken", ".rss");
        // The XML breaks off inside an item, and the result is an empty list rather than part of
        // one.
        Files.write(broken, "<rss><channel><item><title>halb".getBytes("UTF-8"));
        try (RssFeedServer feed = RssFeedServer.start(RssFeedServer.port(DCSConstants.RSS_NEWS_URL), broken)) {
            assertEquals("", load());
        }
    }

    @Test
    public void aDownloadCutOffIsNotKeptAsCache() throws Exception {
        // A raw server socket on the feed's port, loopback only, with a backlog of one.
        try (ServerSocket server = new ServerSocket(RssFeedServer.port(DCSConstants.RSS_NEWS_URL), 1, InetAddress.getLoopbackAddress())) {
            Thread cutOff = new Thread(() -> {
                try (Socket con = server.accept()) {
                    con.getInputStream().read(new byte[4096]);
                    // Promises a chunk of 0x400 (1024) bytes, sends far fewer, and closes the
                    // connection as the try block ends.
                    con.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n<rss><channel><item>".getBytes("UTF-8"));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            cutOff.start();
            assertEquals("", load());
            // join waits for the server thread before the socket closes.
            cutOff.join();
        }
        try (RssFeedServer feed = RssFeedServer.start(RssFeedServer.port(DCSConstants.RSS_NEWS_URL), Paths.get(RssFeedServer.DEFAULT_FEED))) {
            // The full feed loads afterwards. If the cut-off body had been kept as a fresh cache,
            // this load would read that cache and give an empty list.
            assertEquals("Neue Übersicht|Tarifsuche|Willkommen", load());
        }
    }
}
