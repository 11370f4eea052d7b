/*
 * Robolectric tests for the Referral form. It checks name, phone and email, saves a Referrals
 * document with a Hashids code, and calls a server plugin to mail the referred parent. It then
 * lets the user share or copy the saved code. setUp resets data, logs in as parent and opens the
 * screen. submit fills the fields, calls the Submit handler and waits for a toast, since saving
 * happens off the UI thread. Share and copy work only after a successful submit, and stop once a
 * different email is typed.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasStore;
import com.baasbox.android.json.JsonObject;

import org.hashids.Hashids;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    private Referral referral;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Fixtures.login("parent", "parent123");
        referral = Robolectric.setupActivity(Referral.class);
    }

    private TextView field(int id) {
        return (TextView) referral.findViewById(id);
    }

    /** Fills the form, clicks Submit and returns the first toast (the task's, when it runs). */
    private String submit(String name, String phone, String email) throws Exception {
        // Clearing old toasts makes the wait below stop on this submit's toast, not one left from
        // an earlier call.
        ShadowToast.reset();
        field(R.id.txtReferalName).setText(name);
        field(R.id.txtReferalPhone).setText(phone);
        field(R.id.txtReferalEmail).setText(email);
        referral.btnSubmitReferal_Click(null);
        Fixtures.until(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private List<BaasDocument> referrals() {
        return BaasDocument.fetchAllSync("Referrals").value();
    }

    @Test
    public void submitSavesReferralRequestsMailThenSharesAndCopiesCode() throws Exception {
        // The expected code is Hashids salted with the referred email, minimum length 6, encoding
        // 50, so it changes with the email.
        String code = new Hashids("nina@family.example", 6).encode(50L);
        assertEquals("Referral Successful\nAn ReceiverEmail has been sent to the parent.", submit("Nina", "0100000010", "nina@family.example"));
        // A successful submit clears all four fields, the code field included.
        for (int id : new int[] {R.id.txtReferalName, R.id.txtReferalPhone, R.id.txtReferalEmail, R.id.txtReferalCode})
            assertEquals("", field(id).getText().toString());
        // Index 1, because one Referrals document exists before any submit, as the count of 1 in
        // the second test shows.
        BaasDocument saved = referrals().get(1);
        assertEquals("nina@family.example " + code + " Nina 0100000010 u-parent open", saved.getString("email") + " " + saved.getString("referralcode")
                + " " + saved.getString("parent") + " " + saved.getString("phone") + " " + saved.getString("userid") + " " + saved.getString("status"));
        // BaasStore.restCalls records REST calls in order; the last one must be the email plugin
        // call carrying receiver, parent name, referrer name and code.
        JsonObject mail = BaasStore.restCalls.get(BaasStore.restCalls.size() - 1);
        assertEquals("plugin/referral.email", mail.getString("endpoint"));
        assertEquals("nina@family.example Nina paul " + code, mail.getObject("body").getString("emailto") + " " + mail.getObject("body").getString("parentName")
                + " " + mail.getObject("body").getString("referrerName") + " " + mail.getObject("body").getString("referralCode"));

        // the saved referral is shared and copied, not what is typed since, until a new email is typed
        field(R.id.txtReferalName).setText("Rita");
        // The name was edited after the submit, yet the shared text still greets Nina and carries
        // the saved code.
        referral.shareViaMsg_Click(null);
        Intent share = shadowOf(referral).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Mr/Mrs.Nina,") && share.getStringExtra(Intent.EXTRA_TEXT).contains("Your Referral Code is : " + code + "."));
        referral.copyCode_Click(null);
        assertEquals(code, ((ClipboardManager) referral.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // A new email in the field turns copy and share back into refusals until that email is
        // submitted.
        field(R.id.txtReferalEmail).setText("rita@family.example");
        referral.copyCode_Click(null);
        assertEquals("Submit Referral details to copy code", ShadowToast.getTextOfLatestToast());
        referral.shareViaMsg_Click(null);
        assertEquals("Submit Referral details before sharing", ShadowToast.getTextOfLatestToast());
        // View Referrals opens the list screen whatever the form state is.
        referral.btnViewReferrals_Click(null);
        assertEquals(ReferalListViewer.class.getName(), shadowOf(referral).getNextStartedActivity().getComponent().getClassName());

        // a later submit that is refused is neither copied nor shared
        assertEquals("This ReceiverEmail ID is referred already!", submit("Rita", "0100000011", "rita@family.example"));
        // The refused Rita submit does not bring back Nina's code; copy is still refused.
        referral.copyCode_Click(null);
        assertEquals("Submit Referral details to copy code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void namePhoneEmailRequiredAndEmailReferredBeforeRefused() throws Exception {
        // Each empty field gets its own toast, checked in the order name, phone, email.
        assertEquals("Please enter Referral name", submit("", "0100000010", "nina@family.example"));
        assertEquals("Please enter Referral phone no", submit("Nina", "", "nina@family.example"));
        assertEquals("Please enter Referral email id", submit("Nina", "0100000010", ""));
        assertEquals("This ReceiverEmail ID is referred already!", submit("Rita", "0100000010", "rita@family.example"));
        // No refused submit saved a document; only the one that existed before remains.
        assertEquals(1, referrals().size());
        referral.shareViaMsg_Click(null);
        assertEquals("Submit Referral details before sharing", ShadowToast.getTextOfLatestToast());
        referral.copyCode_Click(null);
        assertEquals("Submit Referral details to copy code", ShadowToast.getTextOfLatestToast());
        // A refused copy leaves the clipboard empty.
        assertFalse(((ClipboardManager) referral.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }
}
