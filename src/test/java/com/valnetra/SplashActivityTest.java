/*
 * Robolectric tests for SplashActivity's start-up routing. With no stored user it opens
 * LoginActivity. With stored credentials that still log in, it opens MainActivity and sets
 * appUser.user. When the stored password is refused, it toasts and opens LoginActivity.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    private String startSplash() throws Exception {
        final SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Waits until the splash either starts the next screen or shows its try-again layout. Only
        // the first outcome leaves an intent for the line below to read.
        Fixtures.until(() -> shadowOf(splash).peekNextStartedActivity() != null || splash.findViewById(R.id.layoutTryagain).getVisibility() == View.VISIBLE);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutStoredUserOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), startSplash());
    }

    @Test
    public void storedUserLogsInAndOpensHome() throws Exception {
        Fixtures.login("teacher", "teacher123");
        // Clearing the in-memory user makes the splash log in again from the stored credentials.
        appUser.user = null;
        assertEquals(MainActivity.class.getName(), startSplash());
        assertEquals("teacher", appUser.user.getName());
    }

    @Test
    public void changedPasswordToastsAndOpensLogin() throws Exception {
        appUser stored = new appUser();
        stored.username = "teacher";
        stored.password = "an old password";
        // A user row with a wrong password is written directly into the local database, so the
        // splash's login with it is refused.
        AppDBHelper.getInstance(RuntimeEnvironment.getApplication()).getAppUserDao().create(stored);
        assertEquals(LoginActivity.class.getName(), startSplash());
        assertEquals("Username or Password has been changed.", ShadowToast.getTextOfLatestToast());
    }
}
