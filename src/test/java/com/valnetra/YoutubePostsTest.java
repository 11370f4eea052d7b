package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YoutubePostsTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    @Test
    public void listsTheFeedsYoutubePostsAndTapOpensTheVideo() throws Exception {
        MainActivity main = MainActivityTest.open("admin", "admin123");
        Intent intent = MainActivityTest.select(main, R.id.nav_BrainyAnimations);
        final YoutubePosts youtube = Robolectric.buildActivity(YoutubePosts.class, intent).setup().get();
        Fixtures.until(() -> youtube.fetchpoststask.getStatus() == AsyncTask.Status.FINISHED);
        final ListView list = (ListView) youtube.findViewById(R.id.gridView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("p-youtube", ((PostGridItem) list.getAdapter().getItem(0)).getPostID());

        Fixtures.until(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.imgPostImage).performClick();
        Intent video = shadowOf(youtube).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", video.getDataString());
    }
}
