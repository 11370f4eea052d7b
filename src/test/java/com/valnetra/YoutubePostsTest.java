/*
 * Tests YoutubePosts as opened by the admin from MainActivity's Brainy Animations menu entry.
 * open() logs in through MainActivityTest, builds the activity from the intent that the menu
 * selection yields and waits for its fetch task. The tests then either give the adapter hand-made
 * PostGridItems from post() or use the fetched list. They check that a tap on a thumbnail opens
 * the YouTube watch URL and that a reused row drops an old thumbnail.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class YoutubePostsTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    private YoutubePosts open() throws Exception {
        MainActivity main = MainActivityTest.open("admin", "admin123");
        Intent intent = MainActivityTest.select(main, R.id.nav_BrainyAnimations);
        final YoutubePosts youtube = Robolectric.buildActivity(YoutubePosts.class, intent).setup().get();
        Fixtures.until(() -> youtube.fetchpoststask.getStatus() == AsyncTask.Status.FINISHED);
        return youtube;
    }

    private static PostGridItem post(String message) {
        PostGridItem item = new PostGridItem();
        item.setFirstName("Alice , Superadmin");
        item.setPostMessage(message);
        return item;
    }

    @Test
    public void newListIsShownLinkParametersLeftOutAndRecycledThumbnailCleared() throws Exception {
        YoutubePosts youtube = open();
        YoutubePostGridViewAdapter adapter = youtube.mGridAdapter;
        adapter.setGridData(new ArrayList<>(Arrays.asList(post("https://youtu.be/dQw4w9WgXcQ?t=42"), post(null))));
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, youtube.mListView);
        row.findViewById(R.id.imgPostImage).performClick();
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(youtube).getNextStartedActivity().getDataString());

        ImageView thumbnail = (ImageView) row.findViewById(R.id.imgPostImage);
        // A drawable is set by hand so the reuse below has something to clear.
        thumbnail.setImageResource(R.drawable.ic_user_72x72);
        assertSame(row, adapter.getView(1, row, youtube.mListView));
        // Reusing the row for the post with a null message must leave its thumbnail empty rather
        // than showing the earlier picture.
        assertNull(thumbnail.getDrawable());
    }

    @Test
    public void listsTheFeedsYoutubePostsAndTapOpensTheVideo() throws Exception {
        final YoutubePosts youtube = open();
        final ListView list = (ListView) youtube.findViewById(R.id.gridView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("p-youtube", ((PostGridItem) list.getAdapter().getItem(0)).getPostID());

        // Clicking needs a laid-out row, so the test waits until the list has children.
        Fixtures.until(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.imgPostImage).performClick();
        Intent video = shadowOf(youtube).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", video.getDataString());
    }
}
