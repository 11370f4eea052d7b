/*
 * Tests the photo gallery screen, which the drawer opens with campus and class extras. open logs
 * in, builds PhotosActivity and waits for fetchPhotosTask to finish before the GridView is read.
 * Each grid item holds a single file id, so a post with several images yields several items. Two
 * tests hold the lock on BaasStore.class while setting up the screen, so that the fetch cannot
 * complete before setup returns. This checks that results reach the grid only through the main
 * thread, and that destroy cancels a fetch still in progress.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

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
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhotosActivityTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    /** Opens the screen with the extras MainActivity's drawer passes, and waits until the posts are read. */
    private PhotosActivity open(String user, String password, String campus, String classId) throws Exception {
        Fixtures.login(user, password);
        // After setup, fetchPhotosTask exists, and open waits on it next.
        final PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class, intent(campus, classId)).setup().get();
        Fixtures.until(() -> photos.fetchPhotosTask.getStatus() == AsyncTask.Status.FINISHED);
        return photos;
    }

    private Intent intent(String campus, String classId) {
        // The campus and class ids are reused as their display names, which is enough for queries
        // that filter by id.
        return new Intent(RuntimeEnvironment.getApplication(), PhotosActivity.class)
                .putExtra("usercampusid", campus).putExtra("usercampusname", campus)
                .putExtra("userclassid", classId).putExtra("userclassname", classId);
    }

    @Test
    public void listsEveryImageAndTapOpensPhotoViewer() throws Exception {
        // A new image post with two files, linked to the teacher with the "post" label that makes
        // it count as a post.
        BaasDocument post = new BaasDocument("Posts").put("message", "Two photos").put("campusid", "c-north")
                .put("classid", "cl-n1").put("filetype", "image")
                .put("files", JsonArray.of("f-teacher-avatar", "f-sports-photo"));
        assertTrue(post.saveSync().isSuccess());
        assertTrue(BaasLink.createSync("post", post.getId(), "u-teacher").isSuccess());

        // "allcampuses" as both campus and class gives the admin every image post.
        PhotosActivity photos = open("admin", "admin123", "allcampuses", "allcampuses");
        final GridView grid = (GridView) photos.findViewById(R.id.gridView);
        // Three items: the two files of the new post plus the one image of the sports day post.
        assertEquals(3, grid.getAdapter().getCount());
        String[] files = {"f-teacher-avatar", "f-sports-photo", "f-sports-photo"};
        for (int i = 0; i < files.length; i++)
            assertEquals(Arrays.asList(files[i]), ((PhotoGridItem) grid.getAdapter().getItem(i)).getFileIDs());

        // The viewer intent carries the image bytes taken from the cell, so the first cell's image
        // must have loaded as a bitmap before the tap.
        Fixtures.until(() -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.grid_item_image)).getDrawable() instanceof BitmapDrawable);
        View cell = grid.getChildAt(0);
        // The item click passes position 0 and the adapter's id for that position, as a real tap
        // on the first cell would.
        grid.performItemClick(cell, 0, grid.getItemIdAtPosition(0));
        Intent viewer = shadowOf(photos).getNextStartedActivity();
        assertEquals(PhotoViewer.class.getName(), viewer.getComponent().getClassName());
        byte[] jpeg = viewer.getByteArrayExtra("byteArray");
        assertEquals(48, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth()); // f-teacher-avatar is 48 wide
    }

    @Test
    public void roleQueriesKeepToTheUsersCampus() throws Exception {
        PhotosActivity manager = open("manager", "manager123", "c-north", "c-north");
        // The manager's campus holds one image post, and it has a single file.
        assertEquals(1, ((GridView) manager.findViewById(R.id.gridView)).getAdapter().getCount());
        Fixtures.reset();
        PhotosActivity parent = open("parent", "parent123", "c-south", "cl-s1");
        // The parent's class in the other campus has no image posts, so the grid is empty but
        // still has an adapter.
        assertEquals(0, ((GridView) parent.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void linksWithOtherLabelsAreNoPosts() throws Exception {
        // Each entry is user, campus id and class id. The password is the user name followed by
        // "123".
        String[][] users = {{"manager", "c-north", "c-north"}, {"teacher", "c-north", "cl-n1"}};
        for (String[] u : users) {
            Fixtures.reset();
            // A "pinned" link from admin to p-sportsday must not add it a second time. The count
            // stays at the single sports photo.
            assertTrue(BaasLink.createSync("pinned", "p-sportsday", "u-admin").isSuccess());
            PhotosActivity photos = open(u[0], u[0] + "123", u[1], u[2]);
            // The user name is the assertion message, so a failure names the role.
            assertEquals(u[0], 1, ((GridView) photos.findViewById(R.id.gridView)).getAdapter().getCount());
        }
    }

    @Test
    public void photosJoinTheGridOnTheMainThread() throws Exception {
        Fixtures.login("admin", "admin123");
        PhotosActivity photos;
        synchronized (BaasStore.class) { // the fetch waits for the stand-in's store until setup is done
            photos = Robolectric.buildActivity(PhotosActivity.class, intent("allcampuses", "allcampuses")).setup().get();
        }
        photos.fetchPhotosTask.get(5, TimeUnit.SECONDS); // the main looper has not run since
        // The fetch has finished, but its results are applied on the main thread, which has not
        // run. The grid therefore shows nothing yet.
        assertEquals(0, ((GridView) photos.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void destroyWhileLoadingCancelsTheTaskAndClosesTheDialog() throws Exception {
        Fixtures.login("admin", "admin123");
        ActivityController<PhotosActivity> controller;
        synchronized (BaasStore.class) { // holds the stand-in's store: the photos are still loading
            // Destroy happens while the lock is still held, so the fetch is cancelled before it
            // can finish.
            controller = Robolectric.buildActivity(PhotosActivity.class, intent("allcampuses", "allcampuses")).setup().destroy();
        }
        final PhotosActivity photos = controller.get();
        assertTrue(photos.fetchPhotosTask.isCancelled());
        // Destroy also dismisses the progress dialog, so no window outlives the activity.
        assertFalse(photos.fetchPhotosProgressDialog.isShowing());
        // After the lock is released, the cancelled task still ends. Waiting for it keeps it from
        // running into the next test.
        Fixtures.until(() -> photos.fetchPhotosTask.getStatus() == AsyncTask.Status.FINISHED);
    }
}
