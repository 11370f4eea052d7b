/*
 * Robolectric tests for three viewer screens that get all their data from Intent extras.
 * TextReader shows the "message" extra, and PhotoViewer decodes the "byteArray" JPEG and shows the
 * optional "title". postitems_viewer turns the slash-separated "ImageIdstring" into list rows.
 * Each test builds the activity with its intent and reads the views back by id. The
 * postitems_viewer test logs in first, because its image URLs carry the session token of
 * appUser.user. It then fires a row's image and share views and checks the intents they start.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PostViewersTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from the reset fixture data; the postitems test logs in on its own.
        Fixtures.reset();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void textReaderShowsWholeMessage() {
        // new char[200] holds 200 NUL characters, so the replace repeats the 35-character sentence
        // 200 times, giving 7000 characters. The reader must show all of them without cutting.
        String message = new String(new char[200]).replace("\0", "A long post about the school trip. ");
        TextReader reader = Robolectric.buildActivity(TextReader.class, new Intent().putExtra("message", message)).setup().get();
        assertEquals(message, text(reader, R.id.txtReaderMessage));
    }

    @Test
    public void photoViewerShowsPassedImageWithItsTitle() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 40x30 bitmap compressed as JPEG at quality 50 gives real JPEG bytes for the
        // viewer to decode.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
        Intent intent = new Intent().putExtra("byteArray", jpeg.toByteArray()).putExtra("title", "Sports day");
        PhotoViewer viewer = Robolectric.buildActivity(PhotoViewer.class, intent).setup().get();
        assertNotNull(((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imgPhotoViewer)).getDrawable()).getBitmap());
        assertEquals("Sports day", text(viewer, R.id.txtPhotoTitle));

        // Reusing the same intent without the title extra exercises the other branch, where the
        // title view is set to GONE.
        intent.removeExtra("title");
        viewer = Robolectric.buildActivity(PhotoViewer.class, intent).setup().get();
        assertEquals(View.GONE, viewer.findViewById(R.id.txtPhotoTitle).getVisibility());
    }

    @Test
    public void postItemsViewerListsEveryImageToOpenAndShare() throws Exception {
        Fixtures.login("admin", "admin123");
        // The ImageIdstring holds two file ids separated by '/', so the list is expected to have
        // two rows.
        Intent intent = new Intent().putExtra("name", "Martin , Campusmanager").putExtra("datetime", "Mar 2, 2024 8:00:00 AM")
                .putExtra("destination", "To : North Campus").putExtra("message", "Sports day")
                .putExtra("ImageIdstring", "f-sports-photo/f-teacher-avatar");
        postitems_viewer viewer = Robolectric.buildActivity(postitems_viewer.class, intent).setup().get();
        assertEquals("Martin , Campusmanager", text(viewer, R.id.txtUsername_PostItems));
        assertEquals("To : North Campus", text(viewer, R.id.txtDestination_PostItems));
        ListView list = (ListView) viewer.findViewById(R.id.PostItemsListView);
        assertEquals(2, list.getCount());
        // Row 1 is built from the second id: its URL is MyApp.FileURL, then the id, then '?', and
        // it ends with the X-BB-SESSION parameter set to the logged-in user's token.
        assertTrue(((PostItem) list.getItemAtPosition(1)).getImageURL().startsWith(MyApp.FileURL + "f-teacher-avatar?"));
        assertTrue(((PostItem) list.getItemAtPosition(1)).getImageURL().endsWith("&X-BB-SESSION=" + appUser.user.getToken()));

        // Passing a null convertView inflates a fresh row, and the clicks below fire that row's
        // listeners.
        View row = list.getAdapter().getView(1, null, list);
        ImageView image = (ImageView) row.findViewById(R.id.imgPostImage_PostItem);
        // The image as Picasso shows it once fetched (the file server on port 9000 may be another test run's).
        image.setImageBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // The image click is expected to start PhotoViewer with the post message as title and the
        // shown bitmap re-encoded as byteArray. The bitmap set above makes that array non-empty.
        image.performClick();
        Intent photo = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PhotoViewer.class.getName() + " Sports day", photo.getComponent().getClassName() + " " + photo.getStringExtra("title"));
        assertTrue(photo.getByteArrayExtra("byteArray").length > 0);

        row.findViewById(R.id.LayoutShare_PostItem).performClick();
        // The share click starts a chooser, so the ACTION_SEND intent itself is read from the
        // chooser's EXTRA_INTENT.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/*", send.getAction() + " " + send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Sports day\n\nShared from"));
    }
}
