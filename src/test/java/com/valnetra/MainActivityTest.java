/*
 * Robolectric tests of the home feed screen. Each test logs a fixture user in and builds
 * MainActivity. It then waits for fetchpoststask to reach FINISHED before it reads the feed's
 * adapter, the intents the drawer starts, or the visibility of views. The open, rows and select
 * helpers are shared by the tests, and PostGridViewAdapterTest also reuses open. Background work
 * is awaited by polling the task's status through Fixtures.until, not by idling a looper.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasLink;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test. Tests that log in as several users call reset again between
        // logins, so each activity starts from the same fixture state.
        Fixtures.reset();
    }

    /** Logs in and opens the home feed, waiting until its posts are loaded. */
    static MainActivity open(String user, String password) throws Exception {
        Fixtures.login(user, password);
        // Granted before the activity exists, so its create and resume steps already find the
        // permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setupActivity drives create, start and resume. After it returns, fetchpoststask exists
        // and can be polled.
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The lambda reads main from the test thread while the task finishes in the background.
        // That is why main is declared final.
        Fixtures.until(() -> main.fetchpoststask.getStatus() == AsyncTask.Status.FINISHED);
        return main;
    }

    /** The post ids of the feed's rows, top to bottom. */
    private static List<String> rows(MainActivity main) {
        // The feed is a ListView even though its id is gridView. Its items are PostGridItem.
        ListAdapter adapter = ((ListView) main.findViewById(R.id.gridView)).getAdapter();
        List<String> ids = new ArrayList<>();
        // Ids are collected in adapter order, so comparing them with a list also checks the feed's
        // sorting.
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((PostGridItem) adapter.getItem(i)).getPostID());
        return ids;
    }

    /** Picks a drawer item through the activity's listener and returns the activity it started, if any. */
    static Intent select(MainActivity main, int id) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // Calls the listener directly instead of tapping the drawer, so no drawer opening or
        // animation is involved.
        main.onNavigationItemSelected(nav.getMenu().findItem(id));
        // getNextStartedActivity pops the intent from the shadow's queue. It returns null when the
        // item started nothing, as for logout or an item the role does not get.
        return shadowOf(main).getNextStartedActivity();
    }

    private static int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void feedListsEveryPostNewestFirstWithoutYoutubeLinks() throws Exception {
        MainActivity main = open("admin", "admin123");
        // The header takes the profile's first name followed by "'s Home".
        assertEquals("alice's Home", ((TextView) main.findViewById(R.id.ProfileName)).getText().toString());
        // The admin sees all six fixture posts, newest first.
        assertEquals(Arrays.asList("p-grade2", "p-south", "p-video", "p-reading", "p-sportsday", "p-welcome"), rows(main));
        // The first-name field of a row holds name, role and campus joined with " , ".
        assertEquals("Martin , Campusmanager , North Campus", main.mGridData.get(0).getFirstName());
        assertEquals(View.VISIBLE, visibility(main, R.id.NewPostLayout));
        // With posts present, the empty-feed text is INVISIBLE rather than GONE. The empty case
        // expects VISIBLE.
        assertEquals(View.INVISIBLE, visibility(main, R.id.txtNoPosts));
        assertEquals(View.GONE, visibility(main, R.id.progressBar));
    }

    @Test
    public void eachRoleSeesThePostsOfItsCampusAndClasses() throws Exception {
        MainActivity manager = open("manager", "manager123");
        // The campus manager loses p-south, the post from the other campus.
        assertEquals(Arrays.asList("p-grade2", "p-video", "p-reading", "p-sportsday", "p-welcome"), rows(manager));
        assertEquals(View.VISIBLE, visibility(manager, R.id.NewPostLayout));
        // Reset again so the next login starts from fresh fixtures instead of the manager's
        // session.
        Fixtures.reset();
        MainActivity teacher = open("teacher", "teacher123");
        // The teacher also loses p-grade2, which is outside the teacher's class.
        assertEquals(Arrays.asList("p-video", "p-reading", "p-sportsday", "p-welcome"), rows(teacher));
        assertEquals(View.VISIBLE, visibility(teacher, R.id.NewPostLayout));
        Fixtures.reset();
        // the parent's children are in North Grade 1A and South Grade 1B
        MainActivity parent = open("parent", "parent123");
        // Through a child in the other campus, the parent gets p-south but not p-grade2.
        assertEquals(Arrays.asList("p-south", "p-video", "p-reading", "p-sportsday", "p-welcome"), rows(parent));
        // Parents get no new-post bar at all. GONE frees its space.
        assertEquals(View.GONE, visibility(parent, R.id.NewPostLayout));
    }

    @Test
    public void managersFeedHoldsOnlyPostLinks() throws Exception {
        // A link labelled "bookmark" from admin to p-sportsday changes nothing in the manager's
        // feed. Only links labelled "post" place a post in the feed.
        BaasLink.createSync("bookmark", "p-sportsday", "u-admin");
        assertEquals(Arrays.asList("p-grade2", "p-video", "p-reading", "p-sportsday", "p-welcome"), rows(open("manager", "manager123")));
    }

    @Test
    public void screensThatNeedTheCampusWaitUntilTheFeedHasLoadedIt() throws Exception {
        // Logs in by hand instead of calling open, because this test must stop the fetch before it
        // runs.
        Fixtures.login("teacher", "teacher123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask runnable is queued in held instead of running. held.get(0) is then the
        // first feed fetch.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Until the fetch has loaded the campus and class, none of the four routes below starts an
        // activity.
        assertNull(select(main, R.id.nav_photos));
        main.OpenNewpost(null);
        main.OpenUserProfile(null);
        main.findViewById(R.id.LinearLayout_Chat).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The held fetch runs on a new thread, and Fixtures.until waits for it to finish.
        new Thread(held.get(0)).start();
        Fixtures.until(() -> main.fetchpoststask.getStatus() == AsyncTask.Status.FINISHED);
        // Once loaded, the photos intent carries the teacher's class id.
        assertEquals("cl-n1", select(main, R.id.nav_photos).getStringExtra("userclassid"));

        // a reload replaces the lists in the background: they are not read until it has finished
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.mSwipeRefreshLayout)).onRefresh();
        // The refresh has queued a second fetch in held. Until it runs, the drawer again starts
        // nothing.
        assertNull(select(main, R.id.nav_photos));
        // held.get(1) is the fetch that the refresh queued.
        new Thread(held.get(1)).start();
        Fixtures.until(() -> main.fetchpoststask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("cl-n1", select(main, R.id.nav_photos).getStringExtra("userclassid"));
    }

    @Test
    public void pullToRefreshReloadsAndAnEmptyFeedSaysNoPosts() throws Exception {
        final MainActivity main = open("teacher", "teacher123");
        // Deletes all four posts the teacher sees, so the reload returns an empty feed.
        for (String id : Arrays.asList("p-video", "p-reading", "p-sportsday", "p-welcome"))
            BaasDocument.fetchSync("Posts", id).value().deleteSync();
        // Same reflective access to the refresh listener as in the campus test above.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.mSwipeRefreshLayout)).onRefresh();
        Fixtures.until(() -> main.fetchpoststask.getStatus() == AsyncTask.Status.FINISHED);
        // The reload replaces the rows rather than keeping the earlier ones.
        assertEquals(new ArrayList<String>(), rows(main));
        assertEquals(View.VISIBLE, visibility(main, R.id.txtNoPosts));
    }

    @Test
    public void drawerItemsOpenTheirScreensWithTheUsersCampusAndClass() throws Exception {
        MainActivity main = open("teacher", "teacher123");
        // screens[i] is the activity expected for items[i]. The two arrays must stay in the same
        // order.
        Class<?>[] screens = {PhotosActivity.class, Videos.class, Documents.class};
        int[] items = {R.id.nav_photos, R.id.nav_Videos, R.id.nav_Documents};
        for (int i = 0; i < items.length; i++) {
            Intent intent = select(main, items[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Every one of the three screens gets the same four extras: campus id and name, class
            // id and name.
            assertEquals(Arrays.asList("c-north", "North Campus", "cl-n1", "Grade 1A"), Arrays.asList(intent.getStringExtra("usercampusid"),
                    intent.getStringExtra("usercampusname"), intent.getStringExtra("userclassid"), intent.getStringExtra("userclassname")));
        }
        // The profile screen gets the campus name as well.
        Intent profile = select(main, R.id.userprofile);
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("North Campus", profile.getStringExtra("usercampusname"));
        assertEquals(YoutubePosts.class.getName(), select(main, R.id.nav_BrainyAnimations).getComponent().getClassName());
        assertEquals(Referral.class.getName(), select(main, R.id.nav_referrals).getComponent().getClassName());
        assertEquals(ChangePassword.class.getName(), select(main, R.id.nav_changepass).getComponent().getClassName());
        // The forum item starts an ACTION_VIEW intent for the docs.google.com host, not an
        // activity of the app.
        Intent form = select(main, R.id.nav_googleforum);
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        assertEquals("docs.google.com", form.getData().getHost());
        // The terms item opens a page from the app's assets through ACTION_VIEW.
        Intent terms = select(main, R.id.nav_terms_conditions);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("/asset/tnc.html", terms.getData().getPath());
        // Polls start nothing for a teacher. The parent test shows the same item opening
        // Poll_Listviewer.
        assertNull(select(main, R.id.nav_polls));
    }

    @Test
    public void campusManagersDrawerPassesTheCampusAsClass() throws Exception {
        Intent photos = select(open("manager", "manager123"), R.id.nav_photos);
        // A campus manager has no class. The drawer puts the campus id and name into the class
        // extras.
        assertEquals(Arrays.asList("c-north", "North Campus"), Arrays.asList(photos.getStringExtra("userclassid"), photos.getStringExtra("userclassname")));
    }

    @Test
    public void parentsDrawerOpensPollsAndAProfileWithoutCampus() throws Exception {
        MainActivity main = open("parent", "parent123");
        assertEquals(Poll_Listviewer.class.getName(), select(main, R.id.nav_polls).getComponent().getClassName());
        // A parent has no single campus, so the profile gets "Nill" as the campus name.
        assertEquals("Nill", select(main, R.id.userprofile).getStringExtra("usercampusname"));
    }

    @Test
    public void logoutUnsubscribesForgetsTheUserClearsNotificationsAndCloses() throws Exception {
        MainActivity main = open("teacher", "teacher123");
        // Reads the registration service intent that the activity started. Subscribing its topics
        // here puts four subscriptions in place for logout to remove.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        for (String topic : registration.getStringArrayListExtra("topics")) FirebaseMessaging.getInstance().subscribeToTopic(topic);
        assertEquals(4, FirebaseMessaging.getInstance().getSubscribedTopics().size());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts one notification, so the test can check that logout clears it.
        notifications.notify(1, new Notification());

        // Logout starts no activity. It finishes this one, as the last assertion shows.
        assertNull(select(main, R.id.nav_logout));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());
        // The local AppUser table is emptied, so no user stays logged in on this device.
        assertEquals(0, AppDBHelper.getInstance(main).getAppUserDao().countOf());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(main.isFinishing());
    }

    @Test
    public void helpAndFeedbackOpensFromTheDrawer() throws Exception {
        MainActivity main = open("parent", "parent123");
        Intent intent = select(main, R.id.nav_feedback);
        assertEquals(helpfeedback.class.getName(), intent.getComponent().getClassName());
        // Builds the help screen from the exact intent the drawer produced.
        helpfeedback help = Robolectric.buildActivity(helpfeedback.class, intent).setup().get();
        assertTrue(help.findViewById(R.id.txtHelpFeedback).isShown());
        // Passing null as the clicked view is enough, because the handler finishes the screen
        // without reading its argument.
        help.BackToHome_Click(null);
        assertTrue(help.isFinishing());
    }
}
