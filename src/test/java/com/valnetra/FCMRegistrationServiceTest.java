/*
 * Tests how a login hands FCM registration to FCMRegistrationService and what the service does
 * with it. The first test takes the service intent queued by a teacher login and checks its topic
 * list. It then runs the service and waits for its "registrationComplete" local broadcast before
 * checking the token saved on the user, the subscribed topics and the sentTokenToServer flag. The
 * second test removes the user from the store so the save fails, and checks that the flag is
 * written as false.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.baasbox.android.BaasStore;
import com.baasbox.android.BaasUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FCMRegistrationServiceTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    @Test
    public void feedsRegistrationSavesTheTokenSubscribesTopicsAndBroadcasts() throws Exception {
        MainActivityTest.open("teacher", "teacher123");
        // getNextStartedService removes the intent from Robolectric's queue; the service itself
        // does not run until buildService below.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FCMRegistrationService.class.getName(), intent.getComponent().getClassName());
        ArrayList<String> topics = intent.getStringArrayListExtra("topics");
        // every campus, the teacher's campus and class, and the user's own topic
        assertEquals(Arrays.asList("allcampuses", "c-north", "cl-n1"), topics.subList(0, 3));
        // A size of 4 allows exactly one topic after the first three.
        assertEquals(4, topics.size());

        // An array lets the anonymous receiver set the flag. The receiver is registered before the
        // service starts so the broadcast cannot be missed.
        final boolean[] complete = {false};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                complete[0] = true;
            }
        }, new IntentFilter("registrationComplete"));
        // startCommand(0, 1) delivers the intent with start id 1.
        Robolectric.buildService(FCMRegistrationService.class, intent).create().startCommand(0, 1);
        Fixtures.until(() -> complete[0]);

        String saved = BaasUser.fetchSync("teacher").value().getScope(BaasUser.Scope.REGISTERED).getString("registrationToken");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), saved);
        // Compared as sets, so the order of the topics does not matter.
        assertEquals(new HashSet<>(topics), FirebaseMessaging.getInstance().getSubscribedTopics());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("sentTokenToServer", false));
    }

    @Test
    public void failedSaveIsNotRecordedAsSent() throws Exception {
        Fixtures.login("teacher", "teacher123");
        // users is a static field, so get(null) reads it; Fixtures.reset reloads the store for the
        // next test.
        Field users = BaasStore.class.getDeclaredField("users");
        users.setAccessible(true);
        ((Map<?, ?>) users.get(null)).remove("teacher"); // the server no longer saves this user
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FCMRegistrationService.class)
                .putStringArrayListExtra("topics", new ArrayList<>(Arrays.asList("allcampuses")));
        Robolectric.buildService(FCMRegistrationService.class, intent).create().startCommand(0, 1);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Waiting for the key to exist, rather than for true, lets the test see a false written on
        // failure; the default of true below makes a missing key fail as well.
        Fixtures.until(() -> prefs.contains("sentTokenToServer"));
        assertFalse(prefs.getBoolean("sentTokenToServer", true));
    }
}
