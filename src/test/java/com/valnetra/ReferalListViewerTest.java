/*
 * Robolectric tests for ReferalListViewer, which loads the logged-in user's Referrals documents in
 * its fetchReferralsTask AsyncTask and shows them through a ReferralitemAdapter. Tests seed
 * documents with saveSync and open the screen. They wait with Fixtures.until for the task to reach
 * FINISHED, then inflate rows straight from the adapter to read their text.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baasbox.android.BaasDocument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReferalListViewerTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    /**
     * Saves a complete referral owned by userId, with code "c-" plus the name and the status as
     * given.
     */
    private static void refer(String userId, String name, String status) {
        new BaasDocument("Referrals").put("referralcode", "c-" + name).put("parent", name).put("email", name + "@family.example")
                .put("phone", "0100000011").put("userid", userId).put("status", status).saveSync();
    }

    @Test
    public void listsTheUsersReferralsNewestFirstWithStatus() throws Exception {
        Fixtures.login("parent", "parent123");
        refer("u-parent", "Nina", "approved");
        refer("u-teacher", "Tom", "open");
        final ReferalListViewer list = Robolectric.setupActivity(ReferalListViewer.class);
        // The list is filled only after the background fetch, so reading it before FINISHED would
        // race with the task.
        Fixtures.until(() -> list.fetchReferralsTask.getStatus() == AsyncTask.Status.FINISHED);

        ListView view = (ListView) list.findViewById(R.id.referralListListView);
        ListAdapter adapter = view.getAdapter();
        assertEquals(2, adapter.getCount());
        // Tom's document belongs to u-teacher and is left out. Rita's row is not saved by this
        // test, so it comes from the reset data. Nina, saved last, is listed first. Stored status
        // values show as labels such as Approved and Pending.
        String[] expected = {"Name   : Nina|ReceiverEmail : Nina@family.example|Approved|Referral Code   : c-Nina",
                "Name   : Rita Referred|ReceiverEmail : rita@family.example|Pending|Referral Code   : Xk3bQ9mR"};
        for (int i = 0; i < 2; i++) {
            View row = adapter.getView(i, null, view);
            assertEquals(expected[i], text(row, R.id.txtRefName) + "|" + text(row, R.id.txtRefEmail) + "|" + text(row, R.id.txtRefStatusText) + "|" + text(row, R.id.txtRefCode));
        }
    }

    @Test
    public void newListIsCountedAndAFailedReadToasts() throws Exception {
        Fixtures.login("parent", "parent123");
        // This document lacks referralcode, email, phone and status; reading it is expected to end
        // in a toast rather than a crash.
        new BaasDocument("Referrals").put("parent", "Nina").put("userid", "u-parent").saveSync();
        final ReferalListViewer list = Robolectric.setupActivity(ReferalListViewer.class);
        Fixtures.until(() -> list.fetchReferralsTask.getStatus() == AsyncTask.Status.FINISHED);
        assertNotNull(ShadowToast.getLatestToast());

        ReferralitemAdapter adapter = (ReferralitemAdapter) ((ListView) list.findViewById(R.id.referralListListView)).getAdapter();
        ArrayList<ReferralItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) items.add(new ReferralItem());
        // Three blank ReferralItem objects handed to setGridData must leave the adapter with
        // exactly three rows.
        adapter.setGridData(items);
        assertEquals(3, adapter.getCount());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
