package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.baasbox.android.BaasUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    private ChangePassword change;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Fixtures.login("manager", "manager123");
        change = Robolectric.setupActivity(ChangePassword.class);
    }

    /** Fills the three fields, clicks Update and returns the toast it shows at once. */
    private String update(String current, String next, String confirm) {
        ((TextView) change.findViewById(R.id.txtCurrentpassword)).setText(current);
        ((TextView) change.findViewById(R.id.txtNewPassword)).setText(next);
        ((TextView) change.findViewById(R.id.txtConfirmNewPassword)).setText(confirm);
        change.btnUpdatePassword_Click(null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void successLogsOutAndOpensLogin() throws Exception {
        assertNull(update("manager123", "s3cret", "s3cret"));
        Fixtures.until(() -> shadowOf(change).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        assertEquals("New password updated", ShadowToast.getTextOfLatestToast());
        assertNull(BaasUser.current());
        assertTrue(BaasUser.withUserName("manager").setPassword("s3cret").loginSync().isSuccess());
    }

    @Test
    public void fiveValidationToasts() throws Exception {
        assertEquals("Please enter current password", update("", "s3cret", "s3cret"));
        assertEquals("Current password is wrong", update("wrong", "s3cret", "s3cret"));
        assertEquals("Please enter new password", update("manager123", "", "s3cret"));
        assertEquals("Please confirm new password", update("manager123", "s3cret", ""));
        assertEquals("Confirm password doesn't match", update("manager123", "s3cret", "other"));
        assertTrue(BaasUser.withUserName("manager").setPassword("manager123").loginSync().isSuccess());
    }
}
