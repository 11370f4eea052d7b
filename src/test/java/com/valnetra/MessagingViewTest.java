/*
 * Tests the one-to-one chat screen. store writes message rows into the local ORMLite table and
 * hands the whole table to MyApp, and open builds MessagingView with a conversation's extras.
 * shown reads the texts back from the list adapter. The static view field records the opened
 * activity so that tearDown can cancel its refresh timer, and no timer thread outlives its test. A
 * send is checked in three places: the local table, the BaasBox "Chat" collection, and the last
 * REST call recorded by BaasStore.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasStore;
import com.baasbox.android.json.JsonObject;
import com.j256.ormlite.dao.Dao;

import org.hashids.Hashids;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MessagingViewTest {
    private static final String TEACHER = "teacher@school.example";
    private static final String PARENT = "parent@school.example";
    /**
     * Static so the static close helper can reach it. open and the timer test both assign it.
     */
    static MessagingView view;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        Fixtures.login("teacher", "teacher123");
    }

    @After
    public void tearDown() {
        close();
    }

    /** Stops the refresh timer of the conversation a test opened. */
    static void close() {
        // Cancels the screen's Timer so its thread stops. It is skipped when the test opened no
        // screen.
        if (view != null) view.timer.cancel();
        view = null;
    }

    /** Stores a message row as the app does, and reloads MyApp's messages from the table as ChatUserListing does. */
    static void store(String userid, String remoteid, int type, String content) throws Exception {
        Dao<appMessage, Integer> dao = AppDBHelper.getInstance(RuntimeEnvironment.getApplication()).getMessageDao();
        appMessage message = new appMessage();
        message.userid = userid;
        message.remoteid = remoteid;
        message.messagetype = type;
        message.content = content;
        message.datetime = new Date();
        dao.create(message);
        // MyApp receives every row of the table, for all users and peers. The screen itself must
        // keep only the current conversation.
        MyApp.setMessages((ArrayList<appMessage>) dao.queryForAll());
    }

    /** Opens the conversation with Paul as ChatUserListing's row does. */
    static MessagingView open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagingView.class)
                .putExtra("profilename", "Paul").putExtra("fcmtoken", "").putExtra("email", PARENT);
        return view = Robolectric.buildActivity(MessagingView.class, intent).setup().get();
    }

    static List<String> shown(MessagingView view) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = ((ListView) view.findViewById(R.id.MessagesListView)).getAdapter();
        // The adapter is null-checked, so a screen that never set one yields an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) texts.add(((appMessage) adapter.getItem(i)).content);
        return texts;
    }

    @Test
    public void showsTheConversationAndSendStoresAndPushes() throws Exception {
        // Two rows between the teacher and the parent, one to another peer, and one from another
        // local user. Only the first two may show.
        store(TEACHER, PARENT, 0, "Homework is on page 4");
        store(TEACHER, PARENT, 1, "Thanks");
        store(TEACHER, "admin@school.example", 0, "Other conversation");
        store("manager@school.example", PARENT, 0, "Another user's message");
        MessagingView view = open();
        assertEquals("Paul", ((TextView) view.findViewById(R.id.ProfileName_MessagingView)).getText().toString());
        // Filtering keeps rows where userid is the logged-in teacher and remoteid is the parent,
        // and keeps their stored order.
        assertEquals(Arrays.asList("Homework is on page 4", "Thanks"), shown(view));

        EditText text = (EditText) view.findViewById(R.id.EditText_Message);
        text.setText("See you at 8");
        // Called as the send button's click handler would call it. The view argument is not
        // needed.
        view.SendMessage(null);

        // The sent text is appended as the third row, after the two stored ones.
        assertEquals("See you at 8", shown(view).get(2));
        assertEquals("", text.getText().toString());
        List<appMessage> rows = AppDBHelper.getInstance(view).getMessageDao().queryForEq("content", "See you at 8");
        assertEquals(1, rows.size());
        assertEquals(TEACHER, rows.get(0).userid);
        assertEquals(PARENT, rows.get(0).remoteid);
        // An outgoing message is stored with the teacher as userid, the peer as remoteid and type
        // 0.
        assertEquals(0, rows.get(0).messagetype);

        // The "Chat" collection starts empty after reset, so index 0 is this send's document.
        BaasDocument chat = BaasDocument.fetchAllSync("Chat").value().get(0);
        assertEquals("See you at 8", chat.getString("message"));
        assertEquals(PARENT, chat.getString("remoteId"));
        assertEquals(TEACHER, chat.getString("hostId"));

        // The push is the most recent REST call, made after the chat document was saved, since its
        // body carries that document's id.
        JsonObject push = BaasStore.restCalls.get(BaasStore.restCalls.size() - 1);
        assertEquals("plugin/ChatNotification.Send", push.getString("endpoint"));
        JsonObject body = push.getObject("body");
        assertEquals(chat.getId(), body.getString("id"));
        assertEquals(PARENT, body.getString("toemail"));
        assertEquals(TEACHER, body.getString("email"));
        assertEquals("See you at 8", body.getString("message"));
        // The topic is "/topics/" plus a Hashids encoding of 50, salted with the recipient email
        // followed by "android" and at least 8 characters long.
        assertEquals("/topics/" + new Hashids(PARENT + "android", 8).encode(50), body.getString("topic1"));
    }

    @Test
    public void emptyMessageIsRefused() throws Exception {
        MessagingView view = open();
        view.SendMessage(null);
        // An empty message only toasts. Nothing is stored locally or on the server, and no REST
        // call is made.
        assertEquals("Type a message to send", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppDBHelper.getInstance(view).getMessageDao().countOf());
        assertEquals(0, BaasDocument.fetchAllSync("Chat").value().size());
        assertTrue(BaasStore.restCalls.isEmpty());
    }

    @Test
    public void otherConversationsDoNotRebuildTheListAndDestroyStopsTheTimer() throws Exception {
        store(TEACHER, PARENT, 0, "Homework is on page 4");
        store(TEACHER, "admin@school.example", 0, "Other conversation");
        // This intent carries only the peer's email, without a name or token.
        ActivityController<MessagingView> controller = Robolectric.buildActivity(MessagingView.class,
                new Intent(RuntimeEnvironment.getApplication(), MessagingView.class).putExtra("email", PARENT));
        // Also stored in the static field, so tearDown cancels the timer if an assertion fails
        // before destroy.
        MessagingView view = MessagingViewTest.view = controller.setup().get();
        ListAdapter shown = ((ListView) view.findViewById(R.id.MessagesListView)).getAdapter();
        for (int i = 0; i < 2; i++) {
            // Runs the timer's task directly on the test thread. Idling the main looper then
            // applies any UI work the task posted.
            view.timerTask.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two refresh cycles keep the same adapter instance. The row for another peer does not
        // count as new for this conversation.
        assertSame(shown, ((ListView) view.findViewById(R.id.MessagesListView)).getAdapter());

        controller.destroy();
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled. Reaching
            // fail means destroy left the timer running.
            view.timer.schedule(new TimerTask() { public void run() { } }, 0);
            fail("the timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }
}
