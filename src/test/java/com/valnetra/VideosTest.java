/*
 * Tests the Videos grid once its fetch task has finished for a Grade 1A teacher. Cells are reached
 * either through the adapter's getView, with listeners called directly, or through the laid-out
 * child for a real touch. longPressFirst reopens the action dialog before each button click, so
 * one test can use several buttons. The checks cover the intent that starts VideoViewer or an
 * external player, what a download writes to external storage, how a reused row is reset, which
 * links count as posts, and that fetched data reaches the adapter on the main thread.
 */
package com.valnetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.VideoView;

import com.baasbox.android.BaasLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideosTest {
    private Videos videos;
    private GridView grid;

    /** A teacher of North Campus, Grade 1A opens Videos from the drawer. */
    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Fixtures.login("teacher", "teacher123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Videos.class)
                .putExtra("usercampusid", "c-north").putExtra("usercampusname", "North Campus")
                .putExtra("userclassid", "cl-n1").putExtra("userclassname", "Grade 1A");
        videos = Robolectric.buildActivity(Videos.class, intent).setup().get();
        Fixtures.until(() -> videos.fetchVideosTask.getStatus() == AsyncTask.Status.FINISHED);
        grid = (GridView) videos.findViewById(R.id.gridView);
    }

    private View longPressFirst() {
        // A cell built by the adapter but not laid out is enough, since the long-click listener is
        // called directly and must return true to consume the press.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 0, grid.getItemIdAtPosition(0)));
        assertTrue(videos.chooseActionDialog.isShowing());
        // The decor view is returned so callers can find the dialog's buttons by id.
        return videos.chooseActionDialog.getWindow().getDecorView();
    }

    @Test
    public void listsVideoPostsAndPlayOpensVideoViewer() throws Exception {
        assertEquals(1, grid.getAdapter().getCount());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imgPlayVideo).performClick();
        Intent viewer = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoViewer.class.getName(), viewer.getComponent().getClassName());
        // This is the same file id that VideoViewerTest opens the viewer with.
        assertEquals("f-song-video", viewer.getStringExtra("fileid"));
    }

    @Test
    public void touchHeldOnCellWithLoadedVideoOffersActions() throws Exception {
        // No error has hidden the cell's VideoView, so it covers the cell and takes the touch.
        Fixtures.until(() -> grid.getChildCount() == 1);
        View cell = grid.getChildAt(0);
        // Only ACTION_DOWN is sent, with no ACTION_UP, so a plain click cannot fire and only the
        // held press can open the dialog.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                cell.getLeft() + cell.getWidth() / 2, cell.getTop() + cell.getHeight() / 2, 0));
        // The dialog field may still be null while polling, hence the check before isShowing.
        Fixtures.until(() -> videos.chooseActionDialog != null && videos.chooseActionDialog.isShowing());
    }

    @Test
    public void longPressOffersCancelDownloadAndExternalPlayer() throws Exception {
        longPressFirst().findViewById(R.id.btnCancel).performClick();
        assertFalse(videos.chooseActionDialog.isShowing());

        longPressFirst().findViewById(R.id.btnDownload).performClick();
        Fixtures.until(() -> "File saved to phone".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Brainy Parents App/Downloads/Videos").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("VID_\\d+\\.mp4"));
        assertArrayEquals("placeholder video bytes\n".getBytes("UTF-8"), Files.readAllBytes(saved[0].toPath()));

        // External player goes last because it finishes the activity.
        longPressFirst().findViewById(R.id.btnExternalPlayer).performClick();
        Intent chooser = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertTrue(view.getData().toString().startsWith(MyApp.FileURL + "f-song-video?"));
        assertTrue(videos.isFinishing());
    }

    @Test
    public void newDataAndRecycledFailedRowShowTheNextVideo() throws Exception {
        VideoGridAdapter adapter = (VideoGridAdapter) grid.getAdapter();
        View row = adapter.getView(0, null, grid);
        VideoView video = (VideoView) row.findViewById(R.id.videoPlayer);
        // The error on the first row's VideoView changes that row's views; the row is then reused
        // for another item.
        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        adapter.setGridData(new ArrayList<>(Arrays.asList(adapter.getItem(0), adapter.getItem(0))));
        assertEquals(2, adapter.getCount());
        // The adapter must reuse the passed row rather than inflate a new one, so the checks below
        // see the same views.
        assertSame(row, adapter.getView(1, row, grid));
        // Reuse must undo what the error changed: the VideoView is visible again and the play
        // image is hidden.
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imgPlayVideo).getVisibility());
    }

    @Test
    public void linksWithOtherLabelsAreNoPosts() throws Exception {
        // A link labelled pinned must not appear as a video post, so after the activity is rebuilt
        // from the same intent and fetches again, the count stays at 1.
        assertTrue(BaasLink.createSync("pinned", "p-video", "u-admin").isSuccess());
        videos = Robolectric.buildActivity(Videos.class, videos.getIntent()).setup().get();
        Fixtures.until(() -> videos.fetchVideosTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, ((GridView) videos.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void loadedVideosReachTheGridListOnTheMainThread() throws Exception {
        // A fresh task is needed because an AsyncTask can execute only once.
        videos.fetchVideosTask = videos.new FetchVideosTask();
        videos.fetchVideosTask.execute();
        // Waits up to 500 times 10 ms, 5 s in all, while the main looper has nothing queued, and
        // stops as soon as the task has posted work to it.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        // The count must still be 1 at that point, so the task's background part must not touch
        // the adapter's list.
        assertEquals(1, grid.getAdapter().getCount());
        // The refetch finds the same single post, so a count of 2 shows that the result is added
        // to the list already shown once the posted work runs.
        Fixtures.until(() -> grid.getAdapter().getCount() == 2);
    }

    @Test
    public void failedDownloadIsNotReportedSaved() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Brainy Parents App/Downloads/Videos");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile()); // a file where the folder goes: the video cannot be written
        longPressFirst().findViewById(R.id.btnDownload).performClick();
        // A failed download shows no toast, so the test waits for the progress dialog to close
        // instead.
        Fixtures.until(() -> !videos.downloadProgressDialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
