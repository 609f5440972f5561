/*
 * Base class for the Robolectric tests. Before each test it starts a fresh SchoolServer on a free
 * port and points the app's domain, host and schoolHost at it, and after each test it stops that
 * server. Subclasses use app and server directly. They wait for asynchronous replies with waitFor,
 * check delayed closing with finishesBetween, and save what the window draws with screenshot,
 * which needs the native graphics mode declared on the class to produce real pixels.
 */
package com.weldemex.kuozhi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stub.SchoolServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs each test against a fresh stub school server on a free port, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StubServerTest {
    protected SchoolServer server;
    protected WeldemexApp app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, which getPort reports afterwards.
        server = new SchoolServer(0);
        server.start();
        app = (WeldemexApp) RuntimeEnvironment.getApplication();
        app.domain = "localhost:" + server.getPort();
        app.host = "http://" + app.domain;
        // The three fields must agree. schoolHost is the base that API paths such as "User/..."
        // are appended to, so it keeps its trailing slash.
        app.schoolHost = app.host + "/mapi_v2/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (requests answer on background threads). */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A real-time limit of 15 s. The 10 ms sleep gives the background threads time to post
        // their replies before the looper is idled again.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more idle runs anything that the step satisfying the condition had queued.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The activity finishes after its delay: not before `from` (the clock may move by itself while
     * the app works), and by `to`.
     */
    protected void finishesBetween(Activity activity, long from, long to) {
        // For example, with uptime 1000, from 3000 and to 3500, the first idle advances 1900 ms,
        // to 100 ms before from, and the second advances the remaining 500 ms.
        ShadowLooper.idleMainLooper(from - 100 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(to - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    /** Draws the activity's window into target/NAME.png, to look at what a person would see. */
    protected File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the window at exactly 480 × 800 pixels, so the picture has that
        // size whatever the window's own layout state is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target", name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
