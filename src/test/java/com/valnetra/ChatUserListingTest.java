package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baasbox.android.BaasStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatUserListingTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    /** Logs in, lets MainActivity read the role's campus, class and children, and opens the list from its chat button. */
    private ChatUserListing open(String user, String password) throws Exception {
        MainActivity main = MainActivityTest.open(user, password);
        main.findViewById(R.id.LinearLayout_Chat).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The list's task runs in place; its rows reach the adapter when the looper delivers onPostExecute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final ChatUserListing list = Robolectric.buildActivity(ChatUserListing.class, intent).setup().get();
        Fixtures.until(() -> list.fetchuserstask.getStatus() == AsyncTask.Status.FINISHED);
        return list;
    }

    private static List<String> names(ChatUserListing list) {
        List<String> names = new ArrayList<>();
        for (ChatUser user : list.mGridData) names.add(user.getFirstName());
        return names;
    }

    @Test
    public void teacherSeesContactsAndTapOpensConversation() throws Exception {
        ChatUserListing list = open("teacher", "teacher123");
        assertEquals(Arrays.asList("Alice", "Martin", "Paul"), names(list));

        ListView view = (ListView) list.findViewById(R.id.ChatUsersListView);
        View row = view.getAdapter().getView(2, null, view);
        assertEquals("Paul", ((TextView) row.findViewById(R.id.Username)).getText().toString());
        row.findViewById(R.id.LinearLayout_UserItem).performClick();
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(MessagingView.class.getName(), chat.getComponent().getClassName());
        assertEquals("Paul", chat.getStringExtra("profilename"));
        assertEquals("parent@school.example", chat.getStringExtra("email"));

        // Scrolling hands the row back to the adapter for another contact.
        row = view.getAdapter().getView(0, row, view);
        row.findViewById(R.id.LinearLayout_UserItem).performClick();
        assertEquals("Alice", shadowOf(list).getNextStartedActivity().getStringExtra("profilename"));
    }

    @Test
    public void eachRoleSeesItsOwnContacts() throws Exception {
        assertEquals(Arrays.asList("Martin", "Tara", "Paul"), names(open("admin", "admin123")));
        Fixtures.reset();
        assertEquals(Arrays.asList("Alice", "Tara", "Paul"), names(open("manager", "manager123")));
        Fixtures.reset();
        // Paul's children are in North Grade 1A and South Grade 1B: North's manager and 1A's teacher.
        assertEquals(Arrays.asList("Alice", "Martin", "Tara"), names(open("parent", "parent123")));
    }

    @Test
    public void inactiveUsersAreLeftOut() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(getClass().getResource("/data.json").getPath()).toPath()), "UTF-8"));
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i).getJSONObject("user");
            if (user.getString("name").matches("manager|parent")) user.put("status", "suspended");
        }
        File file = File.createTempFile("chat", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        BaasStore.load(file.getPath());
        assertEquals(Arrays.asList("Alice"), names(open("teacher", "teacher123")));
    }

    @Test
    public void rowsChangeOnlyWhenNotifiedAndFollowANewList() throws Exception {
        MainActivity main = MainActivityTest.open("teacher", "teacher123");
        main.findViewById(R.id.LinearLayout_Chat).performClick();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ChatUserListing list = Robolectric.buildActivity(ChatUserListing.class, shadowOf(main).getNextStartedActivity()).create().get();
        ListView view = (ListView) list.findViewById(R.id.ChatUsersListView);
        assertEquals(0, view.getAdapter().getCount()); // no rows until onPostExecute notifies
        Fixtures.until(() -> list.fetchuserstask.getStatus() == AsyncTask.Status.FINISHED);

        list.mGridAdapter.setGridData(new ArrayList<>(list.mGridData.subList(2, 3)));
        assertEquals(1, view.getAdapter().getCount());
        assertEquals("Paul", ((ChatUser) view.getAdapter().getItem(0)).getFirstName());
    }
}
