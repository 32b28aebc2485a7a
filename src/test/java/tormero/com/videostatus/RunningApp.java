/*
 * Each test gets three files, 1.mp4 to 3.mp4, each holding its own name, in a temporary folder
 * served by VideoHost on port 80, and AsyncTask work runs at once in the calling thread; the host
 * stops after each test. The helpers launch the main screen, find views, tap them and run the main
 * looper through idle() so that posted results land before a test asserts.
 */
package tormero.com.videostatus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import videohost.VideoHost;

/** The video host stand-in on a folder of three videos, each file holding its own name. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    /**
     * Prefix of every listed video URL: the host builds it from the request's Host header plus
     * /videos/, so it matches only the host name the app requests.
     */
    static final String URL = "http://videohost.example/videos/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Not final: a test may replace it, and stopHost stops whichever host is current.
     */
    HttpServer host;

    @Before
    public void startHost() throws IOException {
        // Runnable::run makes background work finish during the call, but its results are still
        // posted to the main looper, so idle() is needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : new String[] {"1.mp4", "2.mp4", "3.mp4"}) {
            Files.write(folder.getRoot().toPath().resolve(name), name.getBytes());
        }
        // The port is fixed, so each host must be stopped before the next test binds it again.
        host = VideoHost.start(folder.getRoot().toPath(), 80);
    }

    @After
    public void stopHost() {
        host.stop(0);
    }

    static void allowStorage() {
        // Both permissions are granted because read alone leaves downloads unsaved.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void idle() {
        // Runs the main looper's tasks that are due now, such as posted results and clicks'
        // follow-ups.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static GridView grid(Activity activity, int id) {
        // Idling first applies pending work, so the grid and its cells are current when returned.
        idle();
        return activity.findViewById(id);
    }

    static void tap(View cell, int id) {
        cell.findViewById(id).performClick();
        idle();
    }

    static Intent nextStarted() {
        // Each call removes and returns one recorded intent, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The URL that a cell's share button sends. */
    static String shared(View cell) {
        // A share tap opens a chooser; the URL is the text of the intent it wraps, and the chooser
        // is removed from the queue.
        tap(cell, R.id.gridview_sher);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Each cell's number, with the URL that the cell shares. */
    static Map<String, String> shown(GridView grid) {
        // Keyed by number, so cell order does not matter; only cells currently laid out as
        // children are counted.
        Map<String, String> cells = new HashMap<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            cells.put(((TextView) cell.findViewById(R.id.count)).getText().toString(), shared(cell));
        }
        return cells;
    }
}
