/*
 * Shows the signed-in user a list of people they can chat with, chosen by the user's role.
 * onCreate reads the role and email from appUser.user, binds an adapter to an empty list, starts
 * FetchUsersTask and shows a spinner. The task first copies every stored message from the local
 * database into MyApp. It then runs blocking BaasBox queries for the role's contact groups and
 * collects everyone except the signed-in user. Back on the main thread it hides the spinner,
 * appends those users to the adapter's list and refreshes the view. Leaving through the back key
 * or the home click handler plays a reverse slide animation.
 */
package com.valnetra;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonObject;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

public class ChatUserListing  extends AppCompatActivity {

    /**
     * Backing list of the adapter. It starts empty and is only appended to, once per task run, in
     * onPostExecute.
     */
    public ArrayList<ChatUser> mGridData;
    public ChatUserItemAdapter mGridAdapter;

    ListView UsersListView;
    private TextView txtLoading;
    private ProgressBar mProgressBar;
    /**
     * doInBackground checks for cancellation through this field rather than through its own
     * instance, so the field must point at the running task before execute is called; onCreate
     * assigns it just before execute.
     */
    FetchUsersTask fetchuserstask;

    /**
     * Read once in onCreate. The role alone picks which set of queries the task runs.
     */
    String AppUserRole;
    String AppUserEmail;

    /**
     * Used only by LoadMessages, to get the message DAO.
     */
    AppDBHelper dbhelper = AppDBHelper.getInstance(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_user_listing);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Entry slide animation. onBackPressed plays the mirror pair, so leaving slides the other
        // way.
        overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtLoading = (TextView) findViewById(R.id.txtLoading);

        UsersListView = (ListView) findViewById(R.id.ChatUsersListView);

        // appUser.user must be non-null here, or onCreate throws. A role other than superadmin,
        // campusmanager, teacher or parent matches no branch in the task, so the list stays empty.
        AppUserRole = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role");
        AppUserEmail = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("email");

        mGridData = new ArrayList<>();
        // The adapter is built on the same mGridData list that onPostExecute later appends the
        // task's users to, on the main thread, and then notifies the adapter.
        mGridAdapter = new ChatUserItemAdapter(this, R.layout.layout_chatuser, mGridData);
        UsersListView.setAdapter(mGridAdapter);

        // The task ignores its String params, so execute is called with none.
        fetchuserstask = new FetchUsersTask();
        fetchuserstask.execute();

        // These are made visible after execute is called, but onPostExecute runs on this same main
        // thread and cannot start until onCreate returns. So it always hides them afterwards and
        // never before.
        mProgressBar.setVisibility(View.VISIBLE);
        txtLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View so it can serve as a click handler. Going through onBackPressed keeps the exit
     * animation in one place.
     */
    public void BackToHome_Click(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so that the transition applies to this activity's exit.
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
    }

    /**
     * The BaasBox calls in here use fetchAllSync, which blocks. That is why they must stay in
     * doInBackground, off the UI thread. Results are gathered in Users and moved into mGridData
     * in onPostExecute, on the main thread, where the views are touched.
     */
    public class FetchUsersTask extends AsyncTask<String, String, Integer> {

        String ErrorStatus = "";
        /**
         * Written only on the background thread and read only in onPostExecute, so the adapter's
         * list is never changed off the main thread.
         */
        ArrayList<ChatUser> Users = new ArrayList<>();

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // A cancelled run returns 2. Every other path returns 0, even after an exception.
                // onPostExecute ignores the value and always shows whatever Users holds.
                if (fetchuserstask.isCancelled()) {
                    // For a cancelled task AsyncTask calls onCancelled instead of onPostExecute,
                    // so this value never reaches onPostExecute and nothing is added to the list.
                    return 2;
                }
                else {

                    // Runs before any user query, for every role. Its own catch handles
                    // SQLException, so a database error there does not stop the user fetch.
                    LoadMessages();

                    // The role match is case-sensitive. A null role throws here, and the outer
                    // catch returns with Users still empty.
                    if(AppUserRole.equals("superadmin")){
                        AddUserToGridData(GetUsersForSuperadmin());
                    }
                    else if(AppUserRole.equals("campusmanager")){
                        // Only the first campus ID is used. An empty CampusIDs list throws
                        // IndexOutOfBoundsException, which is caught below, and no users are
                        // added.
                        AddUserToGridData(getUsersForCampusManager(appUser.CampusIDs.get(0)));
                    }
                    else if(AppUserRole.equals("teacher")){
                        // Teachers query with all of their campus IDs and class IDs.
                        AddUserToGridData(getUsersForTeacher(appUser.CampusIDs, appUser.ClassIDs));
                    }
                    else if(AppUserRole.equals("parent")){
                        // Parent queries are built from appUser.children, not from the ID lists on
                        // appUser.
                        AddUserToGridData(getUsersForParent());
                    }

                    return 0;
                }
            } catch (Exception ex) {
                // Users added before the exception stay in Users and are still shown.
                Log.e("Exception fetching --",ex.toString());
                return 0;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            mProgressBar.setVisibility(View.GONE);
            txtLoading.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Integer Result) {

            mProgressBar.setVisibility(View.GONE);
            txtLoading.setVisibility(View.GONE);

            // mGridData is already the adapter's list. The users are added to it here, on the main
            // thread, and the same list is handed back before the refresh.
            mGridData.addAll(Users);
            mGridAdapter.setGridData(mGridData);
            mGridAdapter.notifyDataSetChanged();
        }

        /**
         * Replaces MyApp's message list with every appMessage row. The cast needs queryForAll to
         * return an ArrayList. Any exception other than SQLException escapes this method, and the
         * outer catch in doInBackground then skips all user loading.
         */
        protected void LoadMessages(){
            List<appMessage> Messages;
            try {

                final Dao<appMessage, Integer> MessageDao = dbhelper.getMessageDao();
                Messages = MessageDao.queryForAll();
                MyApp.setMessages((ArrayList<appMessage>) Messages);
                Log.e("Messages Count", String.valueOf(MyApp.getMessages().size()));
            }
            catch (java.sql.SQLException es){
                Log.e("MessageSave Error " ,es.toString());
            }
        }

        /**
         * Appends users to Users and leaves the signed-in user out by comparing emails. Entries are never
         * cleared or de-duplicated. A null list, or a user with a null Email, throws; the
         * exception is caught here, and the rest of that list is skipped.
         */
        private void AddUserToGridData(List<ChatUser> ChatUsers){
            try {
                for (ChatUser Chatuser : ChatUsers) {
                    // The check uses equals, so letter case matters: an entry whose email differs
                    // from the signed-in user's only in case is kept.
                    if(!Chatuser.Email.equals(appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("email")))
                        Users.add(Chatuser);
                }
            }
            catch (Exception ex){
                Log.e("Exception in AddUserToGridData --",ex.toString());
            }
        }

        /**
         * Order is superadmins, then campus managers and teachers, then parents, with no
         * de-duplication. None of the three fetches catches errors, so a failure in any of them
         * reaches doInBackground before AddUserToGridData runs, and this role gets no users at
         * all.
         */
        private List<ChatUser> GetUsersForSuperadmin(){
            List<ChatUser> users = new ArrayList<ChatUser>();

            List<ChatUser> SuperAdmins = getAllSuperadmins();
            List<ChatUser> Teachers = getAllCampusManagersandTeachers();
            List<ChatUser> Parents = getAllParents();

            for (ChatUser item : SuperAdmins) {
                users.add(item);
            }
            for (ChatUser item : Teachers) {
                users.add(item);
            }
            for (ChatUser item : Parents) {
                users.add(item);
            }

            return users;
        }

        /**
         * getTeachersInCampus returns null on any error. That null makes the loop over Teachers
         * throw, the exception reaches doInBackground, and no users are added.
         */
        private List<ChatUser> getUsersForCampusManager(String CampusID){
            List<ChatUser> users = new ArrayList<ChatUser>();

            List<ChatUser> SuperAdmins = getAllSuperadmins();
            List<String> CampusIDs =new ArrayList<String>();
            CampusIDs.add(CampusID);

            // The single campus is wrapped in a list because getTeachersInCampus builds its OR
            // filter from a list.
            List<ChatUser> Teachers = getTeachersInCampus(CampusIDs);
            List<ChatUser> Parents = getParentsInCampus(CampusID);

            for (ChatUser item : SuperAdmins) {
                users.add(item);
            }
            for (ChatUser item : Teachers) {
                users.add(item);
            }
            for (ChatUser item : Parents) {
                users.add(item);
            }
            return users;
        }

        /**
         * Order is superadmins, campus managers, teachers, then parents. If the signed-in teacher
         * comes back among Teachers, AddUserToGridData's email check removes them. A null from any
         * of the null-returning helpers makes its loop throw, and the whole result is lost.
         */
        private List<ChatUser> getUsersForTeacher(List<String> CampusID, List<String> ClassIDs){
            List<ChatUser> users = new ArrayList<ChatUser>();

            List<ChatUser> SuperAdmins = getAllSuperadmins();
            List<ChatUser> CampusManagers = getCampusManagersInCampus(CampusID);
            List<ChatUser> Teachers = getTeachersInClass(ClassIDs);
            List<ChatUser> Parents = getParentsInClass(ClassIDs);

            for (ChatUser item : SuperAdmins) {
                users.add(item);
            }
            for (ChatUser item : CampusManagers) {
                users.add(item);
            }
            for (ChatUser item : Teachers) {
                users.add(item);
            }
            for (ChatUser item : Parents) {
                users.add(item);
            }
            return users;
        }

        /**
         * Parents get superadmins, the campus managers of their children's campuses and the
         * teachers of their children's classes. No other parents are fetched.
         */
        private List<ChatUser> getUsersForParent(){
            List<ChatUser> users = new ArrayList<ChatUser>();

            List<ChatUser> SuperAdmins = getAllSuperadmins();
            List<ChatUser> CampusManagers ;
            List<ChatUser> Teachers;

            List<String> CampusIDs =new ArrayList<String>();
            List<String> ClassIDs =new ArrayList<String>();

            // Siblings in the same campus add the same ID twice, which only repeats a clause in
            // the OR filter. With no children both ID lists stay empty, and the filter builders
            // need at least one ID.
            for (Child child: appUser.children) {
                CampusIDs.add(child.getCampusid());
            }
            CampusManagers = getCampusManagersInCampus(CampusIDs);

            for (Child child: appUser.children) {
                ClassIDs.add(child.getClassid());
            }
            Teachers = getTeachersInClass(ClassIDs);

            for (ChatUser item : SuperAdmins) {
                users.add(item);
            }
            for (ChatUser item : CampusManagers) {
                users.add(item);
            }
            for (ChatUser item : Teachers) {
                users.add(item);
            }
            return users;
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////////////////////////Load Users from BaasBox////////////////////////////
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        private List<ChatUser> getAllSuperadmins() {
            List<ChatUser> superadmins = new ArrayList<ChatUser>();

            BaasQuery.Criteria queryFilter =  BaasQuery.builder()
                    .where("visibleByRegisteredUsers.role='superadmin'")
                    .criteria();
            BaasResult<List<BaasUser>> queryResult = BaasUser.fetchAllSync(queryFilter);
            List<BaasUser> superadminLinks = queryResult.value();
            Log.e("Superadmins Count", String.valueOf(queryResult.value().size()));

            for(int i=0; i< superadminLinks.size(); i++) {
                ChatUser user = new ChatUser();
                user.setFirstName(superadminLinks.get(i).getScope(BaasUser.Scope.REGISTERED).getString("firstname"));
                user.setCampusName("");
                user.setEmail(superadminLinks.get(i).getScope(BaasUser.Scope.REGISTERED).getString("email"));
                user.setRole("Super Admin");
                user.setFCMToken(superadminLinks.get(i).getScope(BaasUser.Scope.REGISTERED).getString("registrationToken"));

                if(superadminLinks.get(i).getStatus().toLowerCase().equals("active"))
                    superadmins.add(user);
            }
            return superadmins;
        }
        /**
         * Each parent_children link yields one entry, built from the link's out() document. A
         * parent with several such links therefore appears several times.
         */
        private List<ChatUser> getAllParents(){
            List<ChatUser> parents = new ArrayList<ChatUser>();

            BaasQuery.Criteria queryFilter = BaasQuery.builder()
                    .where("label='parent_children'")
                    .criteria();

            BaasResult<List<BaasLink>> queryResult = BaasLink.fetchAllSync(queryFilter);
            List<BaasLink> parentLinks = queryResult.value();

            for(int i=0; i< parentLinks.size(); i++) {
                ChatUser user = new ChatUser();
                user.setId(parentLinks.get(i).out().toJson().getString("id"));
                user.setFirstName(parentLinks.get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("firstname"));
                user.setCampusName("");
                user.setEmail(parentLinks.get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("email"));
                user.setRole(MyApp.GetFormatedString(parentLinks.get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("role")));
                user.setFCMToken(parentLinks.get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("registrationToken"));

                if(parentLinks.get(i).out().toJson().getObject("user").getString("status").toLowerCase().equals("active"))
                    parents.add(user);
            }

            return parents;
        }
        private List<ChatUser> getAllCampusManagersandTeachers(){
            List<ChatUser> Staffs  = new ArrayList<ChatUser>();

            // Ordering by label puts campusmanager links before teacher links, because c sorts
            // before t.
            BaasQuery.Criteria queryFilter =  BaasQuery.builder()
                    .where("label='campusmanager' or label='teacher'")
                    .orderBy("label")
                    .criteria();
            BaasResult<List<BaasLink>> queryResult = BaasLink.fetchAllSync(queryFilter);
            List<BaasLink> userLinks = queryResult.value();

            for(int i=0; i< userLinks.size(); i++) {
                ChatUser user = new ChatUser();
                // Person fields come from the link's in() document and the campus name from out().
                // Only this fetch sets an image ID, and it sets no user ID.
                user.setFirstName(userLinks.get(i).in().toJson().getObject("visibleByRegisteredUsers").getString("firstname"));

                String CampusName =  userLinks.get(i).out().toJson().getString("name");
                // A null campus name is stored as an empty string.
                if(CampusName!=null && CampusName!="")
                    user.setCampusName(userLinks.get(i).out().toJson().getString("name"));
                else
                    user.setCampusName("");

                user.setEmail(userLinks.get(i).in().toJson().getObject("visibleByRegisteredUsers").getString("email"));
                user.setRole(MyApp.GetFormatedString(userLinks.get(i).in().toJson().getObject("visibleByRegisteredUsers").getString("role")));
                user.setUserImageID(userLinks.get(i).in().toJson().getObject("visibleByRegisteredUsers").getString("image"));

                if(userLinks.get(i).in().toJson().getObject("user").getString("status").toLowerCase().equals("active"))
                    Staffs.add(user);
            }
            return Staffs;
        }
        /**
         * Returns null rather than an empty list after any exception, including a failed query.
         * Callers loop over the result directly, so a null makes them throw.
         */
        private List<ChatUser> getCampusManagersInCampus(List<String> CampusIds){
            List<ChatUser> list = null;
            try {
                list = new ArrayList<ChatUser>();

                String FilterString = "label='campusmanager' and (";
                Log.e("CampusIds Size", String.valueOf(CampusIds.size()));
                for(int k=0;k<CampusIds.size();k++){
                    FilterString = FilterString + "in.id='" + CampusIds.get(k) + "' or ";
                }

                // The loop appends one clause per ID, and this trim drops the final " or " (four
                // characters). For ["c1","c2"] the filter becomes label='campusmanager' and
                // (in.id='c1' or in.id='c2'). With an empty list there is no trailing " or ", so
                // the trim cuts into " and (" instead; the list must be non-empty.
                FilterString = FilterString.substring(0, FilterString.length() - 4);
                FilterString = FilterString + ")";

                Log.e("Filter String", FilterString);

                BaasQuery.Criteria queryFilter = BaasQuery.builder()
                        .where(FilterString)
                        .criteria();

                BaasResult<List<BaasLink>> queryResult = BaasLink.fetchAllSync(queryFilter);
                List<BaasLink> userLinks = queryResult.value();
                Log.e("Campus Manager Count", String.valueOf(queryResult.value().size()));

                for (int i = 0; i < userLinks.size(); i++) {
                    ChatUser user = new ChatUser();
                    user.setId(userLinks.get(i).in().toJson().getString("id"));
                    user.setFirstName(userLinks.get(i).in().toJson().getObject("visibleByRegisteredUsers").getString("firstname"));
                    user.setEmail(userLinks.get(i).in().toJson().getObject("visibleByRegisteredUsers").getString("email"));
                    // Unlike getAllCampusManagersandTeachers, this stores the role as it comes
                    // back, without MyApp.GetFormatedString.
                    user.setRole(userLinks.get(i).in().toJson().getObject("visibleByRegisteredUsers").getString("role"));

                    String CampusName =  userLinks.get(i).out().toJson().getString("name");
                    if(CampusName!=null && CampusName!="")
                        user.setCampusName(userLinks.get(i).out().toJson().getString("name"));
                    else
                        user.setCampusName("");

                    if(userLinks.get(i).in().toJson().getObject("user").getString("status").toLowerCase().equals("active"))
                        list.add(user);
                }
            }
            catch (Exception ex){
                Log.e("Exception in getCampusManagersInCampus", ex.toString());
                list = null;
            }
            return list;
        }
        /**
         * Same filter building, four-character trim, field mapping and null-on-error rule as
         * getCampusManagersInCampus, with the label teacher.
         */
        private List<ChatUser> getTeachersInCampus(List<String> CampusIds){
            List<ChatUser> list = null;
            try {
                list = new ArrayList<ChatUser>();

                String FilterString = "label='teacher' and (";
                Log.e("CampusIds Size", String.valueOf(CampusIds.size()));
                for(int k=0;k<CampusIds.size();k++){
                    FilterString = FilterString + "in.id='" + CampusIds.get(k) + "' or ";
                }

                FilterString = FilterString.substring(0, FilterString.length() - 4);
                FilterString = FilterString + ")";

                Log.e("Filter String", FilterString);

                BaasQuery.Criteria queryFilter = BaasQuery.builder()
                        .where(FilterString)
                        .criteria();

                BaasResult<List<BaasLink>> queryResult = BaasLink.fetchAllSync(queryFilter);
                List<BaasLink> userLinks = queryResult.value();
                Log.e("Campus Manager Count", String.valueOf(queryResult.value().size()));

                for (int i = 0; i < userLinks.size(); i++) {
                    ChatUser user = new ChatUser();
                    user.setId(userLinks.get(i).in().toJson().getString("id"));
                    user.setFirstName(userLinks.get(i).in().toJson().getObject("visibleByRegisteredUsers").getString("firstname"));
                    user.setEmail(userLinks.get(i).in().toJson().getObject("visibleByRegisteredUsers").getString("email"));
                    user.setRole(userLinks.get(i).in().toJson().getObject("visibleByRegisteredUsers").getString("role"));

                    String CampusName =  userLinks.get(i).out().toJson().getString("name");
                    if(CampusName!=null && CampusName!="")
                        user.setCampusName(userLinks.get(i).out().toJson().getString("name"));
                    else
                        user.setCampusName("");

                    if(userLinks.get(i).in().toJson().getObject("user").getString("status").toLowerCase().equals("active"))
                        list.add(user);
                }
            }
            catch (Exception ex){
                Log.e("Exception in getCampusManagersInCampus", ex.toString());
                list = null;
            }
            return list;
        }
        /**
         * Walks every parent_children link and each child in the childArray of the link's in()
         * document. isAvailable is reset after each add, so a parent is added once per child in
         * campusID. Example: childArray campusids [c1, c2, c1] with campusID c1 adds that parent
         * twice. There is no catch, so a child without a campusid throws to the caller.
         */
        private List<ChatUser> getParentsInCampus(String campusID)
        {
            List<ChatUser> parents = new ArrayList<ChatUser>();

            boolean isAvailable=false;
            BaasQuery.Criteria queryFilter = BaasQuery.builder()
                    .where("label='parent_children'")
                    .criteria();

            BaasResult<List<BaasLink>> queryResult = BaasLink.fetchAllSync(queryFilter);
            List<BaasLink> parentLinks = queryResult.value();

            for (int i = 0; i < parentLinks.size(); i++) {
                for(int j=0; j < parentLinks.get(i).in().asDocument().getArray("childArray").size(); j++){
                    if (parentLinks.get(i).in().asDocument().getArray("childArray").getObject(j).getString("campusid").equals(campusID))
                        isAvailable = true;

                    if(isAvailable){
                        ChatUser user = new ChatUser();

                        user.setFirstName(parentLinks.get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("firstname"));
                        // The campus name is read from the parent's own registered scope, not from
                        // the matched child.
                        user.setCampusName(parentLinks.get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("name"));
                        user.setEmail(parentLinks.get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("email"));
                        user.setRole(parentLinks.get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("role"));
                        user.setFCMToken(parentLinks.get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("registrationToken"));

                        if(parentLinks.get(i).out().toJson().getObject("user").getString("status").toLowerCase().equals("active"))
                            parents.add(user);

                        isAvailable = false;
                    }
                }
            }
            return parents;
        }
        /**
         * Builds the same OR filter over class IDs, with the label teacherclass, and returns null
         * after any exception.
         */
        private List<ChatUser> getTeachersInClass(List<String> ClassIds)
        {
            List<ChatUser> users = null;
            try {
                users = new ArrayList<ChatUser>();

                String FilterString = "label='teacherclass' and (";
                Log.e("ClassIds Size", String.valueOf(ClassIds.size()));
                for(int k=0;k<ClassIds.size();k++){
                    FilterString = FilterString + "in.id='" + ClassIds.get(k) + "' or ";
                }

                FilterString = FilterString.substring(0, FilterString.length() - 4);
                FilterString = FilterString + ")";

                Log.e("Filter String", FilterString);

                BaasQuery.Criteria queryFilter = BaasQuery.builder()
                        .where(FilterString)
                        .criteria();

                BaasResult<List<BaasLink>> queryResult = BaasLink.fetchAllSync(queryFilter);
                List<BaasLink> userLinks = queryResult.value();
                Log.e("Teachars Count", String.valueOf(queryResult.value().size()));

                for (int i = 0; i < userLinks.size(); i++) {
                    ChatUser user = new ChatUser();

                    user.setId(userLinks.get(i).in().toJson().getString("id"));
                    user.setFirstName(userLinks.get(i).in().toJson().getObject("visibleByRegisteredUsers").getString("firstname"));
                    user.setEmail(userLinks.get(i).in().toJson().getObject("visibleByRegisteredUsers").getString("email"));
                    user.setRole(userLinks.get(i).in().toJson().getObject("visibleByRegisteredUsers").getString("role"));

                    // Class and campus names are filled only from entries in appUser.children
                    // whose classid equals the link's out() id. The last match wins, and with no
                    // match both stay unset.
                    for (Child child: appUser.children ) {
                        if(child.getClassid().equals(userLinks.get(i).out().toJson().get("id"))){
                            user.setClassName(child.getClassname());
                            user.setCampusName(child.getCampusname());
                        }
                    }

                    if(userLinks.get(i).in().toJson().getObject("user").getString("status").toLowerCase().equals("active"))
                        users.add(user);
                }
            }
            catch (Exception ex){
                Log.e("Exception in getCampusManagersInCampus", ex.toString());
                users = null;
            }
            return users;
        }
        /**
         * Adds a parent once for each matching pair of child and class ID. Example: with classIDs
         * [k1, k2], children in k2 and k1 add that parent twice, and a child in k3 adds nothing.
         * Unlike getParentsInCampus, no FCM token is set. Returns null after any exception.
         */
        private List<ChatUser> getParentsInClass(List<String> classIDs)
        {
            List<ChatUser> list= null;
            try {
                list = new ArrayList<ChatUser>();
                boolean isAvailable=false;
                BaasQuery.Criteria queryFilter = BaasQuery.builder()
                        .where("label='parent_children'")
                        .criteria();

                BaasResult<List<BaasLink>> queryResult = BaasLink.fetchAllSync(queryFilter);
                List<BaasLink> parentLinks = queryResult.value();

                for (int i = 0; i < parentLinks.size(); i++) {
                    for (int j = 0; j < parentLinks.get(i).in().asDocument().getArray("childArray").size(); j++) {

                        JsonObject child = parentLinks.get(i).in().asDocument().getArray("childArray").getObject(j);

                        for(int k=0; k < classIDs.size(); k++){
                            if (child.getString("classid").equals(classIDs.get(k))){
                                Log.e("Has Clild", "1");
                                isAvailable = true;
                            }

                            if (isAvailable) {
                                ChatUser user = new ChatUser();

                                user.setFirstName(parentLinks.get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("firstname"));
                                user.setCampusName(parentLinks.get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("name"));
                                user.setEmail(parentLinks.get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("email"));
                                user.setRole(parentLinks.get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("role"));

                                if (parentLinks.get(i).out().toJson().getObject("user").getString("status").toLowerCase().equals("active"))
                                    list.add(user);

                                isAvailable = false;
                            }
                        }
                    }
                }
                Log.e("Parents Count", String.valueOf(list.size()));

            }
            catch (Exception ex){
                Log.e("Exception in getParentsInClass", ex.toString());
                list = null;
            }

            return list;
        }

    }

}
