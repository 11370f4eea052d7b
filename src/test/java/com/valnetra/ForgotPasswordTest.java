/*
 * Tests ForgotPassword. A known email shows the progress bar, lands in the store's reset mail list
 * and shows the reset message, and Done opens LoginActivity. An empty email and an unknown email
 * each show a toast and send nothing.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.baasbox.android.BaasStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    private ForgotPassword forgot;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        forgot = Robolectric.setupActivity(ForgotPassword.class);
    }

    /**
     * Calls the click handler directly with a null view, since no button is involved.
     */
    private void submit(String email) {
        ((TextView) forgot.findViewById(R.id.txtEmail)).setText(email);
        forgot.SubmitClick(null);
    }

    @Test
    public void knownUserGetsResetRequestAndDoneOpensLogin() throws Exception {
        submit("parent@school.example");
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.progressBar).getVisibility());
        // The progress bar turns GONE when the request ends, which is what until waits for.
        Fixtures.until(() -> forgot.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("[parent@school.example]", BaasStore.resetMails.toString());
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.LayoutPasswordResetMessage).getVisibility());
        forgot.doneclick(forgot.findViewById(R.id.DoneButton));
        assertEquals(LoginActivity.class.getName(), shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyEmailAndUnknownUserToast() throws Exception {
        submit("");
        assertEquals("Please Enter ReceiverEmail", ShadowToast.getTextOfLatestToast());
        submit("nobody@school.example");
        // Two toasts in all: the empty-email one shown at once, then the unknown-email one after
        // the request.
        Fixtures.until(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid ReceiverEmail"));
        assertTrue(BaasStore.resetMails.isEmpty());
        // The Done button stays invisible when no reset was sent.
        assertEquals(View.INVISIBLE, forgot.findViewById(R.id.DoneButton).getVisibility());
    }
}
