/*
 * Drives the Documents screen under Robolectric, logged in as the teacher, against the data
 * Fixtures loads. Each test opens the activity with campus and class extras and waits for its
 * fetch task to finish. It then works the list by long-pressing the first row and clicking a
 * button in the confirm dialog. The tests check the listed file, where a download lands and what
 * it holds, and the toast and notification that follow. They also check that a name leaving the
 * folder or a failed write gives no success toast, that fetched items reach the adapter only
 * through the main looper, and that a recycled row shows only its own progress.
 */
package com.valnetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasStore;
import com.baasbox.android.json.JsonArray;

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
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * Root of the app's download folder on the emulated external storage; saved documents are
     * expected in its "Documents" subfolder.
     */
    private final File downloads = new File(Environment.getExternalStorageDirectory(), "Brainy Parents App/Downloads");

    @Before
    public void setUp() throws Exception {
        // Reset comes before login, so the login's user row goes into a fresh database and no
        // static state from an earlier test is left.
        Fixtures.reset();
        Fixtures.login("teacher", "teacher123");
    }

    /** A teacher of North Campus, Grade 1A opens Documents from the drawer. */
    private Documents open() throws Exception {
        // setup() runs create, start and resume, which starts fetchDocumentsTask; until then pumps
        // the main looper so the task's result is delivered before any test reads the list.
        final Documents documents = Robolectric.buildActivity(Documents.class, intent()).setup().get();
        Fixtures.until(() -> documents.fetchDocumentsTask.getStatus() == AsyncTask.Status.FINISHED);
        return documents;
    }

    private Intent intent() {
        // The campus and class ids match those put on the extra posts the tests save, which is
        // what lets those posts show in this list.
        return new Intent(RuntimeEnvironment.getApplication(), Documents.class)
                .putExtra("usercampusid", "c-north").putExtra("usercampusname", "North Campus")
                .putExtra("userclassid", "cl-n1").putExtra("userclassname", "Grade 1A");
    }

    /** Long-presses the first row and clicks the confirm dialog's button. */
    private void longPressFirst(Documents documents, int button) {
        ListView list = (ListView) documents.findViewById(R.id.documentsListView);
        // The row comes from the adapter so the long-click listener receives a real view for
        // position 0.
        View row = list.getAdapter().getView(0, null, list);
        // The listener has to consume the long press by returning true, and it has to show the
        // confirm dialog.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getItemIdAtPosition(0)));
        assertTrue(documents.downloadConfirmDialog.isShowing());
        // The button is looked up in the dialog's window, not the activity's views; the dialog has
        // to close after either button.
        documents.downloadConfirmDialog.getWindow().findViewById(button).performClick();
        assertFalse(documents.downloadConfirmDialog.isShowing());
    }

    @Test
    public void listsDocumentsAndLongPressAsksThenDownloads() throws Exception {
        Documents documents = open();
        ListView list = (ListView) documents.findViewById(R.id.documentsListView);
        // Before any post is added, the test data gives exactly one document.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("reading-list.txt", ((DocumentItem) list.getAdapter().getItem(0)).getFileName());

        // Cancel comes first and must not even create the download folder.
        longPressFirst(documents, R.id.btnCancel);
        assertFalse(downloads.exists());

        longPressFirst(documents, R.id.btnDownload);
        // The toast comes only after the background download, so until polls for it for up to 5 s.
        Fixtures.until(() -> "File saved to phone".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals("Grade 1A reading list\n1. The Very Hungry Caterpillar\n2. Where the Wild Things Are\n".getBytes("UTF-8"),
                Files.readAllBytes(new File(downloads, "Documents/reading-list.txt").toPath()));
        // The notification is posted under Documents.NOTIFICATION_ID; its content intent carries
        // the saved file's Uri.
        Notification note = shadowOf((NotificationManager) documents.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Documents.NOTIFICATION_ID);
        assertEquals("reading-list.txt", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Uri.fromFile(new File(downloads, "Documents/reading-list.txt")), shadowOf(note.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void fileNameLeavingTheFolderIsRefused() throws Exception {
        // The file id is the listed document's, but its name "../x" would resolve outside
        // Documents if joined to the folder as is.
        BaasDocument post = new BaasDocument("Posts").put("message", "Escape").put("campusid", "c-north")
                .put("classid", "cl-n1").put("filetype", "document")
                .put("files", JsonArray.of("f-reading-list")).put("filenames", JsonArray.of("../x"));
        assertTrue(post.saveSync().isSuccess());
        // Linking the post to u-teacher is what puts it in the teacher's list.
        assertTrue(BaasLink.createSync("post", post.getId(), "u-teacher").isSuccess());
        final Documents documents = open();

        longPressFirst(documents, R.id.btnDownload);
        // Waits for the progress dialog to close rather than for a toast, since no toast is
        // expected here.
        Fixtures.until(() -> !documents.downloadProgressDialog.isShowing());
        assertFalse(new File(downloads, "x").exists());
        // The Documents folder exists but stays empty, so the refused name wrote nothing either
        // outside or inside it.
        assertEquals(0, new File(downloads, "Documents").list().length);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadIsNotReportedAsSaved() throws Exception {
        final Documents documents = open();
        // mkdirs returns true only when it creates the path, so the assertion also proves nothing
        // was there before.
        assertTrue(new File(downloads, "Documents/reading-list.txt").mkdirs()); // a folder: writing the file fails
        longPressFirst(documents, R.id.btnDownload);
        Fixtures.until(() -> !documents.downloadProgressDialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void documentsJoinTheListOnTheMainThread() throws Exception {
        Documents documents;
        synchronized (BaasStore.class) { // the fetch waits for the stand-in's store until setup is done
            documents = Robolectric.buildActivity(Documents.class, intent()).setup().get();
        }
        // get waits only for the background part; onPostExecute is still queued on the main
        // looper, so a count of 0 shows items join the adapter there and not on the worker thread.
        documents.fetchDocumentsTask.get(5, TimeUnit.SECONDS); // the main looper has not run since
        assertEquals(0, ((ListView) documents.findViewById(R.id.documentsListView)).getAdapter().getCount());
    }

    @Test
    public void adapterReadsItsListAndRowsShowOnlyTheirOwnProgress() throws Exception {
        // Two file ids that are the same but carry different names give two rows.
        BaasDocument post = new BaasDocument("Posts").put("campusid", "c-north").put("classid", "cl-n1")
                .put("filetype", "document").put("files", JsonArray.of("f-reading-list", "f-reading-list"))
                .put("filenames", JsonArray.of("a.txt", "b.txt"));
        assertTrue(post.saveSync().isSuccess());
        assertTrue(BaasLink.createSync("post", post.getId(), "u-teacher").isSuccess());
        ListView list = (ListView) open().findViewById(R.id.documentsListView);
        DocumentItemAdapter adapter = (DocumentItemAdapter) list.getAdapter();
        // Passing row 0's view as convertView makes the adapter reuse it for row 1.
        View row = adapter.getView(1, adapter.getView(0, null, list), list); // row 0 recycled for row 1
        // Showing item 0's own progress bar leaves the recycled view, now bound to item 1, with
        // its bar still GONE.
        adapter.getItem(0).progressBar.setVisibility(View.VISIBLE);
        assertEquals(View.GONE, row.findViewById(R.id.UploadImageProgressBar).getVisibility());

        // setGridData swaps the list the adapter counts from; an empty list gives a count of 0.
        adapter.setGridData(new ArrayList<DocumentItem>());
        assertEquals(0, adapter.getCount());
    }
}
