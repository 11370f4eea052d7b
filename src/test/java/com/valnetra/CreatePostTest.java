package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasStore;
import com.baasbox.android.json.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreatePostTest {

    /** The media store as the pickers' answers reach it: content://media/<path> is the file at <path>. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** Opens the new-post screen from the user's feed, as its New post panel does. */
    private createpost open(String name, String password) throws Exception {
        main = MainActivityTest.open(name, password);
        return reopen();
    }

    private createpost reopen() {
        main.OpenNewpost(null);
        return Robolectric.buildActivity(createpost.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Answers the picker the screen has just opened. */
    private static void answer(createpost post, Intent data) {
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    private static Bitmap bitmap() {
        return Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    }

    private static File photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void addImage(createpost post, File file) {
        post.browseImage(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        answer(post, new Intent().setData(Uri.parse("content://media" + file.getPath())));
    }

    private static void addVideo(createpost post, File file) {
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 5000000, bitmap());
        post.browseVideo(null);
        answer(post, new Intent().setData(Uri.parse("content://media" + file.getPath())));
    }

    /** The toasts of the Image, Video and Document buttons. */
    private static List<String> refusals(createpost post) {
        List<String> toasts = new ArrayList<>();
        post.browseImage(null);
        toasts.add(ShadowToast.getTextOfLatestToast());
        post.browseVideo(null);
        toasts.add(ShadowToast.getTextOfLatestToast());
        post.browseDocuments(null);
        toasts.add(ShadowToast.getTextOfLatestToast());
        return toasts;
    }

    /** Waits for the campus or class list dialog. */
    private static ListView choices() throws Exception {
        Fixtures.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.CampusListView) != null);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.CampusListView);
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(list.getItemAtPosition(i).toString());
        return names;
    }

    private static void pick(String name) throws Exception {
        ListView list = choices();
        list.performItemClick(null, rows(list).indexOf(name), 0);
    }

    private static BaasDocument newPost() {
        List<BaasDocument> posts = BaasDocument.fetchAllSync("Posts").value();
        assertEquals(8, posts.size());
        return posts.get(7);
    }

    private static List<String> pushTopics() {
        List<String> topics = new ArrayList<>();
        for (JsonObject call : BaasStore.restCalls)
            if ("plugin/Notification.yes".equals(call.getString("endpoint"))) topics.add(call.getObject("body").getString("topic"));
        return topics;
    }

    @Test
    public void superadminPostsImageToChosenClass() throws Exception {
        final createpost post = open("admin", "admin123");
        EditText message = (EditText) post.findViewById(R.id.txtPostMessage);
        TextView count = (TextView) post.findViewById(R.id.TextView_CharCount);
        assertEquals("4000", count.getText().toString());
        message.setText(new String(new char[4100]).replace('\0', 'a'));
        assertEquals(4000, message.length());
        assertEquals("0", count.getText().toString());
        message.setText("Sports day photos");
        assertEquals("3983", count.getText().toString());

        post.ChooseCampus(null);
        pick("North Campus");
        post.ChooseClass(null);
        pick("Grade 1A");
        addImage(post, photo());
        post.CreatePost(null);
        Fixtures.until(post::isFinishing);

        BaasDocument saved = newPost();
        assertEquals("Sports day photos/c-north/cl-n1/North Campus, Grade 1A/image", saved.getString("message") + "/" + saved.getString("campusid")
                + "/" + saved.getString("classid") + "/" + saved.getString("destination") + "/" + saved.getString("filetype"));
        assertTrue(BaasFile.fetchSync(saved.getArray("files").getString(0)).isSuccess());
        List<BaasLink> links = BaasLink.fetchAllSync(BaasQuery.builder().where("label = 'post' and out.id = ?").whereParams(saved.getId()).criteria()).value();
        assertEquals("u-admin", links.get(0).out().getId());
        assertEquals(Arrays.asList("/topics/cl-n1", "/topics/c-north_manager", "/topics/admintopic"), pushTopics());
    }

    @Test
    public void campusAndClassChoiceFollowsRole() throws Exception {
        createpost post = open("manager", "manager123");
        assertEquals(View.GONE, post.findViewById(R.id.btn_ChooseCampus).getVisibility());
        assertEquals(View.VISIBLE, post.findViewById(R.id.btn_ChooseClass).getVisibility());
        assertEquals("North Campus", ((TextView) post.findViewById(R.id.txtCampusNameToPost)).getText().toString());
        post.ChooseClass(null);
        assertEquals(Arrays.asList("Grade 1A", "Grade 2A"), rows(choices()));

        post = open("teacher", "teacher123");
        assertEquals(View.GONE, post.findViewById(R.id.btn_ChooseCampus).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.btn_ChooseClass).getVisibility());
        assertEquals("Grade 1A", ((TextView) post.findViewById(R.id.txtClassNameToPost)).getText().toString());

        post = open("admin", "admin123");
        post.ChooseClass(null);
        assertEquals("No Campus Selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesEmptyPostMixedMediaAndExtraFiles() throws Exception {
        createpost post = open("teacher", "teacher123");
        ((EditText) post.findViewById(R.id.txtPostMessage)).setText("   ");
        post.CreatePost(null);
        assertEquals("Please write something or add media to post.", ShadowToast.getTextOfLatestToast());
        assertEquals(7, BaasDocument.fetchAllSync("Posts").value().size());

        File image = photo();
        for (int i = 0; i < 5; i++) addImage(post, image);
        assertEquals(Arrays.asList("Can't add more than 5 images", "Can't combine videos and images", "Can't combine documents and images"), refusals(post));

        post = reopen();
        File big = new File(image.getParent(), "big.mp4");
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            out.setLength(15 << 20);
        }
        addVideo(post, big);
        assertEquals("File size can't be more than 15 MB", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((GridView) post.findViewById(R.id.gridViewPhotos)).getCount());
        addVideo(post, image);
        assertEquals(Arrays.asList("Can't combine images and videos", "Can't add more than 1 video", "Can't combine documents and videos"), refusals(post));

        post = reopen();
        for (int i = 0; i < 5; i++) {
            post.browseDocuments(null);
            answer(post, new Intent().putExtra("filename", "plan.pdf").putExtra("filepath", image.getPath()));
        }
        assertEquals(Arrays.asList("Can't combine images and documents", "Can't combine videos and documents", "Can't add more than 5 documents"), refusals(post));
    }

    @Test
    public void everyDocumentIsUploadedThoughOnlyOneRowIsDrawn() throws Exception {
        createpost post = open("manager", "manager123");
        ((EditText) post.findViewById(R.id.txtPostMessage)).setText(new String(new char[30]).replace("\0", "Sports day\n"));
        for (int i = 0; i < 2; i++) {
            post.browseDocuments(null);
            answer(post, new Intent().putExtra("filename", "plan" + i + ".pdf").putExtra("filepath", photo().getPath()));
        }
        post.CreatePost(null);
        Fixtures.until(post::isFinishing);
        assertEquals(2, newPost().getArray("files").size());
    }

    @Test
    public void fileBrowserReturnsPickedDocumentForPost() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "School");
        folder.mkdirs();
        new File(folder, "menu.pdf").createNewFile();
        createpost post = open("teacher", "teacher123");
        post.browseDocuments(null);
        Intent asked = shadowOf(post).getNextStartedActivityForResult().intent;
        systemfilebrowser browser = Robolectric.buildActivity(systemfilebrowser.class, asked).setup().get();
        ListView files = (ListView) browser.findViewById(R.id.FilesListView);
        files.performItemClick(null, rows(files).indexOf("School/"), 0);
        assertEquals(folder.getPath(), ((TextView) browser.findViewById(R.id.txtCurrentPath)).getText().toString());
        assertEquals(Arrays.asList("menu.pdf"), rows(files));
        browser.onBackPressed();
        assertTrue(rows(files).contains("School/"));
        files.performItemClick(null, rows(files).indexOf("School/"), 0);
        files.performItemClick(null, 0, 0);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        shadowOf(post).receiveResult(asked, Activity.RESULT_OK, shadowOf(browser).getResultIntent());

        GridView documents = (GridView) post.findViewById(R.id.gridViewDocuments);
        assertEquals("menu.pdf", ((DocumentItem) documents.getItemAtPosition(0)).getFileName());
        post.CreatePost(null);
        Fixtures.until(post::isFinishing);
        BaasDocument saved = newPost();
        assertEquals("document", saved.getString("filetype"));
        assertEquals("menu.pdf", saved.getArray("filenames").getString(0));
    }

    @Test
    public void cameraThumbnailIsPostedAndVideoWithoutFrameIsNotAdded() throws Exception {
        createpost post = open("teacher", "teacher123");
        post.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", bitmap()));
        post.CreatePost(null);
        Fixtures.until(post::isFinishing);
        assertEquals(1, newPost().getArray("files").size());

        post = reopen();
        post.browseVideo(null);
        answer(post, new Intent().setData(Uri.parse("content://media" + photo().getParent() + "/clip.mp4")));
        assertEquals(0, ((GridView) post.findViewById(R.id.gridViewPhotos)).getCount());
    }

    @Test
    public void failedUploadKeepsPostAndRetrySendsEachFileOnce() throws Exception {
        createpost post = open("teacher", "teacher123");
        File late = new File(photo().getParent(), "late.pdf");
        late.delete();
        for (File file : Arrays.asList(photo(), late)) {
            post.browseDocuments(null);
            answer(post, new Intent().putExtra("filename", file.getName()).putExtra("filepath", file.getPath()));
        }
        post.CreatePost(null);
        Fixtures.until(() -> "Failed to upload document".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, BaasDocument.fetchAllSync("Posts").value().size());
        late.createNewFile();
        post.CreatePost(null);
        Fixtures.until(post::isFinishing);
        assertEquals(2, newPost().getArray("files").size());
    }

    @Test
    public void mediaGridShowsItsNewListAndRecycledRowLeavesEarlierItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CreatePostMediaGridViewAdapter adapter = new CreatePostMediaGridViewAdapter(activity, R.layout.postmedia_griditem_layout, new ArrayList<CreatePostMediaGridItem>());
        ArrayList<CreatePostMediaGridItem> items = new ArrayList<>(Arrays.asList(new CreatePostMediaGridItem(), new CreatePostMediaGridItem()));
        adapter.setGridData(items);
        assertEquals(2, adapter.getCount());
        GridView grid = new GridView(activity);
        View row = adapter.getView(0, null, grid);
        adapter.getView(1, row, grid);
        assertNull(items.get(0).progressBar);
        assertSame(row.findViewById(R.id.UploadImageProgressBar), items.get(1).progressBar);
    }
}
