/*
 * Tests GcmIntentService on chat, post and poll pushes. push() sends the broadcast the push
 * service would, takes the service start the receiver queues, and runs the service until it stops
 * itself. Each test then reads the results: message rows in the database and in MyApp's list,
 * notifications, and the intents those notifications open. setUp puts MainActivity at the top of
 * the task list so the app counts as in front. One test swaps in a launcher to cover the
 * background case.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private static final String TEACHER = "teacher@school.example";
    private static final String PARENT = "parent@school.example";
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        app = RuntimeEnvironment.getApplication();
        // The shadow is kept once; each test reads only the notifications posted during it.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The app is in front, as when a user is using it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The top activity decides where a post notification leads: SplashActivity with this task,
        // LoginActivity when a launcher is on top.
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        MessagingViewTest.close();
    }

    /** Broadcasts the push as the push service does, then runs the service start the receiver asks for to its end. */
    private void push(Intent push) throws Exception {
        // The RECEIVE action and the app's package category are what the push receiver matches.
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.valnetra"));
        // The receiver may start the service later, so until peeks without removing and the next
        // line takes the intent.
        Fixtures.until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), start.getComponent().getClassName());
        final GcmIntentService service = Robolectric.buildService(GcmIntentService.class, start).create().startCommand(0, 1).get();
        // isStoppedBySelf turns true once the service has called stopSelf after handling the push.
        Fixtures.until(() -> shadowOf(service).isStoppedBySelf());
    }

    private static Intent chat(String body) {
        return new Intent().putExtra("type", "chat").putExtra("title", "Paul").putExtra("fromuserrole", "Parent")
                .putExtra("fromuserfirstname", "Paul").putExtra("fromuseremail", PARENT)
                .putExtra("touseremail", TEACHER).putExtra("body", body);
    }

    private static Intent post(String type, String from, String body) {
        // Post and poll pushes carry the sender and body under gcm.notification keys, unlike the
        // plain extras of chat pushes.
        return new Intent().putExtra("type", type).putExtra("gcm.notification.fromuser", from).putExtra("gcm.notification.body", body);
    }

    @Test
    public void chatPushIsStoredAndNotified() throws Exception {
        Fixtures.login("teacher", "teacher123");
        push(chat("Is the trip on Friday?"));

        List<appMessage> rows = AppDBHelper.getInstance(app).getMessageDao().queryForAll();
        assertEquals(1, rows.size());
        // userid holds the logged-in recipient and remoteid holds the sender.
        assertEquals(TEACHER, rows.get(0).userid);
        assertEquals(PARENT, rows.get(0).remoteid);
        assertEquals(1, rows.get(0).messagetype);
        assertEquals("Is the trip on Friday?", rows.get(0).content);
        assertEquals(1, MyApp.getMessages().size());

        Notification shown = notifications.getAllNotifications().get(0);
        // The title joins first name and role with a comma: "Paul" and "Parent" give "Paul,
        // Parent".
        assertEquals("Paul, Parent", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Is the trip on Friday?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens MessagingView on the sender's conversation.
        assertEquals(MessagingView.class.getName(), open.getComponent().getClassName());
        assertEquals(PARENT, open.getStringExtra("email"));
    }

    @Test
    public void laterChatPushOpensItsOwnSender() throws Exception {
        Fixtures.login("teacher", "teacher123");
        push(chat("Is the trip on Friday?"));
        // A second push from another sender; the notification at index 0 then opens Alice's
        // conversation, so Paul's extras are not reused.
        push(chat("Room 4 is free").putExtra("fromuserfirstname", "Alice").putExtra("fromuseremail", "manager@school.example"));
        Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("Alice", open.getStringExtra("profilename"));
        assertEquals("manager@school.example", open.getStringExtra("email"));
    }

    @Test
    public void chatPushIntoTheOpenConversationAppearsWithoutNotification() throws Exception {
        Fixtures.login("teacher", "teacher123");
        // An earlier message in the same conversation is stored and opened, so the push arrives in
        // the conversation on screen.
        MessagingViewTest.store(TEACHER, PARENT, 0, "Homework is on page 4");
        final MessagingView view = MessagingViewTest.open();
        push(chat("Thanks"));
        // No notification is shown; instead the message joins the open view, after the stored one,
        // which until waits for.
        assertEquals(0, notifications.size());
        Fixtures.until(() -> MessagingViewTest.shown(view).size() == 2);
        assertEquals("Thanks", MessagingViewTest.shown(view).get(1));
    }

    @Test
    public void postAndPollPushesNotifyParent() throws Exception {
        Fixtures.login("parent", "parent123");
        push(post("post", "admin", "New post from the school"));
        // Post and poll both use notification id 1, so the poll replaces the post and
        // getNotification(1) reads the latest one.
        Notification shown = notifications.getNotification(1);
        assertEquals("New post from the school", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With the app in front, a post opens SplashActivity, while a poll opens Poll_Listviewer.
        assertEquals(SplashActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        push(post("poll", "admin", "A new poll"));
        shown = notifications.getNotification(1);
        assertEquals("A new poll", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Poll_Listviewer.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void ownPostsAndPollsForStaffDoNotNotify() throws Exception {
        Fixtures.login("teacher", "teacher123");
        // Neither a teacher's own post nor a poll, when received by a teacher, gives a
        // notification.
        push(post("post", "teacher", "My own post"));
        push(post("poll", "admin", "A new poll"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void postPushNotifiesWhileTheAppIsInTheBackground() throws Exception {
        Fixtures.login("parent", "parent123");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A launcher on top means the app is in the background.
        task.topActivity = new ComponentName("com.android.launcher", "Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        push(post("post", "admin", "New post from the school"));
        Notification shown = notifications.getNotification(1);
        assertEquals("New post from the school", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LoginActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
