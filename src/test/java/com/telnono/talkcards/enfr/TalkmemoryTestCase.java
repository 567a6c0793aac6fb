package com.telnono.talkcards.enfr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telnono.talkcards.core.purchasing.Consts.PurchaseState;
import com.telnono.talkcards.core.purchasing.ResponseHandler;
import com.telnono.talkcards.stubs.BundleServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as Robolectric hosts it: media that a device would have, the bundle server
 * stand-in reached as the JVM's HTTP proxy, and the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TalkmemoryTestCase {

    /** The data sources of every sound the app played, in order. */
    protected final List<String> sounds = new ArrayList<String>();

    /**
     * A new server is created for each test: it is started before the test and stopped after it.
     */
    private HttpServer server;

    @Before
    public void setUpHost() throws Exception {
        // Robolectric's MediaPlayer needs media info for each data source, and setting an unknown
        // source fails. Recording the source lets tests count the sounds played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo();
        });
        server = BundleServer.start(new File("stubs/server"));
        // The app's URLs stay unchanged; its HTTP requests go through this proxy, which is the
        // local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // stop(0) stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    protected static Talkmemory start() {
        // setup() runs the activity through create, start, resume and visible.
        Talkmemory app = Robolectric.buildActivity(Talkmemory.class).setup().get();
        waitForBackground();
        return app;
    }

    /** Waits until the app's background threads have ended, then runs what they handed to the UI. */
    private static void waitForBackground() {
        // Polls up to 500 times at 20 ms, about 10 s, then goes on without failing. Only threads
        // named BackgroundThread are waited for.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("BackgroundThread")); i++) {
            LockSupport.parkNanos(20_000_000L);
        }
        // Work handed to the main looper only runs when the looper is idled.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reports the store's PURCHASED state for the bundle and waits until it is installed. */
    protected static void buy(String bundleId) throws InterruptedException {
        ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, bundleId, 0L, null);
        idle();
        waitForInstall();
    }

    /** Waits until the installing dialog is gone. */
    protected static void waitForInstall() throws InterruptedException {
        // The latest dialog must be the installing one. If no dialog was shown this is null, and
        // the loop throws NullPointerException.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Same 10 s bound. Idling each round lets the dismissal that was posted to the main thread
        // run.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("the bundle was not installed in time", !progress.isShowing());
    }

    /** The bundle names of the sets screen's items, in order. */
    protected static List<String> bundleNames(Talkmemory app) {
        ViewGroup grid = app.findViewById(R.id.mainBundleContent);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(text(grid.getChildAt(i), R.id.bundleName));
        }
        return names;
    }

    protected static View bundleItem(Talkmemory app, String name) {
        ViewGroup grid = app.findViewById(R.id.mainBundleContent);
        // An unknown name gives index -1, and getChildAt(-1) returns null.
        return grid.getChildAt(bundleNames(app).indexOf(name));
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static Intent nextStarted(Talkmemory app) {
        // Each call removes the intent it returns, so successive calls see successive starts.
        return shadowOf(app).getNextStartedActivity();
    }
}
