/*
 * Tests the polls list that parents open from the drawer. Each test logs in as the parent, and
 * open builds Poll_Listviewer, waits for fetchPollsTask and keeps its ListView. row inflates a
 * fresh row view from the adapter for each position, and text reads a TextView inside it. The
 * tests check the author line built from first name and role, the link opened in a browser, and
 * the toasts for an unknown author and for a link that is not a URL.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Poll_ListviewerTest {

    private Poll_Listviewer polls;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Fixtures.login("parent", "parent123");
    }

    private void open() throws Exception {
        polls = Robolectric.setupActivity(Poll_Listviewer.class);
        // Polls the task's status. The list is looked up only afterwards, once its adapter is set.
        Fixtures.until(() -> polls.fetchPollsTask.getStatus() == AsyncTask.Status.FINISHED);
        list = (ListView) polls.findViewById(R.id.pollListListView);
    }

    private View row(int i) {
        // A null convertView makes the adapter inflate a new row. Each call therefore returns a
        // separate view, not the list's child.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPollsNewestFirstAndOpensTheLink() throws Exception {
        open();
        assertEquals(2, list.getAdapter().getCount());
        // The author line is first name and role joined with ", ". The title carries a "Title   :
        // " prefix, and the link is shown as stored.
        assertEquals("Martin, Campusmanager|Title   : Where should Grade 2A go on the class trip?|https://forms.example/class-trip",
                text(row(0), R.id.txtFirstname) + "|" + text(row(0), R.id.txtPollTitle) + "|" + text(row(0), R.id.txtPollLink));
        // The older poll comes second.
        assertEquals("Alice, Superadmin", text(row(1), R.id.txtFirstname));

        row(0).findViewById(R.id.LayoutOpenPoll).performClick();
        Intent browser = shadowOf(polls).getNextStartedActivity();
        // Tapping the row's open area starts ACTION_VIEW with the poll's link as its data.
        assertEquals(Intent.ACTION_VIEW + " https://forms.example/class-trip", browser.getAction() + " " + browser.getDataString());
    }

    @Test
    public void authorWithoutFirstNameIsListedAndUnknownAuthorToasts() throws Exception {
        BaasUser manager = BaasUser.fetchSync("manager").value();
        // Blanks the manager's first name in the registered scope and saves it to the server.
        manager.getScope(BaasUser.Scope.REGISTERED).put("firstname", "");
        manager.saveSync();
        open();
        assertEquals(2, list.getAdapter().getCount());
        // A blank first name still lists the poll, with the line starting at ", ", and shows no
        // toast.
        assertEquals(", Campusmanager", text(row(0), R.id.txtFirstname));
        assertNull(ShadowToast.getLatestToast());

        BaasUser.current().logoutSync();
        // Saved after logout, so this poll has no logged-in author. Opening the list with it shows
        // a toast.
        new BaasDocument("Polls").put("title", "Sports day").put("link", "https://forms.example/sports").saveSync();
        open();
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void invalidLinkToastsInsteadOfOpening() throws Exception {
        // A link that is not a URL is still listed as plain text.
        new BaasDocument("Polls").put("title", "Lunch menu").put("link", "lunch menu poll").saveSync();
        open();
        assertEquals("Paul, Parent|lunch menu poll", text(row(0), R.id.txtFirstname) + "|" + text(row(0), R.id.txtPollLink));
        row(0).findViewById(R.id.LayoutOpenPoll).performClick();
        // The tap toasts instead of starting a browser.
        assertEquals("Not a Valid URL !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(polls).getNextStartedActivity());
    }
}
