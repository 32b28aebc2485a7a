/*
 * These tests check the main screen against a host that serves three videos: the list filling the
 * numbered grid, an answer that is not JSON, the storage permission request with and without a
 * rationale dialog, the picture opening the video screen, hearts stored in preferences, downloads,
 * a screen closed before its list arrives, and the share buttons. Each test works on a fresh main
 * screen from launch().
 */
package tormero.com.videostatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import videohost.VideoHost;

public class MainScreenTest extends RunningApp {

    @Test
    public void startShowsOneNumberedCellPerHostedVideo() {
        MainActivity main = launch();
        GridView grid = grid(main, R.id.gridview_imagetext1);
        // The static list keeps the host's sorted order, and cell numbers follow it from 1.
        assertEquals(Arrays.asList(URL + "1.mp4", URL + "2.mp4", URL + "3.mp4"), MainActivity.videos);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(Map.of("1", URL + "1.mp4", "2", URL + "2.mp4", "3", URL + "3.mp4"), shown(grid));
        // The static back view is hidden on the main screen.
        assertEquals(View.INVISIBLE, MainActivity.back.getVisibility());
    }

    @Test
    public void hostAnswerThatIsNotJsonLeavesAnEmptyGrid() throws Exception {
        // The port must be freed before a second host can bind it.
        host.stop(0);
        // Listing a folder that does not exist throws, so the host answers 500 with plain text;
        // the app must then leave its grid empty rather than crash.
        host = VideoHost.start(folder.getRoot().toPath().resolve("missing"), 80);
        MainActivity main = launch();
        assertEquals(0, grid(main, R.id.gridview_imagetext1).getAdapter().getCount());
    }

    /** The permissions that the last permission request asked for. */
    static String[] requested() {
        // Robolectric records a permission request as a started activity with this action, so the
        // requested names are read from that intent; reading it also removes it from the queue.
        Intent request = nextStarted();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        return request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
    }

    @Test
    public void gridAsksForStorageAfterTheDialogWhenARationaleIsDue() {
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        launch();
        // With no rationale due, launch asks for write storage at once.
        assertArrayEquals(write, requested());

        // With a rationale due, the second launch must start nothing and show the dialog first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(write[0], true);
        launch();
        assertNull(nextStarted());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission necessary", shadowOf(dialog).getTitle().toString());
        // Only the positive button leads to the request, once idle() has run what the click
        // posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(write, requested());
    }

    @Test
    public void pictureOpensTheVideoScreenOnThatVideo() {
        GridView grid = grid(launch(), R.id.gridview_imagetext1);
        tap(grid.getChildAt(1), R.id.gridview_image);
        Intent play = nextStarted();
        // The main grid sends the 0-based "position"; cell 1 gives index 1, which is 2.mp4.
        assertEquals(1, play.getIntExtra("position", -1));
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        assertEquals(URL + "2.mp4", shadowOf((VideoView) video.findViewById(R.id.video)).getVideoURIString());
    }

    @Test
    public void heartAddsAndRemovesTheFavourite() {
        MainActivity main = launch();
        GridView grid = grid(main, R.id.gridview_imagetext1);
        SharedPreferences prefs = main.getSharedPreferences("fvrit", Context.MODE_PRIVATE);
        // The same heart view is read after each tap to see which drawable it was given.
        View like = grid.getChildAt(1).findViewById(R.id.gridview_like);
        tap(grid.getChildAt(1), R.id.gridview_like);
        // fillshar marks a liked video; heart marks one that is not.
        assertEquals(R.drawable.fillshar, shadowOf(like.getBackground()).getCreatedFromResId());
        tap(grid.getChildAt(0), R.id.gridview_like);
        assertEquals(Set.of(URL + "1.mp4", URL + "2.mp4"), prefs.getStringSet("user", null));
        // "user" holds URLs while "pos" holds 1-based numbers: cell 1 stores "2" and cell 0 stores
        // "1".
        assertEquals(Set.of("1", "2"), prefs.getStringSet("pos", null));

        // A second tap on the same heart toggles it off, removing its entry from both sets.
        tap(grid.getChildAt(1), R.id.gridview_like);
        assertEquals(R.drawable.heart, shadowOf(like.getBackground()).getCreatedFromResId());
        assertEquals(Set.of(URL + "1.mp4"), prefs.getStringSet("user", null));
        assertEquals(Set.of("1"), prefs.getStringSet("pos", null));

        // Once none is left, the next heart stores only its own video.
        tap(grid.getChildAt(0), R.id.gridview_like);
        tap(grid.getChildAt(2), R.id.gridview_like);
        assertEquals(Set.of(URL + "3.mp4"), prefs.getStringSet("user", null));
        assertEquals(Set.of("3"), prefs.getStringSet("pos", null));
    }

    @Test
    public void downloadSavesTheServedVideoOnceStorageIsAllowed() throws Exception {
        View cell = grid(launch(), R.id.gridview_imagetext1).getChildAt(2);
        File downloads = new File(Environment.getExternalStorageDirectory(), "VideoStatus");
        // Read permission alone is not enough: the tap saves nothing and the folder stays absent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(cell, R.id.gridview_download);
        assertNull(downloads.listFiles());

        allowStorage();
        tap(cell, R.id.gridview_download);
        File[] saved = downloads.listFiles();
        assertEquals(1, saved.length);
        // The saved name is eight digits, an underscore, six digits and .mp4, not the host's file
        // name.
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}\\.mp4"));
        assertArrayEquals("3.mp4".getBytes(), Files.readAllBytes(saved[0].toPath()));
        // A successful download broadcasts a media scan, the first broadcast of the test.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("Video is Complete Downloaded", ShadowToast.getTextOfLatestToast());

        // The host no longer has the file: nothing is scanned and the toast says so.
        Files.delete(folder.getRoot().toPath().resolve("3.mp4"));
        tap(cell, R.id.gridview_download);
        // Still one broadcast: a failed download scans nothing.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        assertEquals("Video could not be downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenClosedBeforeTheListArrivesIsLeftAlone() {
        List<Runnable> work = new ArrayList<>();
        // Replaces the executor set in startHost, so background work is collected here instead of
        // running at once.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop().destroy();
        // The collected work runs only after the screen is destroyed; idle() then delivers its
        // results.
        work.forEach(Runnable::run);
        idle();
        // A null adapter shows the destroyed screen's grid was never filled.
        assertNull(((GridView) main.get().findViewById(R.id.gridview_imagetext1)).getAdapter());
    }

    @Test
    public void sharesSendTheCellsUrl() {
        View cell = grid(launch(), R.id.gridview_imagetext1).getChildAt(0);
        assertEquals(URL + "1.mp4", shared(cell));
        tap(cell, R.id.gridview_insta);
        // The insta button opens a chooser that wraps an intent aimed at that app's package and
        // carrying the cell's URL.
        Intent insta = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", insta.getPackage());
        assertEquals(URL + "1.mp4", insta.getStringExtra(Intent.EXTRA_TEXT));

        // WhatsApp is missing: only the store page resolves.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp&hl=en"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "store.Page";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(store, storeApp);
        // With checkActivities on, starting an intent that nothing resolves throws instead of
        // being recorded, so the only intent recorded after the tap must be the store page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(cell, R.id.gridview_whatsapp);
        assertEquals(store.getData(), nextStarted().getData());
    }
}
