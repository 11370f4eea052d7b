/*
 * Shows the signed-in user's home feed of posts and a navigation drawer that opens photos, videos,
 * documents, profile, chat, polls and other screens. onCreate wires the views and listeners, then
 * starts a FetchPostsTask. On a background thread, that task rebuilds the user's campus and class
 * lists according to role, queries BaasBox for post links, registers FCM push topics, and adds
 * each non-YouTube post to the list adapter through the UI thread. The four campus and class lists
 * and the fetchpoststask reference are shared state. Most navigation handlers first check
 * CampusDetailsLoaded and then call StopRunningThreads before starting another activity.
 * Pull-to-refresh restarts loading only after the previous task has finished.
 */
package com.valnetra;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.hashids.Hashids;

/**
 * Drawer item clicks arrive in onNavigationItemSelected because this activity registers itself as
 * the NavigationView listener.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Passed as the request code of the Play Services error dialog; onActivityResult here does not
     * look at request codes at all.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set by getChildrenClassDetails to the length of the parent's childArray; it bounds the loop
     * that builds the parent post query.
     */
    int childCount=0;
    /**
     * Set at the end of every load in onPostExecute: true when no post item was added, false
     * otherwise.
     */
    Boolean isListViewEmpty = true;
    /**
     * The adapter and its backing list are both replaced on refresh, so the old items disappear
     * before the new load starts.
     */
    public PostGridViewAdapter mGridAdapter;
    public ArrayList<PostGridItem> mGridData;
    /**
     * The load currently in progress or last run; CampusDetailsLoaded, StopRunningThreads and the
     * refresh listener all read its status.
     */
    FetchPostsTask fetchpoststask;
    public ImageView ProfileImage;
    public ListView mListView;
    /**
     * Deleted whenever any activity result comes back to this screen, if it exists.
     */
    File SharedFile;
    Context con;
    private TextView txtProfileName;
    private LinearLayout LayoutNewPost;
    private LinearLayout LayoutChat;
    /**
     * UserCampusID, UserCampusName, UserClassID and UserClassName are parallel lists rebuilt by
     * every fetch; screens started from here receive their first entries.
     */
    public List<String> UserCampusID;
    public List<String> UserCampusName;
    public List<String> UserClassID;
    public List<String> UserClassName;
    /**
     * Static so the topics subscribed in registerPushTopics are still available at logout, where
     * they are unsubscribed.
     */
    private static List<String> MyFCMTopics;
    private ProgressBar mProgressBar;
    private TextView txtNoPosts;
    private TextView txtLoading;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * These three holders supply the role, topic and file-type strings that are compared against
     * server values.
     */
    userRole appUserRole;
    Topics defaultTopics;
    FileTypes fileType;
     ImageView ChatImage;
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT >= 23) {
            if (!checkPermission()) {
                requestPermission();
            }
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        con=MainActivity.this;

        // Reads from the registered-user scope of appUser.user, so a logged-in user must already
        // be set when this activity starts.
        email = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("email");

        ChatImage = (ImageView) findViewById(R.id.image_chat);

        LayoutChat=(LinearLayout)findViewById(R.id.LinearLayout_Chat);
        txtProfileName=(TextView)findViewById(R.id.ProfileName);
        ProfileImage=(ImageView)findViewById(R.id.profile_imageView_drawer);
        mListView = (ListView) findViewById(R.id.gridView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtLoading = (TextView) findViewById(R.id.txtLoading);
        txtNoPosts = (TextView) findViewById(R.id.txtNoPosts);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);

        txtProfileName.setText(appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("firstname")+"'s Home");
        mGridData = new ArrayList<>();
        // The adapter is given the same list instance that the task appends to, so items added to
        // mGridData show up after setGridData.
        mGridAdapter = new PostGridViewAdapter(MainActivity.this, R.layout.post_layout, mGridData);
        mListView.setAdapter(mGridAdapter);

        appUserRole=new userRole();
        defaultTopics=new Topics();
        fileType=new FileTypes();
        // A permit-all thread policy stops StrictMode from flagging network or disk calls made on
        // the main thread.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        LayoutNewPost = (LinearLayout) findViewById(R.id.NewPostLayout);
        // Must run after LayoutNewPost is looked up, because GrantUserRights changes that layout's
        // visibility.
        GrantUserRights();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState puts the drawer indicator into the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.skyblue,
                R.color.orange,
                R.color.blue,
                R.color.red);
        LayoutChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Chat waits until the background load has filled the campus and class lists;
                // until then the tap does nothing.
                if(!CampusDetailsLoaded())
                {
                    return;
                }
                StopRunningThreads();
                Intent ChatIntent = new Intent(getApplicationContext(),ChatUserListing.class);
                startActivity(ChatIntent);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        //reload posts only when the previous load has finished
                        if(fetchpoststask != null && fetchpoststask.getStatus() == AsyncTask.Status.FINISHED )
                        {
                            // A fresh list and adapter clear the old feed; the new task then
                            // rebuilds the campus and class lists as well as the posts.
                            mGridData = new ArrayList<>();
                            mGridAdapter = new PostGridViewAdapter(MainActivity.this, R.layout.post_layout, mGridData);
                            mListView.setAdapter(mGridAdapter);
                            fetchpoststask = new FetchPostsTask("UPDATE");
                            fetchpoststask.execute();
                        }
                        else
                        {
                            // Without this the refresh spinner would keep turning while the first
                            // load is still running.
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
        );
        // Initial load; the action string is only stored in the task's Action field.
        fetchpoststask = new FetchPostsTask("ADD");
        fetchpoststask.execute();

        // The progress bar and loading text are hidden again by onProgressUpdate once the first
        // item arrives, or by onPostExecute.
        mProgressBar.setVisibility(View.VISIBLE);
        txtLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false both when the permission is denied and when the check itself throws.
     */
    private boolean checkPermission() {
        // checking permission.
        boolean foldersPermission = false;
        try {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                foldersPermission = true;
            } else {
                foldersPermission = false;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return foldersPermission;
    }



    private void requestPermission() {

        // When a rationale should be shown, only a toast appears and no permission dialog is
        // requested this time.
        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(MainActivity.this, "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is only logged; nothing else in the screen changes.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.e("value", "Permission Granted, Now you can use local drive .");
                } else {

                    Log.e("value", "Permission Denied, You cannot use local drive .");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Runs for every result, whatever its code; if SharedFile is null or deletion fails, the
        // catch only logs it.
        try {
            if(SharedFile.exists())
            {
                SharedFile.delete();
            }
        }
        catch(Exception ex)
        {
            Log.d("LOG", "Error in deleting the folder");
        }
    }
    /**
     * Runs synchronously on the calling thread, so it is used from the background task. It finds
     * links whose out side is the named user and whose label equals the role, for example
     * "teacher"; out() of such a link is the campus document.
     */
    private BaasResult<List<BaasLink>> GetCampusLink(String UserName,String RoleName)
    {
        BaasQuery.Criteria queryFilter = BaasQuery.builder()
                .where("out.user.name = ? and label = ?").whereParams(UserName, RoleName).criteria();
        return BaasLink.fetchAllSync(queryFilter);
    }

    private BaasResult<List<BaasLink>> GetClassLink(String UserName,String RoleName)
    {
        // Only "parent" and "teacher" pick a class label; for any other role the criteria stay
        // null.
        BaasQuery.Criteria queryFilter = null;
        if(RoleName.equals("parent")) {
            queryFilter = BaasQuery.builder()
                    .where("out.user.name = ? and label='parentclass'").whereParams(UserName).criteria();
        }
        else if(RoleName.equals("teacher")){
            queryFilter = BaasQuery.builder()
                    .where("out.user.name = ? and label='teacherclass'").whereParams(UserName).criteria();
        }
        return BaasLink.fetchAllSync(queryFilter);
    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer absorbs the first back press; only the next one stops the load and leaves
        // the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            StopRunningThreads();
            super.onBackPressed();

        }
    }

    /**
     * Called before leaving this screen so the post load does not keep going in the background.
     */
    public void StopRunningThreads()
    {

        // If AsyncTask still running
        if (
                fetchpoststask != null

                        && fetchpoststask.getStatus() == AsyncTask.Status.RUNNING)
        {
            // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask gets
            // onCancelled instead of onPostExecute.
            fetchpoststask.cancel(true);
            // Calling onPostExecute directly with 1 hides the spinners and updates the empty-feed
            // text at once, without the failure toast.
            fetchpoststask.onPostExecute(1);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every item goes to the default behaviour.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Items that need campus details fall through the else-if chain while loading, so the tap
        // only closes the drawer.
        if (id == R.id.userprofile && CampusDetailsLoaded()) {
            ShowUserProfile();
        } else if (id == R.id.nav_photos && CampusDetailsLoaded()) {
            StopRunningThreads();
            Intent photosIntent = new Intent(this, PhotosActivity.class);
            //passing campus id, name, class id, name to photos activity
            photosIntent.putExtra("usercampusid", UserCampusID.get(0));
            photosIntent.putExtra("usercampusname", UserCampusName.get(0));
            photosIntent.putExtra("userclassid", UserClassID.get(0));
            photosIntent.putExtra("userclassname", UserClassName.get(0));
            startActivity(photosIntent);
        } else if (id == R.id.nav_Videos && CampusDetailsLoaded()) {
            StopRunningThreads();
            Intent videosIntent = new Intent(this, Videos.class);
            videosIntent.putExtra("usercampusid", UserCampusID.get(0));
            videosIntent.putExtra("usercampusname", UserCampusName.get(0));
            videosIntent.putExtra("userclassid", UserClassID.get(0));
            videosIntent.putExtra("userclassname", UserClassName.get(0));
            startActivity(videosIntent);
        } else if (id == R.id.nav_BrainyAnimations) {
            StopRunningThreads();
            Intent YouTubePosts = new Intent(this, YoutubePosts.class);
            startActivity(YouTubePosts);

        } else if (id == R.id.nav_Documents && CampusDetailsLoaded()) {
            StopRunningThreads();
            Intent documentsIntent = new Intent(this, Documents.class);
            documentsIntent.putExtra("usercampusid", UserCampusID.get(0));
            documentsIntent.putExtra("usercampusname", UserCampusName.get(0));
            documentsIntent.putExtra("userclassid", UserClassID.get(0));
            documentsIntent.putExtra("userclassname", UserClassName.get(0));
            startActivity(documentsIntent);

        } else if (id == R.id.nav_referrals) {

            StopRunningThreads();
            Intent referalActivity = new Intent(this, Referral.class);
            startActivity(referalActivity);

        }
        else if (id == R.id.nav_polls) {

            String UserRole = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role");
            // Only the parent role opens polls; for other roles the item just closes the drawer.
            if(UserRole.equals("parent")) {
                StopRunningThreads();
                Intent PollsActivityIntent = new Intent(this, Poll_Listviewer.class);
                startActivity(PollsActivityIntent);
            }
        }
        else if (id == R.id.nav_changepass) {
            StopRunningThreads();
            Intent ChangePasswordActivityIntent = new Intent(this, ChangePassword.class);
            startActivity(ChangePasswordActivityIntent);

        } else if (id == R.id.nav_googleforum) {

            // Opens a web form in the device browser through an ACTION_VIEW intent.
            Uri uri = Uri.parse("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform?c=0&w=1");

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        else if (id == R.id.nav_terms_conditions) {

            // The app code goes in as a query parameter so the terms page can be fetched straight
            // from the assets URL.
            Uri uri = Uri.parse(MyApp.AssetsURL+"/tnc.html?X-BAASBOX-APPCODE="+MyApp.AppCode);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        else if (id == R.id.nav_feedback) {

            Intent HelpFeedbackActivityIntent = new Intent(this, helpfeedback.class);
            startActivity(HelpFeedbackActivityIntent);
        }
        else if (id == R.id.nav_logout) {
            // Logout order: stop loading, unsubscribe the FCM topics, delete the locally stored
            // user row, clear notifications and close this screen.
            StopRunningThreads();
            try
            {

                FCMRegistrationService FCMService=new FCMRegistrationService();
                 FCMService.UnSubscribeTopics(MyFCMTopics);
                Dao<appUser, Integer> appUserDao = AppDBHelper.getInstance(this).getAppUserDao();
                // Assumes at least one stored user row and deletes the first one returned.
                appUser existingUser = appUserDao.queryForAll().get(0);
                appUserDao.delete(existingUser);
            }
            catch (IOException ex)
            {
                // Either failure is reported, and logout still goes on to clear notifications and
                // finish.
                Log.e("Nav UserLogout", ex.getMessage());
            }
            catch (SQLException ex)
            {
                Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
            }

            clearNotification();
            finish();
        }

        // Every item, handled or ignored, closes the drawer and is reported as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

   public void clearNotification()
    {
        NotificationManager notificationManager =
                (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted; con is set in onCreate.
        notificationManager.cancelAll();
    }

    public void OpenWebIntent(android.view.View view)
    {
        // Opens the portal address in the device browser; the view argument is ignored.
        Uri uri = Uri.parse("http://www.school-portal.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void OpenUserProfile(android.view.View view)
    {
        if(CampusDetailsLoaded())
        {
            ShowUserProfile();
        }
    }
    //FetchPostsTask replaces and fills the campus, class and children lists in the background, user class
    //name last; until it has finished, the screens that need them (chat too) are not opened
    private boolean CampusDetailsLoaded()
    {
        // Example: while the task is RUNNING this returns false. When it has finished for a
        // superadmin, UserClassName holds "All Classes", so this returns true. If the load threw
        // before any class name was added, it stays false until a refresh succeeds.
        return fetchpoststask.getStatus() == AsyncTask.Status.FINISHED && UserClassName != null && !UserClassName.isEmpty();
    }
    private void ShowUserProfile()
    {
        // Parents are sent the literal campus name "Nill"; every other role gets the first campus
        // name, so the campus list must be filled.
        StopRunningThreads();
        Intent UserProfileActivityIntent = new Intent(this, UserProfile.class);
        String UserRole = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role");
       if(UserRole.equals(appUserRole.Parent))
        {
            UserProfileActivityIntent.putExtra("usercampusname", "Nill");
            startActivity(UserProfileActivityIntent);
        }
        else
        {
            UserProfileActivityIntent.putExtra("usercampusname", UserCampusName.get(0));
            startActivity(UserProfileActivityIntent);
        }
    }
    public void OpenPhotos(android.view.View view)
    {
        // Same gate and extras as the Photos drawer item, for a tap on a view in the home layout.
        if(!CampusDetailsLoaded())
        {
            return;
        }
        StopRunningThreads();
        Intent photosIntent = new Intent(this, PhotosActivity.class);
        //passing campus id, name, class id, name to photos activity
        photosIntent.putExtra("usercampusid", UserCampusID.get(0));
        photosIntent.putExtra("usercampusname", UserCampusName.get(0));
        photosIntent.putExtra("userclassid", UserClassID.get(0));
        photosIntent.putExtra("userclassname", UserClassName.get(0));
        startActivity(photosIntent);
    }

    public void OpenNewpost(android.view.View view)
    {
        // The role is read before the gate, so it runs on every tap even when nothing opens.
        String Role = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role");
        if(CampusDetailsLoaded())
        {
            StopRunningThreads();
            Intent createpostActivityIntent = new Intent(this, createpost.class);

            if(Role.equals(appUserRole.Superadmin))
            {
                createpostActivityIntent.putExtra("usercampusid",UserCampusID.get(0));
                createpostActivityIntent.putExtra("usercampusname",UserCampusName.get(0));
                createpostActivityIntent.putExtra("userclassid",UserClassID.get(0));
                createpostActivityIntent.putExtra("userclassname",UserClassName.get(0));
            }
            else if(Role.equals(appUserRole.CampusManager))
            {
                // For a campus manager the campus id and name also go out as the class extras,
                // matching the lists built for that role.
                createpostActivityIntent.putExtra("usercampusid",UserCampusID.get(0));
                createpostActivityIntent.putExtra("usercampusname",UserCampusName.get(0));
                createpostActivityIntent.putExtra("userclassid",UserCampusID.get(0));
                createpostActivityIntent.putExtra("userclassname",UserCampusName.get(0));
            }
            else {
                createpostActivityIntent.putExtra("usercampusid", UserCampusID.get(0));
                createpostActivityIntent.putExtra("usercampusname", UserCampusName.get(0));
                createpostActivityIntent.putExtra("userclassid", UserClassID.get(0));
                createpostActivityIntent.putExtra("userclassname", UserClassName.get(0));
                Log.e("sending" ,UserCampusID.get(0) + " --- " +  UserCampusName.get(0) + " --- " +  UserClassID.get(0) + " --- " +UserClassName.get(0) );
            }
            startActivity(createpostActivityIntent);
        }
    }

    public void GrantUserRights()
    {
        String Role = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role");
        // Only parents lose the new-post entry; any other role string, including an unknown one,
        // shows it.
        if(Role.equals(appUserRole.Parent))
        {
            LayoutNewPost.setVisibility(View.GONE);
        }
        else
        {
            LayoutNewPost.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Called from doInBackground, so it must not touch views directly; checkPlayServices posts its
     * dialog through runOnUiThread.
     */
    public void registerPushTopics() {
        if (!checkPlayServices()) {
            Log.e("Push","This Device is not supported for Push Notifications");
        } else {
            MyFCMTopics=GetMyFCMTopics();
            // An empty topic list means no registration service is started.
            if (MyFCMTopics.size() > 0) {
                //If device supports Google Play Services, register for push notifications
                Intent intent  = new Intent(this, FCMRegistrationService.class);
                intent.putStringArrayListExtra("topics",(ArrayList<String>)MyFCMTopics);
                startService(intent);
            }
        }
    }

    /**
     * Builds topic names from the role and the loaded lists. Example: a teacher in campus C1 and
     * class K1 gets allcampuses, C1, K1 and then the per-user hash. Any exception is swallowed, so
     * a partly built list can be returned.
     */
    private List<String> GetMyFCMTopics()
    {
        List<String> Topics=new ArrayList<>();
        try {
            String UserRole = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role");
//we will decide what to subscribe based on user role
            if (UserRole.equals(appUserRole.Superadmin)) {
                Topics.add(defaultTopics.AllCampuses);
                Topics.add(defaultTopics.AdminTopic);
            } else if (UserRole.equals(appUserRole.CampusManager)) {
                Topics.add(defaultTopics.AllCampuses);
                Topics.add(UserCampusID.get(0));
                Topics.add(UserCampusID.get(0)+"_manager");
            } else if (UserRole.equals(appUserRole.Teacher)) {
                Topics.add(defaultTopics.AllCampuses);
                Topics.add(UserCampusID.get(0));
                Topics.add(UserClassID.get(0));
            } else if (UserRole.equals(appUserRole.Parent)) {
                Topics.add(defaultTopics.AllCampuses);
                Topics.add(defaultTopics.PollTopic);
                // Every child's campus and class id is added, so siblings in one class produce
                // repeated topic entries.
                for(int i=0;i<UserCampusID.size();i++)
                {
                    Topics.add(UserCampusID.get(i));
                }
                for(int i=0;i<UserClassID.size();i++)
                {
                    Topics.add(UserClassID.get(i));
                }
            }

            // Hashids with the salt email plus "android" and a minimum length of 8 encodes the
            // fixed number 50. The same email always yields the same topic string, so it works as
            // a per-user channel.
            Hashids hashids = new Hashids( appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("email")+"android", 8);
            String id = hashids.encode(50L);
            Topics.add(id);

        }
        catch(Exception ex)
        {
        }
        return Topics;
    }
    /**
     * Returns true only when Play Services report SUCCESS. A user-resolvable error also shows the
     * library's error dialog on the UI thread.
     */
    private boolean checkPlayServices() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apiAvailability.getErrorDialog(MainActivity.this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });

            } else {

                Log.e("Push","This device is not supported for push notifications");
            }
            return false;
        }

        return true;
    }

    /**
     * Topic names shared by many users, compared and subscribed by GetMyFCMTopics.
     */
    public class Topics
    {
        String PollTopic="poll";
        String AdminTopic="admintopic";
        String AllCampuses="allcampuses";
    }
    /**
     * Compared with the "role" string in the user's registered scope to pick behaviour throughout
     * this activity.
     */
    public class userRole
    {
        String Superadmin="superadmin";
        String CampusManager="campusmanager";
        String Teacher="teacher";
        String Parent="parent";
    }
    /**
     * Compared with each post's "filetype" field in parseResult.
     */
    public class FileTypes
    {
        String Image="image";
        String Video="video";
        String Document="document";
    }

    /**
     * Fetches the parent_children links whose in side is this user and reads childArray from the
     * first one. Each entry costs two more synchronous queries, one for its campus document and
     * one for its class document. A missing link or an unresolved id throws, and the task's catch
     * turns that into result 0.
     */
    private List<Child> GetChildren(String username)
    {
        List<Child> children=new ArrayList<>();
        List<BaasLink> parentLinks;
            parentLinks = BaasLink.fetchAllSync(BaasQuery.builder()
                    .where("label='parent_children' and in.user.name = ?").whereParams(username).criteria()).value();
            for (int j = 0; j < parentLinks.get(0).in().asDocument().getArray("childArray").size(); j++) {
                JsonObject parentChild = parentLinks.get(0).in().asDocument().getArray("childArray").getObject(j);
                Child child = new Child();
                child.setStudentfullname(parentChild.getString("studentfullname"));
                child.setStudentic(parentChild.getString("studentic"));

                BaasQuery.Criteria FilterCriteriaCampus = BaasQuery.builder().where("id = ?").whereParams(parentChild.getString("campusid")).criteria();
                BaasResult<List<BaasDocument>> Campus = BaasDocument.fetchAllSync("Campuses", FilterCriteriaCampus);
                child.setCampusid(Campus.value().get(0).getId());
                child.setCampusname(Campus.value().get(0).getString("name"));

                BaasQuery.Criteria FilterCriteriaClass = BaasQuery.builder().where("id = ?").whereParams(parentChild.getString("classid")).criteria();
                BaasResult<List<BaasDocument>> Class = BaasDocument.fetchAllSync("Classes", FilterCriteriaClass);
                child.setClassid(Class.value().get(0).getId());
                child.setClassname(Class.value().get(0).getString("name"));
                // Children are numbered from 1 in array order.
                child.setNumber(j+1);
                children.add(child);
            }
        return children;
    }
    /**
     * Result codes: 0 failure, 1 success, 2 cancelled before any work. The execute parameters are
     * ignored, since everything comes from appUser and the outer fields.
     */
    public class FetchPostsTask extends AsyncTask<String, String, Integer>
    {
        String ErrorStatus="";
        String Action="";
        public FetchPostsTask(String action)
        {
            Action=action;
        }
        @Override
        protected Integer doInBackground(String... params) {
            try
            {

                // Checks the outer fetchpoststask field, which is the task StopRunningThreads
                // cancels.
                if(fetchpoststask.isCancelled())
                {
                    return 2;
                }
                String UserName = appUser.user.getName();
                String UserRole= appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role");
                // New list objects replace the old ones, so a refresh never appends to lists built
                // by an earlier load.
                UserCampusID=new ArrayList<String>();
                UserCampusName=new ArrayList<>();
                UserClassID=new ArrayList<>();
                UserClassName =new ArrayList<>();
                appUser.ClassIDs=new ArrayList<>();
                appUser.CampusIDs=new ArrayList<>();

                BaasResult<List<BaasLink>> PostLinkResult=null;



                // An unknown role leaves PostLinkResult null; calling isSuccess on it throws, and
                // the catch returns 0.
                if(UserRole.equals(appUserRole.Superadmin)) {
                 getAdminDetails();
                    PostLinkResult=getAllPostsForAdmin();
                }
                else if(UserRole.equals(appUserRole.CampusManager)) {

                    getCampusDetails(UserName,UserRole);
                    // A campus manager has no class, so the campus is repeated as its class entry.
                    UserClassID.add(UserCampusID.get(0));
                    UserClassName.add(UserCampusName.get(0));
                    PostLinkResult = getPostsForCampusManager();

                }
                else if(UserRole.equals(appUserRole.Teacher)) {
                    Log.e("Role Teacher",UserRole);
                    getCampusDetails(UserName,UserRole);
                    getClassDetails(UserName,UserRole);
                    PostLinkResult = getPostsForTeacher();
                }
                else if(UserRole.equals(appUserRole.Parent)) {
                    // Children are stored on appUser, and the class and campus ids are then
                    // re-read from the link by userid.
                    appUser.children=GetChildren(appUser.getAppUser().username);
                    getChildrenClassDetails();
                    PostLinkResult=getPostsForParent();
                }
               if(PostLinkResult.isSuccess()) {
                   // Topics are registered only after the role branch has filled the lists that
                   // GetMyFCMTopics reads.
                   registerPushTopics();
                   parseResult(PostLinkResult);
                   return 1;
               }
               else
               {
                   //Failed to Return SuccessFul Call
                   Log.e("Error -- ",PostLinkResult.error().toString());
                   return 0;
               }

            } catch (Exception e) {
                Log.e("Exception fetching --" , e.toString());
                return 0;
            }
        }
        @Override
        protected void onProgressUpdate(String... values) {
            // Triggered by publishProgress for each post added, so the loading indicators
            // disappear as soon as the first item is shown.
            super.onProgressUpdate(values);
            mSwipeRefreshLayout.setRefreshing(false);
            mProgressBar.setVisibility(View.GONE);
            txtLoading.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Only result 0 shows the toast; 1 and 2, and direct calls from StopRunningThreads,
            // update the views silently.
            if (result == 0) {
                Toast.makeText(MainActivity.this, "Failed to load posts!", Toast.LENGTH_SHORT).show();
            }
            mSwipeRefreshLayout.setRefreshing(false);
            mProgressBar.setVisibility(View.GONE);
            txtLoading.setVisibility(View.GONE);
            txtNoPosts.setVisibility(View.GONE);
            // The empty-feed message depends on items actually added, not on how many posts the
            // server returned.
            if(mGridData.size()==0)
            {
                //list is empty
                txtNoPosts.setVisibility(View.VISIBLE);
                isListViewEmpty = true;
            }
            else {
                //list has items
                txtNoPosts.setVisibility(View.INVISIBLE);
                isListViewEmpty = false;
            }
        }
        /**
         * Stores the raw result in MyApp, then walks the links in server order. Each link's in
         * side is the post document and its out side is the author user. Every non-superadmin
         * author costs one more synchronous campus query. An exception anywhere ends the loop, so
         * the remaining posts are dropped.
         */
        private void parseResult(BaasResult<List<BaasLink>> PostLink)
        {
            try
            {
                MyApp.setPostLinks(PostLink);
                int PostsCount = PostLink.value().size();
                Log.e("Post Count", String.valueOf(PostsCount));

                for (int k = 0; k < PostsCount; k++) {
                    String PostMessage=PostLink.value().get(k).in().asDocument().getString("message");
                    // Posts whose message has a YouTube address are skipped here and never reach
                    // mGridData.
                    if(PostMessage.contains("youtu.be/") || PostMessage.contains("youtube.com/"))
                    {
                        //post has a youtube link
                        //we will not show
                    }
                    else
                    {
                // The cancellation check sits inside the non-YouTube branch, so it runs once for
                // each post that would be shown.
                if(fetchpoststask.isCancelled())
                {
                    return;
                }
                        PostGridItem item = new PostGridItem();
                        String UserName = PostLink.value().get(k).in().asDocument().getString("username");
                        String FirstName = PostLink.value().get(k).out().toJson().getObject("visibleByRegisteredUsers").getString("firstname");
                        String RoleName = PostLink.value().get(k).out().toJson().getObject("visibleByRegisteredUsers").getString("role");
                        String UserImageID = PostLink.value().get(k).out().toJson().getObject("visibleByRegisteredUsers").getString("image");
                        String TimeStamp = PostLink.value().get(k).in().asDocument().getString("timestamp");
                        String CampusName="";
                        // Superadmin authors have no campus link, so their heading carries no
                        // campus part.
                        if(!RoleName.equals("superadmin"))
                        {
                            BaasResult<List<BaasLink>> CampusLink = GetCampusLink(UserName,RoleName);
                            if(CampusLink.isSuccess() && CampusLink.value().size() > 0) {
                                if(!"".equals(CampusLink.value().get(0).out().asDocument().getString("name"))) {
                                    CampusName = CampusLink.value().get(0).out().asDocument().getString("name");
                                    // Example: a campus named "north" becomes " , North"; an empty
                                    // name leaves CampusName blank.
                                    CampusName = " , "+CampusName.substring(0, 1).toUpperCase() + CampusName.substring(1);
                                }
                            }
                        }

                        if (UserImageID != null && !UserImageID.equals("")) {
                            item.setUserImageID(UserImageID);
                        }

                         //java first char capital
                        FirstName=FirstName.substring(0, 1).toUpperCase() + FirstName.substring(1);
                        RoleName=RoleName.substring(0, 1).toUpperCase() + RoleName.substring(1);

                        // Example: author "anna", role "teacher", campus "north" gives "Anna ,
                        // Teacher , North".
                        item.setFirstName(FirstName + " , "+RoleName +  CampusName);
                        item.setUserName(UserName);
                        item.setPostID(PostLink.value().get(k).in().getId());
                         item.setDestination("To : "+PostLink.value().get(k).in().asDocument().getString("destination"));
                         item.setPostMessage(PostLink.value().get(k).in().asDocument().getString("message"));
                        item.setFileType(PostLink.value().get(k).in().asDocument().getString("filetype"));
                        if(TimeStamp != null)
                        {
                            item.setPostedTime(TimeStamp);
                        }

                        if(PostLink.value().get(k).in().asDocument().getArray("files") != null)
                        {
                            int FilesCount = PostLink.value().get(k).in().asDocument().getArray("files").size();
                            // Each file id goes through setFileID; the type checks below read the
                            // ids back through getFileIDs.
                            for(int i=0;i<FilesCount;i++)
                            {
                                item.setFileID(PostLink.value().get(k).in().asDocument().getArray("files").getString(i));
                            }
                        }

                        if(item.getFileType().equals(fileType.Image))
                        {
                            if(item.getFileIDs().size()>0) {
                                // App code and session token are sent as query parameters, so the
                                // URI alone is enough to fetch the file.
                                String path = MyApp.FileURL + item.getFileIDs().get(0) + "?X-BAASBOX-APPCODE=" + MyApp.AppCode + "&X-BB-SESSION=" + appUser.user.getToken();
                                Log.e("Image URI----------",MyApp.FileURL + item.getFileIDs().get(0));
                                Uri imageURI = Uri.parse(path);
                                item.setImgPostURI(imageURI);
                            }
                        }
                        else if(item.getFileType().equals(fileType.Document))
                        {
                            if(PostLink.value().get(k).in().asDocument().getArray("filenames") != null)
                            {
                                int FilesCount = PostLink.value().get(k).in().asDocument().getArray("filenames").size();
                                for(int i=0;i<FilesCount;i++)
                                {
                                    item.setFileName(PostLink.value().get(k).in().asDocument().getArray("filenames").getString(i));
                                    // The document name is set again on every pass and always
                                    // equals the first file name.
                                    item.setDocumentName(item.getFileNames().get(0));
                                }
                            }

                        }
                        else if(item.getFileType().equals(fileType.Video))
                        {
                            // One file id is treated as an uploaded video file (type 0). Two ids
                            // mean the second is used as a YouTube video id (type 1). Any other
                            // count leaves the video fields unset.
                            if(item.getFileIDs().size()==1)
                            {
                                Log.e("Video File Type","0");
                                //one means it is a mp4 video file
                                Uri videoUri = Uri.parse(MyApp.FileURL+item.getFileIDs().get(0)+   "?X-BAASBOX-APPCODE="+MyApp.AppCode+"&X-BB-SESSION="+ appUser.user.getToken());
                                Log.e("Video File URI",MyApp.FileURL+item.getFileIDs().get(0));
                                item.setPostVideoURI(videoUri);
                                item.setVideoType(0);
                            }
                            else if(item.getFileIDs().size()==2)
                            {
                                Log.e("Video File Type","1");
                                //2 means it is a youtube video
                                item.setVideoID(item.getFileIDs().get(1));
                                item.setVideoType(1);
                                Log.e("Video ID Found ----------",item.getFileIDs().get(1));
                            }

                        }
                        // mGridData is changed only on the UI thread because the adapter reads it
                        // there; publishProgress then hides the loading indicators.
                        final PostGridItem finalItem = item;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mGridData.add(finalItem);
                                mGridAdapter.setGridData(mGridData);
                                publishProgress();
                            }
                        });
                    }}

            } catch (Exception ex) {
                Log.e("Exception  ",ex.toString());
            }
        }

/**
 * A superadmin has no links, so fixed entries stand for every campus and class.
 */
private void getAdminDetails()
{
    UserCampusID.add("allcampuses");
    UserCampusName.add("All Campuses");
    UserClassID.add("allcampuses");
    UserClassName.add("All Classes");
}
/**
 * Uses only the first campus link; with no link, get(0) throws and the task returns 0.
 */
private void getCampusDetails(String UserName,String UserRole)
{
    Log.e("Entered getcampus","success");
    BaasResult<List<BaasLink>> CampusLink = GetCampusLink(UserName,UserRole);
    appUser.CampusIDs.add(CampusLink.value().get(0).out().getId());
    UserCampusID.add(CampusLink.value().get(0).out().getId());
    UserCampusName.add( CampusLink.value().get(0).out().asDocument().getString("name"));
}
/**
 * Adds the campus and then the class, keeping index 0 aligned across all four lists for teachers.
 */
private void getClassDetails(String UserName,String UserRole)
{
    BaasResult<List<BaasLink>> CampusLink = GetCampusLink(UserName,UserRole);
    UserCampusID.add(CampusLink.value().get(0).out().getId());
    UserCampusName.add( CampusLink.value().get(0).out().asDocument().getString("name"));
    BaasResult<List<BaasLink>> ClassLink = GetClassLink(UserName,UserRole);
    if(ClassLink!=null)
    {
        appUser.ClassIDs.add(ClassLink.value().get(0).out().getId());
        UserClassID.add(ClassLink.value().get(0).out().getId());
        UserClassName.add( ClassLink.value().get(0).out().asDocument().getString("name"));
        Log.e("Class Details",ClassLink.value().get(0).out().getId() +" -- "+ ClassLink.value().get(0).out().asDocument().getString("name"));
    }
    else
    {
        Log.e("Class ID","Null");
    }
}

/**
 * Entries are index-aligned: UserCampusID[i] and UserClassID[i] belong to child i, and both name
 * lists get "Nill" for each child. childCount comes from the first link's childArray, and
 * getPostsForParent uses that count.
 */
private void getChildrenClassDetails()
{
    BaasQuery.Criteria FilterForChildren = BaasQuery.builder().where("label ='parent_children' and in.id='"+appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("userid")+"'").criteria();
    BaasResult<List<BaasLink>> ChildrenLink = BaasLink.fetchAllSync(FilterForChildren);
    childCount=ChildrenLink.value().get(0).in().asDocument().getArray("childArray").size();

    for(int i=0;i<childCount;i++)
    {
        appUser.ClassIDs.add(ChildrenLink.value().get(0).in().asDocument().getArray("childArray").getObject(i).getString("classid"));
        UserClassID.add(ChildrenLink.value().get(0).in().asDocument().getArray("childArray").getObject(i).getString("classid"));
        UserCampusID.add(ChildrenLink.value().get(0).in().asDocument().getArray("childArray").getObject(i).getString("campusid"));
        UserCampusName.add("Nill");
        UserClassName.add("Nill");
    }

}

/**
 * Every post link, newest first, with no campus or class filter.
 */
private BaasResult<List<BaasLink>> getAllPostsForAdmin()
{
    BaasQuery.Criteria FilterForSuperAdmin = BaasQuery.builder().orderBy("_creation_date desc").where("label ='post'").criteria();
    BaasResult<List<BaasLink>> PostLink = BaasLink.fetchAllSync(FilterForSuperAdmin);
    Log.e("No of Posts",String.valueOf(PostLink.value().size()));
    return PostLink;
}
/**
 * Example for campus C1: posts for all campuses and classes, posts with campusid C1 and classid
 * C1, or any post with campusid C1. The last term already matches every post in that campus.
 */
private BaasResult<List<BaasLink>> getPostsForCampusManager()
{
    BaasQuery.Criteria FilterForCampusManager = BaasQuery.builder().orderBy("_creation_date desc").where("label ='post' and (out.campusid ='allcampuses' and out.classid ='allcampuses' or out.campusid ='"+UserCampusID.get(0)+"' and out.classid ='"+UserCampusID.get(0)+"' or out.campusid ='"+UserCampusID.get(0)+"')").criteria();
    return BaasLink.fetchAllSync(FilterForCampusManager);
}
/**
 * Matches posts for all campuses, posts for the teacher's own class, and campus-wide posts whose
 * classid equals the campus id.
 */
private BaasResult<List<BaasLink>> getPostsForTeacher()
{
    BaasQuery.Criteria FilterForTeacher = BaasQuery.builder().orderBy("_creation_date desc").where("label ='post' and (out.campusid ='allcampuses' and out.classid ='allcampuses' or out.campusid ='"+UserCampusID.get(0)+"' and out.classid ='"+UserClassID.get(0)+"' or out.campusid ='"+UserCampusID.get(0)+"' and out.classid ='"+UserCampusID.get(0)+"')").criteria();
    return BaasLink.fetchAllSync(FilterForTeacher);
}
    /**
     * Example with one child in campus C1, class K1: the query adds " or out.campusid ='C1' and
     * out.classid ='K1' or out.campusid ='C1' and out.classid ='C1'" before the closing bracket.
     * In this SQL-style filter "and" binds tighter than "or".
     */
    private BaasResult<List<BaasLink>> getPostsForParent()
    {
        //posts for all campuses, then for each child's campus and class
        String OrQuery="label ='post' and (out.campusid ='allcampuses' and out.classid ='allcampuses'";
        for(int i=0;i<childCount;i++)
        {
            OrQuery+= " or out.campusid ='"+UserCampusID.get(i)+"' and out.classid ='"+UserClassID.get(i)+"' or out.campusid ='"+UserCampusID.get(i)+"' and out.classid ='"+UserCampusID.get(i)+"'";
        }
        OrQuery+=")";
        BaasQuery.Criteria FilterForParent = BaasQuery.builder().orderBy("_creation_date desc").where(OrQuery).criteria();
        return BaasLink.fetchAllSync(FilterForParent);
    }

    }

}
