/*
 * Tests LoginActivity. logIn types a name and password, clicks Login and waits for either a
 * started activity or a toast, returning the started intent or null. The tests check that the
 * forgot-password link opens ForgotPassword. A good login must open MainActivity, store a user row
 * with the trimmed name and password, role and email, and call the change.role plugin first. Empty
 * fields must get error text, and a wrong password or unknown user must only show a toast and
 * store nothing.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.baasbox.android.BaasStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        login = Robolectric.setupActivity(LoginActivity.class);
    }

    private TextView field(int id) {
        return (TextView) login.findViewById(id);
    }

    /** Types the credentials, clicks Login and waits for the task's screen or toast. */
    private Intent logIn(String name, String password) throws Exception {
        field(R.id.email).setText(name);
        field(R.id.password).setText(password);
        login.UserLoginClick(null);
        // Either outcome ends the wait; getNextStartedActivity returns null when only a toast
        // came.
        Fixtures.until(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void rightCredentialsStoreUserCallPluginAndOpenMain() throws Exception {
        login.ForgotPasswordClick(null);
        assertEquals(ForgotPassword.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        assertEquals(MainActivity.class.getName(), logIn("teacher", "teacher123").getComponent().getClassName());
        appUser row = AppDBHelper.getInstance(RuntimeEnvironment.getApplication()).getAppUserDao().queryForAll().get(0);
        assertEquals("teacher", row.username);
        assertEquals("teacher", row.rolename);
        assertEquals("teacher@school.example", row.email);
        // restCalls records the store's REST calls in order; the first has to be GET on
        // plugin/change.role.
        assertEquals("GET plugin/change.role", BaasStore.restCalls.get(0).getString("method") + " " + BaasStore.restCalls.get(0).getString("endpoint"));
    }

    @Test
    public void storesTheTrimmedNameAndPasswordThatLoggedIn() throws Exception {
        // Spaces are trimmed from both values: "teacher " and " teacher123 " log in and are stored
        // as teacher and teacher123.
        assertEquals(MainActivity.class.getName(), logIn("teacher ", " teacher123 ").getComponent().getClassName());
        appUser row = AppDBHelper.getInstance(RuntimeEnvironment.getApplication()).getAppUserDao().queryForAll().get(0);
        assertEquals("teacher/teacher123", row.username + "/" + row.password);
    }

    @Test
    public void emptyNameOrPasswordMarksTheField() throws Exception {
        login.UserLoginClick(null);
        // The name is checked first; once it is set, the second click marks the password instead.
        assertEquals("Username required", field(R.id.email).getError().toString());
        field(R.id.email).setText("teacher");
        login.UserLoginClick(null);
        assertEquals("Password required", field(R.id.password).getError().toString());
        // until(() -> true) runs the main looper once, so any queued activity start would show up
        // below.
        Fixtures.until(() -> true);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordAndUnknownUserToastInvalid() throws Exception {
        assertNull(logIn("teacher", "wrong"));
        assertEquals("Invalid Username / Password.", ShadowToast.getTextOfLatestToast());
        // The reset keeps the first toast from ending the next logIn wait and from satisfying the
        // next check.
        ShadowToast.reset();
        assertNull(logIn("nobody", "teacher123"));
        assertEquals("Invalid Username / Password.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDBHelper.getInstance(RuntimeEnvironment.getApplication()).getAppUserDao().queryForAll().isEmpty());
    }
}
