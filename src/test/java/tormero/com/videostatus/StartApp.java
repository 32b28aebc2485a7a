package tormero.com.videostatus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import videohost.VideoHost;

/**
 * The app's start under Robolectric, its host here; not a test, it asserts nothing. The video host
 * stand-in serves the folder -Dvideos, the manifest's launcher activity starts and its screen is
 * printed once the list has loaded (background work runs in the caller, so each step ends done).
 * Then each word of -Dtaps taps a view of the screen shown, by its id: "fvrt", or "gridview_like:2"
 * for a view of the second cell on screen, "back" for the back key, or "allow" to grant the app the
 * permissions that its manifest asks for, as the user does when asked; the screen is printed again, with
 * what the tap starts, and a screen of the app that it starts is shown over it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    int toastsShown;

    @Test
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 80 matches the URLs that the app asks for; with -Dvideos unset, Paths.get throws.
        HttpServer host = VideoHost.start(Paths.get(System.getProperty("videos")), 80);
        Context app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Empty -Dtaps splits into one empty word, which the check below skips.
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("> tap " + tap);
            Activity screen = screens.peek().get();
            if (tap.equals("back")) {
                // Back destroys the shown screen and restarts and resumes the one beneath it.
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
            } else if (tap.equals("allow")) {
                // Grants every permission that the manifest requests, in one step.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            } else {
                String[] part = tap.split(":");
                // Cell numbers are 1-based: "gridview_like:2" uses grid child 1; without a number
                // the id is looked up in the whole window.
                View on = part.length > 1
                        ? grid(screen).getChildAt(Integer.parseInt(part[1]) - 1)
                        : screen.getWindow().getDecorView();
                on.findViewById(app.getResources().getIdentifier(part[0], "id", app.getPackageName())).performClick();
            }
            show();
        }
        host.stop(0);
    }

    /** Starts a screen of the app over the one shown. */
    void open(Intent intent) throws ClassNotFoundException {
        // The screen beneath is only paused and stopped, not destroyed, so back can resume it.
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        // The class comes from the intent's component, so only explicit intents naming a class of
        // this app can open here.
        screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        show();
    }

    /** Prints the latest new toast, what the tap starts, and the screen shown then. */
    void show() throws ClassNotFoundException {
        RunningApp.idle();
        // The toast count is kept so each toast is printed once.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ActivityController<? extends Activity> top = screens.peek();
        // Drains every start the tap caused: starts into this package open over the top screen,
        // others such as share choosers are only printed with the intent they wrap.
        for (Intent started; (started = RunningApp.nextStarted()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(top.get().getPackageName())) {
                open(started);
            } else {
                Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("starts " + started + (shared != null ? " with " + shared + " " + shared.getExtras() : " " + started.getExtras()));
            }
        }
        // When a new screen opened, open() has already printed it, so the old top is not printed
        // again.
        if (screens.peek() == top) {
            print(top.get());
        }
    }

    static GridView grid(Activity screen) {
        // Any screen other than MainActivity is taken to hold the favourites grid.
        return screen.findViewById(screen instanceof MainActivity ? R.id.gridview_imagetext1 : R.id.gridview_favourite);
    }

    static void print(Activity screen) {
        if (screen instanceof VideoActivity) {
            System.out.println("Video screen, playing " + shadowOf(((VideoActivity) screen).video).getVideoURIString());
            return;
        }
        if (screen instanceof MainActivity) {
            System.out.println("Main screen: " + ((TextView) screen.findViewById(R.id.appname)).getText());
        } else {
            System.out.println("Favourites screen" + (favourite_Activity.write.getVisibility() == View.VISIBLE ? ": " + favourite_Activity.write.getText() : ""));
        }
        GridView grid = grid(screen);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            String number = ((TextView) cell.findViewById(R.id.count)).getText().toString();
            // A filled heart (fillshar) marks a favourite.
            boolean favourite = shadowOf(cell.findViewById(R.id.gridview_like).getBackground()).getCreatedFromResId() == R.drawable.fillshar;
            // The shown number is 1-based, hence the minus one.
            System.out.println("  cell " + number + ": " + MainActivity.videos.get(Integer.parseInt(number) - 1) + (favourite ? " (favourite)" : ""));
        }
    }
}
