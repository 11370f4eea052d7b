package com.valnetra;

import static org.junit.Assert.assertEquals;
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
import com.baasbox.android.json.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotosActivityTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    /** Opens the screen with the extras MainActivity's drawer passes, and waits until the posts are read. */
    private PhotosActivity open(String user, String password, String campus, String classId) throws Exception {
        Fixtures.login(user, password);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotosActivity.class)
                .putExtra("usercampusid", campus).putExtra("usercampusname", campus)
                .putExtra("userclassid", classId).putExtra("userclassname", classId);
        final PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
        Fixtures.until(() -> photos.fetchPhotosTask.getStatus() == AsyncTask.Status.FINISHED);
        return photos;
    }

    @Test
    public void listsEveryImageAndTapOpensPhotoViewer() throws Exception {
        BaasDocument post = new BaasDocument("Posts").put("message", "Two photos").put("campusid", "c-north")
                .put("classid", "cl-n1").put("filetype", "image")
                .put("files", JsonArray.of("f-teacher-avatar", "f-sports-photo"));
        assertTrue(post.saveSync().isSuccess());
        assertTrue(BaasLink.createSync("post", post.getId(), "u-teacher").isSuccess());

        PhotosActivity photos = open("admin", "admin123", "allcampuses", "allcampuses");
        final GridView grid = (GridView) photos.findViewById(R.id.gridView);
        assertEquals(3, grid.getAdapter().getCount());
        String[] files = {"f-teacher-avatar", "f-sports-photo", "f-sports-photo"};
        for (int i = 0; i < files.length; i++)
            assertEquals(Arrays.asList(files[i]), ((PhotoGridItem) grid.getAdapter().getItem(i)).getFileIDs());

        Fixtures.until(() -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.grid_item_image)).getDrawable() instanceof BitmapDrawable);
        View cell = grid.getChildAt(0);
        grid.performItemClick(cell, 0, grid.getItemIdAtPosition(0));
        Intent viewer = shadowOf(photos).getNextStartedActivity();
        assertEquals(PhotoViewer.class.getName(), viewer.getComponent().getClassName());
        byte[] jpeg = viewer.getByteArrayExtra("byteArray");
        assertEquals(48, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth()); // f-teacher-avatar is 48 wide
    }

    @Test
    public void roleQueriesKeepToTheUsersCampus() throws Exception {
        PhotosActivity manager = open("manager", "manager123", "c-north", "c-north");
        assertEquals(1, ((GridView) manager.findViewById(R.id.gridView)).getAdapter().getCount());
        Fixtures.reset();
        PhotosActivity parent = open("parent", "parent123", "c-south", "cl-s1");
        assertEquals(0, ((GridView) parent.findViewById(R.id.gridView)).getAdapter().getCount());
    }
}
