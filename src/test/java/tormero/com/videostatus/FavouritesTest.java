/*
 * These tests drive the favourites screen from the main screen. favourites() launches the main
 * screen, taps hearts on chosen cells, clicks the favourites button and builds favourite_Activity
 * from the intent that click started, so each test starts from cells liked on the main grid. The
 * tests check that the static `write` message shows only when nothing is stored, that removing a
 * heart updates both stored sets "user" and "pos" and the grid, and that a favourite's picture and
 * download buttons act on its own video. The static `main` keeps the last launched main screen so
 * a test can redraw its grid after favourites change.
 */
package tormero.com.videostatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FavouritesTest extends RunningApp {
    /**
     * Overwritten by each favourites() call, so it always holds the most recently launched main
     * screen, the one whose hearts were tapped.
     */
    static MainActivity main;

    /** Taps the hearts of these cells (0-based) on the main screen, then the favourites button. */
    static favourite_Activity favourites(int... cells) {
        main = launch();
        GridView grid = grid(main, R.id.gridview_imagetext1);
        for (int cell : cells) {
            // Cells are 0-based children of the main grid while videos are numbered from 1, so
            // tapping cell 2 likes video "3" (3.mp4).
            tap(grid.getChildAt(cell), R.id.gridview_like);
        }
        main.findViewById(R.id.fvrt).performClick();
        Intent open = nextStarted();
        // The favourites button must send EXTRA_RESPONSE = 1; the assertion fails the helper if
        // the click started anything else.
        assertEquals(1, open.getIntExtra(MainActivity.EXTRA_RESPONSE, 0));
        // setup() runs onCreate, which reads the "pos" set that the taps above stored in the
        // "fvrit" preferences.
        return Robolectric.buildActivity(favourite_Activity.class, open).setup().get();
    }

    /**
     * Cells are found by their shown number, not by position, because the favourites grid follows
     * the iteration order of the stored "pos" set.
     */
    static View cellNumbered(GridView grid, String number) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.count)).getText().toString().equals(number)) {
                return grid.getChildAt(i);
            }
        }
        // Failing with the number names the missing cell, instead of a null view causing a
        // NullPointerException later.
        throw new AssertionError("no cell " + number);
    }

    @Test
    public void listsTheFavouritesOrSaysThereAreNone() {
        // No hearts tapped, so "pos" is absent and the list is empty; `write` is static and points
        // at the screen just built.
        favourites();
        assertEquals(View.VISIBLE, favourite_Activity.write.getVisibility());

        // Liking cells 2 and 0 stores videos 3 and 1, so the grid must show exactly numbers "1"
        // and "3", each sharing its own URL.
        GridView grid = grid(favourites(2, 0), R.id.gridview_favourite);
        assertEquals(View.GONE, favourite_Activity.write.getVisibility());
        assertEquals(Map.of("1", URL + "1.mp4", "3", URL + "3.mp4"), shown(grid));
    }

    @Test
    public void heartRemovesTheFavouriteAndTheLastShowsTheMessage() {
        favourite_Activity screen = favourites(0, 1, 2);
        GridView grid = grid(screen, R.id.gridview_favourite);
        // Un-hearting "2" on the favourites screen must remove its URL from "user" and its number
        // from "pos", as the next two assertions check.
        tap(cellNumbered(grid, "2"), R.id.gridview_like);
        SharedPreferences prefs = screen.getSharedPreferences("fvrit", Context.MODE_PRIVATE);
        assertEquals(Set.of(URL + "1.mp4", URL + "3.mp4"), prefs.getStringSet("user", null));
        assertEquals(Set.of("1", "3"), prefs.getStringSet("pos", null));
        // Looked up again so idle() runs first and the grid reflects the removal.
        grid = grid(screen, R.id.gridview_favourite);
        assertEquals(Map.of("1", URL + "1.mp4", "3", URL + "3.mp4"), shown(grid));

        tap(cellNumbered(grid, "1"), R.id.gridview_like);
        // The grid is looked up again because the first removal redrew its cells; searching the
        // old children could miss "3".
        tap(cellNumbered(grid(screen, R.id.gridview_favourite), "3"), R.id.gridview_like);
        // With all three removed the adapter is empty and the message reappears, so the screen
        // updates `write` on each removal, not only in onCreate.
        assertEquals(0, grid(screen, R.id.gridview_favourite).getAdapter().getCount());
        assertEquals(View.VISIBLE, favourite_Activity.write.getVisibility());

        // Back on the main screen, its cells drawn again show no favourite.
        ((BaseAdapter) grid(main, R.id.gridview_imagetext1).getAdapter()).notifyDataSetChanged();
        GridView home = grid(main, R.id.gridview_imagetext1);
        for (int i = 0; i < 3; i++) {
            View like = home.getChildAt(i).findViewById(R.id.gridview_like);
            // The heart drawable, not fillshar, means the main grid reads the favourites that the
            // other screen removed.
            assertEquals(R.drawable.heart, shadowOf(like.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void favouritePlaysAndDownloads() throws Exception {
        View cell = grid(favourites(1), R.id.gridview_favourite).getChildAt(0);
        tap(cell, R.id.gridview_image);
        Intent play = nextStarted();
        // "bb" is a 0-based index into MainActivity.videos: video "2" is at 1, so VideoActivity
        // must play 2.mp4; it reads "bb" only when "ss" is 1, else "position" would default to 0
        // and give 1.mp4.
        assertEquals(1, play.getIntExtra("bb", -1));
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        assertEquals(URL + "2.mp4", shadowOf((VideoView) video.findViewById(R.id.video)).getVideoURIString());

        File downloads = new File(Environment.getExternalStorageDirectory(), "VideoStatus");
        tap(cell, R.id.gridview_download);
        // Without storage permission the download creates nothing, so listFiles() returns null
        // because the folder does not exist.
        assertNull(downloads.listFiles());
        allowStorage();
        tap(cell, R.id.gridview_download);
        // Each hosted file holds its own name, so the saved bytes must read "2.mp4".
        assertArrayEquals("2.mp4".getBytes(), Files.readAllBytes(downloads.listFiles()[0].toPath()));

        // Deleting the file from the host's folder makes the host answer 404; the broadcast count
        // stays at the first download's one scan and the failure toast shows.
        Files.delete(folder.getRoot().toPath().resolve("2.mp4"));
        tap(cell, R.id.gridview_download);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        assertEquals("Video could not be downloaded", ShadowToast.getTextOfLatestToast());
    }
}
