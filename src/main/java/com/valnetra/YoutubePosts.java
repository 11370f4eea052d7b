/*
 * Activity that lists only the posts whose message contains a YouTube link. onCreate hands the
 * adapter the same mGridData list, then starts FetchYoutubePostsTask. On a worker thread the task
 * fetches post links from MyApp.getPostLinks and builds a PostGridItem for each matching post. It
 * posts each item to the UI thread, where it is appended and the adapter refreshed. When the task
 * finishes, the progress views are hidden, an empty list shows the "no posts" text, and a failure
 * shows a toast.
 */
package com.valnetra;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;

import java.util.ArrayList;
import java.util.List;

public class YoutubePosts extends AppCompatActivity {

    MainActivity.userRole appUserRole;
    FetchYoutubePostsTask fetchpoststask;
    private TextView txtLoading, txtNoPosts;
    public YoutubePostGridViewAdapter mGridAdapter;
    public ArrayList<PostGridItem> mGridData;
    public ListView mListView;

    private ProgressBar mProgressBar;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Starts true and is set by onPostExecute from the list size once the fetch ends.
     */
    Boolean isListViewEmpty = true;

    String  email;
    public ImageView ProfileImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_posts);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Reads the email from the signed-in user's registered scope, so appUser.user must be set
        // before this activity starts.
        email = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("email");

        ProfileImage = (ImageView)findViewById(R.id.profile_imageView_drawer);

        mListView = (ListView) findViewById(R.id.gridView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtLoading = (TextView) findViewById(R.id.txtLoading);
        txtNoPosts = (TextView) findViewById(R.id.txtNoPosts);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);

        mGridData = new ArrayList<PostGridItem>();
        // The adapter and the task share this one list instance.
        mGridAdapter = new YoutubePostGridViewAdapter(this, R.layout.youtube_post_layout, mGridData);

        mListView.setAdapter(mGridAdapter);
        // On API levels above 9, the main thread's StrictMode policy is replaced by one that
        // permits all operations, so disk or network work on this thread is not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        fetchpoststask = new FetchYoutubePostsTask("ADD");
        // An AsyncTask instance can run only once, so each onCreate creates a new task.
        fetchpoststask.execute();

    }


    public void BackToHome_Click(View v)
    {
        onBackPressed();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);

    }

    /**
     * doInBackground returns 1 after parsing, 2 if the task was already cancelled, and 0 when an
     * exception escapes.
     */
    public class FetchYoutubePostsTask extends AsyncTask<String, String, Integer> {
        String ErrorStatus = "";
        String Action = "";
        public FetchYoutubePostsTask(String action)
        {
            Action = action;
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Checks the activity's fetchpoststask field rather than this object. The two are
                // the same task when it was started from onCreate.
                if (fetchpoststask.isCancelled()) {
                    return 2;
                } else {
                    BaasResult<List<BaasLink>> PostLinkResult = MyApp.getPostLinks();
                    parseResult(PostLinkResult);
                    return 1;
                }
            } catch (Exception e) {
                Log.e("Exception fetching --", e.toString());
            }
            // Reached only after an exception has been caught above.
            return 0;
        }

        /**
         * Triggered through publishProgress after each appended item. The first one hides the
         * spinner and loading text, so rows appear while parsing continues.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            mSwipeRefreshLayout.setRefreshing(false);
            mProgressBar.setVisibility(View.GONE);
            txtLoading.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only result 0 shows the toast.
            if (result == 0)
                Toast.makeText(YoutubePosts.this, "Failed to load posts!", Toast.LENGTH_SHORT).show();
            mSwipeRefreshLayout.setRefreshing(false);
            mProgressBar.setVisibility(View.GONE);
            txtLoading.setVisibility(View.GONE);
            txtNoPosts.setVisibility(View.GONE);
            // Counts the items appended by the runnables that were posted while parsing.
            if (mGridData.size() == 0) {
                txtNoPosts.setVisibility(View.VISIBLE);
                isListViewEmpty = true;
            } else {
                // A non-empty list ends with the text INVISIBLE, which keeps its layout space,
                // replacing the GONE set just above.
                txtNoPosts.setVisibility(View.INVISIBLE);
                isListViewEmpty = false;

            }
        }

        /**
         * For each link it reads the message from the in document and skips posts without a
         * YouTube link. Author fields come from the out side's visibleByRegisteredUsers object.
         */
        private void parseResult(final BaasResult<List<BaasLink>> PostLink) {
            try {

                // The result's value() is read again for every field of every link.
                int postsCount = PostLink.value().size();
                Log.e("Animation Post Count",String.valueOf(postsCount));
                for (int i = 0; i < postsCount; i++) {
                    String PostMessage = PostLink.value().get(i).in().asDocument().getString("message");
                    if (PostMessage != null && (PostMessage.contains("youtu.be/") || PostMessage.contains("youtube.com/"))) {
                        // Cancellation is checked only for matching posts. It stops the loop, and
                        // items already posted stay in the list.
                        if (fetchpoststask.isCancelled()) {
                            break;
                        } else {
                            final PostGridItem item = new PostGridItem();
                            String UserName = PostLink.value().get(i).in().asDocument().getString("username");
                            String FirstName = PostLink.value().get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("firstname");
                            String RoleName = PostLink.value().get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("role");
                            String UserImageID = PostLink.value().get(i).out().toJson().getObject("visibleByRegisteredUsers").getString("image");
                            String TimeStamp = PostLink.value().get(i).in().asDocument().getString("timestamp");

                            String CampusName = "";
                            // The image ID is set only when it is non-empty, so the adapter shows
                            // the default drawable otherwise.
                            if (UserImageID != null && !(UserImageID.equals(""))) {
                                item.setUserImageID(UserImageID);
                            }
                            // An empty or missing name or role is shown empty.
                            FirstName = FirstName == null || FirstName.isEmpty() ? "" : FirstName.substring(0, 1).toUpperCase() + FirstName.substring(1);
                            RoleName = RoleName == null || RoleName.isEmpty() ? "" : RoleName.substring(0, 1).toUpperCase() + RoleName.substring(1);


                            // CampusName is always empty here. Example: firstname "anna" and role
                            // "teacher" give "Anna , Teacher"; an empty role gives "Anna , ".
                            item.setFirstName(FirstName + " , " + RoleName +  CampusName);
                            item.setUserName(UserName);
                            item.setPostID(PostLink.value().get(i).in().getId());
                            // String concatenation turns a missing destination into "To : null".
                            item.setDestination("To : " + PostLink.value().get(i).in().asDocument().getString("destination"));
                            item.setPostMessage(PostLink.value().get(i).in().asDocument().getString("message"));
                            item.setFileType(PostLink.value().get(i).in().asDocument().getString("filetype"));
                            // When the timestamp is missing, the posted time is not set.
                            if (TimeStamp != null) {
                                item.setPostedTime(TimeStamp);
                            }
                            // The list and the adapter are only changed on the UI thread, so the
                            // worker never touches the shared list directly.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mGridData.add(item);
                                    // The same list is passed back in, so the call amounts to
                                    // notifyDataSetChanged.
                                    mGridAdapter.setGridData(mGridData);
                                    publishProgress();
                                }
                            });

                        }
                    }

                }
            } catch (Exception e) {
                // Rethrown so that doInBackground returns 0 and the failure toast shows.
                Log.e("Exception  ", e.toString());
                throw e;
            }
        }
    }

}
