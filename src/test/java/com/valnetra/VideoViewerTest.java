/*
 * Drives VideoViewer under Robolectric for a logged-in teacher viewing the file id f-song-video.
 * Each test builds the activity with open(), then fires the VideoView's prepared and error
 * listeners by hand or calls OptionsButton_Onclick. It clicks the action dialog's buttons through
 * button(), which first checks that the dialog is showing. Outcomes are read from the VideoView
 * shadow, the started intents, the latest toast, the external storage's Videos folder and whether
 * the activity is finishing.
 */
package com.valnetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoViewerTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Fixtures.login("teacher", "teacher123");
    }

    /** Opens the viewer as the Videos grid does, with the file id of the video post. */
    private VideoViewer open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewer.class).putExtra("fileid", "f-song-video");
        // setup() runs create, start and resume, so the VideoView's URI and listeners can be read
        // as soon as this returns.
        return Robolectric.buildActivity(VideoViewer.class, intent).setup().get();
    }

    private View button(VideoViewer viewer, int id) {
        // A button id that the dialog's layout lacks gives null here and a NullPointerException at
        // the click.
        assertTrue(viewer.chooseActionDialog.isShowing());
        return viewer.chooseActionDialog.getWindow().findViewById(id);
    }

    @Test
    public void playsTheFileAndOnErrorDownloadsIt() throws Exception {
        VideoViewer viewer = open();
        ShadowVideoView video = shadowOf((VideoView) viewer.findViewById(R.id.videoPlayer));
        assertTrue(video.getVideoURIString().startsWith(MyApp.FileURL + "f-song-video?"));
        // The session token must be the last query parameter; a URL built with another user's
        // token, or with the parameters in another order, fails this check.
        assertTrue(video.getVideoURIString().endsWith("&X-BB-SESSION=" + appUser.user.getToken()));
        // Robolectric plays no media, so the test calls the listener itself; in response playback
        // must start and the opening progress dialog must close.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertFalse(viewer.openVideoProgressDialog.isShowing());

        // The error alone must stop playback and open the action dialog, since the Download click
        // below comes without any options call.
        video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        button(viewer, R.id.btnDownload).performClick();
        Fixtures.until(() -> "File saved to phone".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Brainy Parents App/Downloads/Videos").listFiles();
        assertEquals(1, saved.length);
        // One click must save exactly one copy, named VID_ plus digits plus .mp4, for example
        // VID_123.mp4.
        assertTrue(saved[0].getName().matches("VID_\\d+\\.mp4"));
        assertArrayEquals("placeholder video bytes\n".getBytes("UTF-8"), Files.readAllBytes(saved[0].toPath()));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void optionsOfferExternalPlayerAndCancel() throws Exception {
        VideoViewer viewer = open();
        // The handler gets a null View, so it must not use its argument.
        viewer.OptionsButton_Onclick(null);
        button(viewer, R.id.btnExternalPlayer).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Both type and data survive only if the viewer sets them together, since Intent.setData
        // clears the type and setType clears the data.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertTrue(view.getData().toString().startsWith(MyApp.FileURL + "f-song-video?"));
        assertTrue(viewer.isFinishing());

        viewer = open();
        viewer.OptionsButton_Onclick(null);
        button(viewer, R.id.btnCancel).performClick();
        assertFalse(viewer.chooseActionDialog.isShowing());
        assertTrue(viewer.isFinishing());
        // The chooser above was already taken off the queue, so null shows that Cancel started
        // nothing.
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void failedDownloadIsNotReportedSaved() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Brainy Parents App/Downloads/Videos");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile()); // a file where the folder goes: the video cannot be written
        VideoViewer viewer = open();
        viewer.OptionsButton_Onclick(null);
        button(viewer, R.id.btnDownload).performClick();
        // A failed download shows no toast, so the progress dialog closing is the only sign that
        // the attempt has ended.
        Fixtures.until(() -> !viewer.downloadProgressDialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.isFinishing());
    }
}
