/*
 * Shows a grid of image posts fetched from a BaasBox backend for the signed-in user, filtered by
 * the campus and class passed in the launching intent. onCreate binds an adapter to an empty list,
 * shows a progress dialog the user cannot cancel, and starts FetchPhotossTask. The task picks a
 * link query from the user's "role" field, fetches each image file synchronously on its worker
 * thread, and hands each post's items to the UI thread. The first batch to arrive closes the
 * dialog. Tapping a cell sends its bitmap, compressed as JPEG, and its on-screen bounds to
 * PhotoViewer, and onDestroy cancels the task, which checks for cancellation between posts.
 */
package com.valnetra;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotosActivity extends AppCompatActivity {
    private GridView mGridView;
    private ArrayList<PhotoGridItem> mGridData;
    private PhotoGridAdapter mGridAdapter;
    /**
     * The task reads this field from inside itself to check for cancellation, so it must be
     * assigned before execute is called, as onCreate does.
     */
    FetchPhotossTask fetchPhotosTask;
    userRole appUserRole;
    /**
     * Shown in onCreate and closed by the first progress update, by onPostExecute, or in
     * onDestroy, whichever comes first.
     */
    Dialog fetchPhotosProgressDialog;
    Dialog downloadProgressDialog, downloadConfirmDialog;
    private NotificationManager mNotificationManager;
    public static final int NOTIFICATION_ID = 1;
    /**
     * Copied from the launching intent's extras in onCreate; these values fill the placeholders of
     * the campus-manager, teacher and parent queries.
     */
    String UserCampusID, UserCampusName,UserClassID, UserClassName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos);
        // Paired with the reverse slide that onBackPressed plays when leaving.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        //Initialize With Empty Data
        mGridView = (GridView) findViewById(R.id.gridView);
        // The adapter is built over this same list. parseResult appends to it on the UI thread
        // and then calls setGridData, which only triggers a redraw.
        mGridData = new ArrayList<>();
        mGridAdapter = new PhotoGridAdapter(this, R.layout.photo_grid_item_layout, mGridData);
        mGridView.setAdapter(mGridAdapter);

        //Role names used to pick the posts query
        appUserRole = new userRole();

        // The launching intent must carry extras; with none, getExtras returns null and the next
        // line throws.
        Bundle bundle = getIntent().getExtras();
        UserCampusID = bundle.getString("usercampusid");
        UserCampusName = bundle.getString("usercampusname");
        UserClassID = bundle.getString("userclassid");
        UserClassName = bundle.getString("userclassname");

        Log.e("Value ", UserCampusID + " " + UserCampusName +" "+ UserClassID +" " + UserClassName);


        //Show Popup Until Photos Loads ....
        fetchPhotosProgressDialog = new Dialog(this);
        fetchPhotosProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fetchPhotosProgressDialog.setContentView(R.layout.layout_fetchphotos_progress);
        // Because the dialog is not cancellable, back presses are ignored while it shows; it
        // closes only through the task's callbacks or onDestroy.
        fetchPhotosProgressDialog.setCancelable(false);
        fetchPhotosProgressDialog.show();

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                try {

                    Intent intent = new Intent(PhotosActivity.this, PhotoViewer.class);

                    // The tapped cell's current drawable is used; a null drawable or one that is
                    // not a BitmapDrawable makes the cast or getBitmap throw, and the catch below
                    // only logs.
                    ImageView imageView = (ImageView) v.findViewById(R.id.grid_item_image);
                    //Converting into bitmap

                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    Bitmap selectedBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    // Quality 50 shrinks the byte array, which travels inside the intent extras.
                    selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bs);


                    // getLocationOnScreen fills index 0 with x and index 1 with y, in pixels from
                    // the screen's top-left corner.
                    int[] screenLocation = new int[2];
                    imageView.getLocationOnScreen(screenLocation);


                    intent.putExtra("left", screenLocation[0]).
                            putExtra("top", screenLocation[1]).
                            putExtra("width", imageView.getWidth()).
                            putExtra("height", imageView.getHeight())
                            .putExtra("byteArray", bs.toByteArray());
                    startActivity(intent);

                } catch (Exception e) {
                    Log.e("Exception", "Image is null");
                }

            }
        });

        // Started last, after the dialog and list exist, because the task's callbacks touch both.
        fetchPhotosTask = new FetchPhotossTask();
        fetchPhotosTask.execute();


    }


    /**
     * Returns 1 on success, 0 on a failed query or any exception, and 2 if cancelled before
     * starting; only 0 shows a toast. Progress carries no values: publishProgress is called bare,
     * only to reach onProgressUpdate.
     */
    public class FetchPhotossTask extends AsyncTask<String, String, Integer> {

        String ErrorStatus = "";

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Cancellation is checked here and between posts in parseResult; a fetch already
                // under way is not stopped by these checks.
                if (fetchPhotosTask.isCancelled())
                    return 2;
                BaasUser getCurrent = appUser.user;
                String CurUserName = getCurrent.getName();
                BaasUser.Scope getUserRole = BaasUser.Scope.REGISTERED;
                // Reads "role" from the user's REGISTERED scope; it must match one of the userRole
                // strings exactly, case included.
                String UserRole = appUser.user.getScope(getUserRole).getString("role");
                BaasResult<List<BaasLink>> PostLinkResult = null;

                if (UserRole.equals(appUserRole.Superadmin)) {
                    PostLinkResult = getAllPostsForAdmin();
                } else if (UserRole.equals(appUserRole.CampusManager)) {
                    PostLinkResult = getPostsForCampusManager();
                } else if (UserRole.equals(appUserRole.Teacher)) {
                    PostLinkResult = getPostsForTeacher();
                } else if (UserRole.equals(appUserRole.Parent)) {
                    PostLinkResult = getPostsForParent();
                }

                // A role that matches none of the four leaves PostLinkResult null, so isSuccess
                // throws and the catch returns 0.
                if (PostLinkResult.isSuccess()) {
                    // Runs on this worker thread and blocks on each file fetch; parseResult
                    // catches its own exceptions, so a failure inside it still returns 1 here.
                    parseResult(PostLinkResult);
                } else {
                    Log.e("Error -- ", PostLinkResult.error().toString());
                    return 0;
                }

            } catch (Exception e) {
                Log.e("Exception --", e.toString());
                return 0;
            }
            return 1;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // Runs once per image post; dismissing a dialog that is no longer showing does
            // nothing, so only the first call has an effect.
            fetchPhotosProgressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Also covers runs that produced no image post, such as an empty result or a failure.
            fetchPhotosProgressDialog.dismiss();
            // When the task was cancelled, AsyncTask calls onCancelled instead of this method, and
            // onDestroy closes the dialog.
            if (result == 0) {
                Toast.makeText(PhotosActivity.this, "Failed to load photos!", Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Only links whose "in" document has filetype "image" are used. Each id in "files" is
         * fetched synchronously, and a failed fetch drops just that file. An exception ends the
         * loop but keeps the items of earlier posts.
         */
        private void parseResult(BaasResult<List<BaasLink>> PostLink) {
            try {
                // Posts are handled in list order, which the query sorts newest first, and their
                // UI-thread runnables run in posting order, so the grid keeps that order.
                int PostCount = PostLink.value().size();
                Log.e("Post Count", String.valueOf(PostCount));

                for (int i = 0; i < PostCount; i++) {
                    if (fetchPhotosTask.isCancelled())
                        break;

                    // The null check comes first, so posts without a filetype are skipped instead
                    // of throwing on equals.
                    if (PostLink.value().get(i).in().asDocument().getString("filetype") != null && PostLink.value().get(i).in().asDocument().getString("filetype").equals("image")) {
                        BaasResult<BaasFile> BResult = null;
                        // A new list is made for each post and captured by the Runnable below, so
                        // the list handed to the UI thread is not changed by later iterations.
                        final ArrayList<PhotoGridItem> postItems = new ArrayList<>();
                        if (PostLink.value().get(i).in().asDocument().getArray("files") != null) {

                            int FilesCount = PostLink.value().get(i).in().asDocument().getArray("files").size();
                            for (int j = 0; j < FilesCount; j++) {
                                // Each id in the post's "files" array is fetched one at a time and
                                // blocks this thread; a post with n files costs n round trips.
                                BResult = BaasFile.fetchSync(PostLink.value().get(i).in().asDocument().getArray("files").getString(j));
                                if (BResult.isSuccess()) {
                                    Log.e("File ID :", PostLink.value().get(i).in().asDocument().getArray("files").getString(j));
                                    PhotoGridItem PhotoItem = new PhotoGridItem();
                                    PhotoItem.setFileID(BResult.value().getId());
                                    // Only the file's id and its stream URI, as text, are kept; no
                                    // image data is downloaded here.
                                    PhotoItem.setImage(BResult.value().getStreamUri().toString());
                                    Log.e("Image URI Value---", BResult.value().getStreamUri().toString());
                                    postItems.add(PhotoItem);
                                }

                            }
                        }
                        // The post's items join the adapter's list, and the adapter refresh
                        // runs, once per image post on the UI thread. publishProgress from there
                        // reaches onProgressUpdate.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                mGridData.addAll(postItems);

                                mGridAdapter.setGridData(mGridData);
                                publishProgress();
                            }
                        });
                    }

                }

            } catch (Exception e) {
                Log.e("Exception  ", e.toString());
            }
        }

        /**
         * Superadmins get every link labelled "post", with no campus or class filter, newest
         * first.
         */
        private BaasResult<List<BaasLink>> getAllPostsForAdmin() {

            BaasQuery.Criteria FilterForSuperAdmin = BaasQuery.builder()
                    .orderBy("_creation_date desc")
                    .where("label ='post'")
                    .criteria();
            return BaasLink.fetchAllSync(FilterForSuperAdmin);
        }

        /**
         * Matches posts sent to all campuses, posts to this campus whose classid equals the campus
         * id, and posts to this campus with any classid.
         */
        private BaasResult<List<BaasLink>> getPostsForCampusManager() {

            // label ='post' applies to all three OR'd groups. Placeholders bind in order, and all
            // three take UserCampusID.
            BaasQuery.Criteria FilterForCampusManager = BaasQuery.builder()
                    .orderBy("_creation_date desc")
                    .where("label ='post' and (out.campusid ='allcampuses' and out.classid ='allcampuses' or out.campusid = ? and out.classid = ? or out.campusid = ?)")
                    .whereParams(UserCampusID, UserCampusID, UserCampusID)
                    .criteria();

            return BaasLink.fetchAllSync(FilterForCampusManager);
        }

        /**
         * Binds the parameters as (campus, class) and then (campus, campus), so the query matches
         * posts to all campuses, to this campus and class, or to this campus with classid equal to
         * the campus id.
         */
        private BaasResult<List<BaasLink>> getPostsForTeacher() {

            BaasQuery.Criteria FilterForTeacher = BaasQuery.builder()
                    .orderBy("_creation_date desc")
                    .where("label ='post' and (out.campusid ='allcampuses' and out.classid ='allcampuses' or out.campusid = ? and out.classid = ? or out.campusid = ? and out.classid = ?)")
                    .whereParams(UserCampusID, UserClassID, UserCampusID, UserCampusID)
                    .criteria();

            return BaasLink.fetchAllSync(FilterForTeacher);
        }

        /**
         * Uses the same where clause and parameter order as the teacher query.
         */
        private BaasResult<List<BaasLink>> getPostsForParent() {

            String where = "label ='post' and (out.campusid ='allcampuses' and out.classid ='allcampuses' or out.campusid = ? and out.classid = ? or out.campusid = ? and out.classid = ?)";
            BaasQuery.Criteria FilterForParent = BaasQuery.builder()
                    .orderBy("_creation_date desc")
                    .where(where)
                    .whereParams(UserCampusID, UserClassID, UserCampusID, UserCampusID)
                    .criteria();

            return BaasLink.fetchAllSync(FilterForParent);
        }

    }

    @Override
    protected void onDestroy() {
        // The fetch and its dialog belong to this activity; a recreated one starts its own.
        fetchPhotosTask.cancel(true);
        // Dismissing a dialog the task already closed has no effect, so this line works whether or
        // not the fetch has finished.
        fetchPhotosProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Public, void, and taking one View, which is the signature an android:onClick handler needs.
     */
    public void BackToHome_Click(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after the back handling has started, so this right-slide pair replaces the
        // default exit transition.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }


    /**
     * Each field is compared with equals against the stored role; the values are lower case, so
     * the stored role must be lower case too.
     */
    public class userRole {
        String Superadmin = "superadmin";
        String CampusManager = "campusmanager";
        String Teacher = "teacher";
        String Parent = "parent";
    }

}
