/*
 * Tests the feed row adapter through the rows MainActivity shows. post saves a post by admin on
 * the server and links it to the admin user, and feed opens the feed and empties the
 * started-activity queue. row binds a fresh view for the post with a given message, and click taps
 * a control and returns the intent it started. The options menu and its actions are driven with
 * options and choose, and the edit flow goes on into UpdatePostActivity. Results are read from the
 * intents, toasts, notifications, downloaded files and server documents the rows leave behind.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasLink;
import com.baasbox.android.json.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PostGridViewAdapterTest {
    /**
     * Contains <br> breaks and is long enough that its row shows a See more control that opens
     * TextReader.
     */
    private static final String LONG_TEXT = "Trip plan:<br>9:00 bus<br>10:00 museum<br>12:00 lunch<br>13:00 park<br>15:00 bus<br>16:00 school";
    /**
     * Three image file ids, used for the multi-image post in several tests.
     */
    private static final String[] PHOTOS = {"f-sports-photo", "f-teacher-avatar", "93af8775-58fb-438a-80fe-a6c55d2aa5f1"};
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    /** Adds a post by admin, as the server holds it. */
    private static void post(String message, String type, String... files) {
        BaasDocument doc = new BaasDocument("Posts").put("username", "admin").put("message", message)
                .put("files", JsonArray.of((Object[]) files)).put("filetype", type);
        // The "post" label is what places the document in the admin's feed.
        BaasLink.createSync("post", doc.saveSync().value().getId(), "u-admin");
    }

    private void feed(String name, String password) throws Exception {
        main = MainActivityTest.open(name, password);
        while (shadowOf(main).getNextStartedActivity() != null) ;
    }

    private int position(String message) {
        for (int i = 0; i < main.mGridAdapter.getCount(); i++)
            if (message.equals(main.mGridAdapter.getItem(i).getPostMessage())) return i;
        // Fails with the message when no row matches, instead of returning -1.
        throw new AssertionError("no row " + message);
    }

    /** The feed row of the post with this message, as the list shows it. */
    private View row(String message) {
        // Binds a new view for that position, separate from any child the list is showing.
        return main.mGridAdapter.getView(position(message), null, (ListView) main.findViewById(R.id.gridView));
    }

    private Intent click(View row, int id) {
        row.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private CharSequence[] options(String message) {
        row(message).findViewById(R.id.imageOptions).performClick();
        // Tapping the options icon opens an AlertDialog. Its item labels are the options that
        // apply to this post and this user.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    private void choose(String option) {
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // Clicks an item by its label. The label must be present, or indexOf returns -1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(items).indexOf(option));
    }

    @Test
    public void rowControlsOpenViewersBrowserAndShare() throws Exception {
        post("https://www.example.org/news", "");
        post("Two photos", "image", "f-sports-photo", "f-teacher-avatar");
        post("Concert video", "video", "f-song-video", "dQw4w9WgXcQ");
        post(LONG_TEXT, "");
        feed("admin", "admin123");

        // A message that is a URL turns the message text into a link that opens it in a browser.
        Intent intent = click(row("https://www.example.org/news"), R.id.txtPostMessage);
        assertEquals(Intent.ACTION_VIEW + " https://www.example.org/news", intent.getAction() + " " + intent.getDataString());

        View sports = row("Photos from North Campus sports day.");
        // The image as Picasso shows it once fetched (the file server on port 9000 may be another test run's).
        ((ImageView) sports.findViewById(R.id.imgPostImage)).setImageBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // A single-image post opens PhotoViewer with the post's message as the title.
        intent = click(sports, R.id.imgPostImage);
        assertEquals(PhotoViewer.class.getName() + " Photos from North Campus sports day.", intent.getComponent().getClassName() + " " + intent.getStringExtra("title"));
        // The byte array is taken from the bitmap set just above, so it is not empty.
        assertTrue(intent.getByteArrayExtra("byteArray").length > 0);

        // A post with several images opens postitems_viewer with its file ids joined by "/".
        intent = click(row("Two photos"), R.id.imgPostImage);
        assertEquals(postitems_viewer.class.getName() + " f-sports-photo/f-teacher-avatar", intent.getComponent().getClassName() + " " + intent.getStringExtra("ImageIdstring"));

        intent = click(row("Our class song rehearsal."), R.id.ImagePlay);
        // An uploaded video opens VideoViewer with its file id.
        assertEquals(VideoViewer.class.getName() + " f-song-video", intent.getComponent().getClassName() + " " + intent.getStringExtra("fileid"));
        intent = click(row("Concert video"), R.id.ImagePlay);
        // The concert row opens a browser on a watch URL built from its second file id.
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", intent.getDataString());

        View reader = row(LONG_TEXT);
        // Measures and lays out the row 480 pixels wide with unbounded height. Whether See more
        // shows depends on the laid-out text.
        reader.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        reader.layout(0, 0, 480, reader.getMeasuredHeight());
        intent = click(reader, R.id.textview_SeeMore);
        // See more passes the full message, <br> breaks included, to TextReader.
        assertEquals(TextReader.class.getName() + " " + LONG_TEXT, intent.getComponent().getClassName() + " " + intent.getStringExtra("message"));

        intent = click(sports, R.id.LayoutShare);
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " image/*", intent.getAction() + " " + send.getAction() + " " + send.getType());
        // The shared text is the message, a blank line, and a "Shared from" line, sent with the
        // image as a stream.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Photos from North Campus sports day.\n\nShared from"));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A screen tall enough for the list to show both rows, inflated afresh as on a first screen. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void shownRowsOfferSeeMoreAndMoreImagesHint() throws Exception {
        post("Three photos", "image", PHOTOS);
        post(LONG_TEXT, "");
        feed("admin", "admin123");
        final ListView list = (ListView) main.findViewById(R.id.gridView);
        // Both new posts are at the top, so waiting for two children means both rows are laid out.
        Fixtures.until(() -> list.getChildCount() > 1);
        // With three images and one shown, the images post reads "2 More...". The long text reads
        // "SeeMore...".
        assertEquals("2 More... / SeeMore...", seeMore(list, "Three photos") + " / " + seeMore(list, LONG_TEXT));
        // A list child's index is the adapter position minus the first visible position.
        Intent intent = click(list.getChildAt(position("Three photos") - list.getFirstVisiblePosition()), R.id.textview_SeeMore);
        assertEquals(postitems_viewer.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void adapterCountsAndRemovesFromTheListLastGiven() throws Exception {
        feed("admin", "admin123");
        PostGridViewAdapter adapter = new PostGridViewAdapter(main, R.layout.post_layout, new ArrayList<PostGridItem>());
        ArrayList<PostGridItem> posts = new ArrayList<>(Arrays.asList(new PostGridItem(), new PostGridItem()));
        // The adapter keeps the given list itself, not a copy.
        adapter.setGridData(posts);
        adapter.remove(adapter.getItem(0));
        assertEquals(1, adapter.getCount());
        // Removing through the adapter shrinks posts too, which shows both share one list.
        assertEquals(1, posts.size());
    }

    @Test
    public void recycledLinkRowOpensNothingForPlainText() throws Exception {
        post("https://www.example.org/news", "");
        post("Plain note", "");
        feed("admin", "admin123");
        View row = row("https://www.example.org/news");
        // Rebinds the link row's view to the plain note, as a recycling list would.
        main.mGridAdapter.getView(position("Plain note"), row, (ListView) main.findViewById(R.id.gridView));
        // After rebinding, tapping the message starts nothing, so the link from the previous
        // binding is not kept.
        assertNull(click(row, R.id.txtPostMessage));
    }

    @Test
    public void sharesImagePostWithoutMessage() throws Exception {
        feed("admin", "admin123");
        View sports = row("Photos from North Campus sports day.");
        // Clears the message after the row was bound. Share reads the item at tap time.
        main.mGridAdapter.getItem(position("Photos from North Campus sports day.")).setPostMessage(null);
        Intent send = click(sports, R.id.LayoutShare).getParcelableExtra(Intent.EXTRA_INTENT);
        // With no message, the shared text starts directly with the blank line and the "Shared
        // from" line.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\nShared from Family Feed."));
    }

    /** The text of the row's See more view as the list shows it, or "" when it is hidden. */
    private String seeMore(ListView list, String message) {
        TextView text = (TextView) list.getChildAt(position(message) - list.getFirstVisiblePosition()).findViewById(R.id.textview_SeeMore);
        // A hidden See more returns "", so the combined assertion above shows which row lacks it.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void failedUploadedVideoImageOpensVideoViewer() throws Exception {
        feed("admin", "admin123");
        View video = row("Our class song rehearsal.");
        // Reports a playback error to the row's VideoView as the player would.
        shadowOf((VideoView) video.findViewById(R.id.videoPlayer)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // After the error, tapping the image still opens VideoViewer with the uploaded file's id.
        Intent intent = click(video, R.id.imgPostImage);
        assertEquals(VideoViewer.class.getName() + " f-song-video", intent.getComponent().getClassName() + " " + intent.getStringExtra("fileid"));
    }

    @Test
    public void documentDownloadsIntoDownloadsOnly() throws Exception {
        feed("teacher", "teacher123");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String reading = "Reading list for Grade 1A attached.";

        // A file name that climbs out of the downloads folder.
        main.mGridAdapter.getItem(position(reading)).getFileNames().set(0, "../../../escape.txt");
        download(row(reading));
        assertEquals("Error in downloading file", ShadowToast.getTextOfLatestToast());
        // The canonical path is checked, so a file written outside downloads through the ".."
        // steps would still be found.
        assertFalse(new File(downloads, "D_../../../escape.txt").getCanonicalFile().exists());

        // The same row with a plain name downloads under a "D_" prefix.
        main.mGridAdapter.getItem(position(reading)).getFileNames().set(0, "reading-list.txt");
        download(row(reading));
        assertEquals("File saved to downloads", ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(new File(downloads, "D_reading-list.txt").toPath()), "UTF-8").startsWith("Grade 1A reading list"));
        // The download also posts a notification under the adapter's NOTIFICATION_ID, titled with
        // the file name.
        Notification note = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PostGridViewAdapter.NOTIFICATION_ID);
        assertEquals("reading-list.txt", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("File Downloaded", note.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void failedDocumentDownloadReportsError() throws Exception {
        feed("teacher", "teacher123");
        // A folder where the file would go, so the download cannot write it.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "D_reading-list.txt/x").mkdirs());
        // The existing folder at the target path makes the write fail, and the error toast
        // follows.
        download(row("Reading list for Grade 1A attached."));
        assertEquals("Error in downloading file", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the document link and confirms; waits for the outcome's toast. */
    private void download(View row) throws Exception {
        row.findViewById(R.id.txtDocumentLink).performClick();
        // The link opens a confirmation dialog, and its download button starts the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDownload).performClick();
        final int toasts = ShadowToast.shownToastCount();
        // The toast count before the wait marks where this download's own toast begins.
        Fixtures.until(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void optionsOfferEditAndDeleteToAuthorOnly() throws Exception {
        feed("teacher", "teacher123");
        // The teacher did not write the sports day post, so only Share and Cancel are offered.
        assertEquals(Arrays.asList("Share Post", "Cancel"), Arrays.asList(options("Photos from North Campus sports day.")));
        choose("Share Post");
        // Choosing Share Post starts the same chooser as the share control.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // The teacher wrote the reading list, so Edit and Delete come first.
        assertEquals(Arrays.asList("Edit Post", "Delete Post", "Share Post", "Cancel"), Arrays.asList(options("Reading list for Grade 1A attached.")));
    }

    @Test
    public void superadminDeletesPostWithItsFiles() throws Exception {
        feed("admin", "admin123");
        int rows = main.mGridAdapter.getCount();
        // a file that the server does not delete keeps the post and its row
        BaasFile.deleteSync("f-sports-photo");
        options("Photos from North Campus sports day.");
        choose("Delete Post");
        // Confirms in the delete dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        Fixtures.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Post Not Deleted", ShadowToast.getTextOfLatestToast());
        // Because the photo's file was already missing, the post stays on the server and its row
        // stays in the feed.
        assertTrue(BaasDocument.fetchSync("Posts", "p-sportsday").isSuccess());
        assertEquals(rows, main.mGridAdapter.getCount());

        options("Reading list for Grade 1A attached.");
        choose("Delete Post");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        Fixtures.until(() -> "Post Deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BaasDocument.fetchSync("Posts", "p-reading").isSuccess());
        // A successful delete also removes the post's attached file.
        assertFalse(BaasFile.fetchSync("f-reading-list").isSuccess());
        assertEquals(rows - 1, main.mGridAdapter.getCount());
        // The removed row is p-reading, and no other row was dropped in its place.
        for (int i = 0; i < rows - 1; i++) assertFalse("p-reading".equals(main.mGridAdapter.getItem(i).getPostID()));
    }

    @Test
    public void editShowsPostThenSavesMessageAndDeletesRemovedImage() throws Exception {
        feed("admin", "admin123");
        options("Photos from North Campus sports day.");
        choose("Edit Post");
        // The edit screen is built from the intent the Edit option started.
        final UpdatePostActivity edit = Robolectric.buildActivity(UpdatePostActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText message = (EditText) edit.findViewById(R.id.txtPostMessage);
        assertEquals("Photos from North Campus sports day.", message.getText().toString());
        final GridView grid = (GridView) edit.findViewById(R.id.gridViewPhotos);
        // Waits until the grid shows the post's single image.
        Fixtures.until(() -> grid.getChildCount() == 1);
        assertEquals("f-sports-photo", ((CreatePostMediaGridItem) grid.getItemAtPosition(0)).getItemID());

        View item = grid.getChildAt(0);
        // Selecting the tile reveals its remove button, which is then tapped.
        grid.performItemClick(item, 0, 0);
        item.findViewById(R.id.imgRemoveGridItem).performClick();
        assertEquals(0, grid.getCount());
        message.setText("Sports day was moved.");
        edit.btnUpdatePost_OnClick(null);
        // Saving finishes the screen once the server calls are done.
        Fixtures.until(edit::isFinishing);

        BaasDocument saved = BaasDocument.fetchSync("Posts", "p-sportsday").value();
        assertEquals("Sports day was moved.", saved.getString("message"));
        assertEquals(0, saved.getArray("files").size());
        // The image removed while editing is deleted from the server.
        assertFalse(BaasFile.fetchSync("f-sports-photo").isSuccess());
    }

    @Test
    public void editShowsEveryImageAndSavesThoseLeft() throws Exception {
        post("Three photos", "image", PHOTOS);
        feed("admin", "admin123");
        String id = main.mGridAdapter.getItem(position("Three photos")).getPostID();
        options("Three photos");
        choose("Edit Post");
        final UpdatePostActivity edit = Robolectric.buildActivity(UpdatePostActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final GridView grid = (GridView) edit.findViewById(R.id.gridViewPhotos);
        // Waits until all three tiles show a bitmap.
        Fixtures.until(() -> grid.getChildCount() == 3 && shown(grid));
        // Each tile bound again, as the grid does on every refresh, once Picasso holds its image.
        for (int i = 0; i < 3; i++) grid.getAdapter().getView(i, grid.getChildAt(i), grid);
        assertTrue(shown(grid));

        View item = grid.getChildAt(1);
        // Removes the middle image, PHOTOS[1].
        grid.performItemClick(item, 1, 0);
        item.findViewById(R.id.imgRemoveGridItem).performClick();
        edit.btnUpdatePost_OnClick(null);
        Fixtures.until(edit::isFinishing);
        // The saved files keep the first and third ids in their original order.
        assertEquals(JsonArray.of(PHOTOS[0], PHOTOS[2]).toString(), BaasDocument.fetchSync("Posts", id).value().getArray("files").toString());
        // Only the removed file is deleted.
        assertFalse(BaasFile.fetchSync(PHOTOS[1]).isSuccess());
    }

    /** Whether every tile of the edit grid shows an image. */
    private static boolean shown(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A tile whose image has not arrived has no BitmapDrawable, or one without a bitmap.
            Drawable image = ((ImageView) grid.getChildAt(i).findViewById(R.id.grid_item_image)).getDrawable();
            if (!(image instanceof BitmapDrawable) || ((BitmapDrawable) image).getBitmap() == null) return false;
        }
        return true;
    }

    private UpdatePostActivity edit(String message) {
        options(message);
        choose("Edit Post");
        return Robolectric.buildActivity(UpdatePostActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** A camera result carrying only a photo adds it, and saving uploads it; unreadable picks add nothing. */
    @Test
    public void editAddsCameraPhotoAndSavesItWithThePost() throws Exception {
        post("Plain note", "");
        feed("admin", "admin123");
        String id = main.mGridAdapter.getItem(position("Plain note")).getPostID();
        UpdatePostActivity edit = edit("Plain note");
        GridView grid = (GridView) edit.findViewById(R.id.gridViewPhotos);
        // Request code 2 with a content URI that cannot be read adds no tile.
        edit.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Request code 1 with no "data" bitmap also adds nothing.
        edit.onActivityResult(1, Activity.RESULT_OK, new Intent());
        // Request code 1 carrying a "data" bitmap adds one tile, the only one the grid shows.
        edit.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertEquals(1, grid.getCount());
        edit.btnUpdatePost_OnClick(null);
        Fixtures.until(edit::isFinishing);
        BaasDocument saved = BaasDocument.fetchSync("Posts", id).value();
        // Adding an image turns the text post into an image post when it is saved.
        assertEquals("image", saved.getString("filetype"));
        // The new photo is uploaded, and its id is the first in the post's files.
        assertTrue(BaasFile.fetchSync(saved.getArray("files").getString(0)).isSuccess());
    }

    @Test
    public void editRemovingAnAddedThenAKeptImageDeletesTheKeptFile() throws Exception {
        feed("admin", "admin123");
        UpdatePostActivity edit = edit("Photos from North Campus sports day.");
        final GridView grid = (GridView) edit.findViewById(R.id.gridViewPhotos);
        Fixtures.until(() -> grid.getChildCount() == 1);
        // Adds a camera photo after the post's existing image, giving two tiles.
        edit.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        Fixtures.until(() -> grid.getChildCount() == 2);
        // Removes index 1, the added photo, and then index 0, the kept one. Going downwards keeps
        // index 0 valid after the first removal.
        for (int i = 1; i >= 0; i--) {
            View item = grid.getChildAt(i);
            grid.performItemClick(item, i, 0);
            item.findViewById(R.id.imgRemoveGridItem).performClick();
        }
        edit.btnUpdatePost_OnClick(null);
        Fixtures.until(edit::isFinishing);
        // Removing an added photo first must not stop the kept image's file from being deleted on
        // save.
        assertFalse(BaasFile.fetchSync("f-sports-photo").isSuccess());
    }
}
