/*
 * Robolectric test that opens PostLayout, clicks its link text and the button that is the second
 * child of its root layout, and checks the toast each click shows; it then checks that
 * details_view inflates a content view.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostLayoutTest {

    @Test
    public void screensOpenAndPostLayoutToastsItsLinkAndOpenUrl() {
        PostLayout post = Robolectric.setupActivity(PostLayout.class);
        // The link's own click listener raises a toast, so the latest toast right after this click
        // is that listener's text.
        post.findViewById(R.id.txtURLLink).performClick();
        assertEquals("Listner Touch Event", ShadowToast.getTextOfLatestToast());
        // The "Open URL" button calls openURL through android:onClick.
        ViewGroup content = (ViewGroup) ((ViewGroup) post.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) content.getChildAt(1)).performClick();
        assertEquals("onClick Touch Event", ShadowToast.getTextOfLatestToast());

        details_view details = Robolectric.setupActivity(details_view.class);
        // Only checks that setup inflated some root view; nothing inside it is inspected.
        assertNotNull(((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0));
    }
}
