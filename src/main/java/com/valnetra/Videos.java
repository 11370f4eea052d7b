/*
 * Lists the video posts visible to the signed-in user in a grid, and a long press on an item opens
 * a choice between external playback and download. onCreate reads campus and class ids from the
 * intent, shows a blocking progress dialog and starts FetchVideosTask. That task picks a server
 * query by the user's role, keeps only posts whose filetype is "video", and appends one grid item
 * per post holding its first file id and an authenticated stream URI. Each appended batch
 * dismisses the progress dialog through publishProgress, and onPostExecute dismisses it again and
 * reports failure. Downloads use the same fetch-then-wait pattern as the viewer's task but leave
 * the list screen open.
 */
package com.valnetra;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class Videos extends AppCompatActivity {
    /**
     * Kept in a field because doInBackground and parseResult poll its isCancelled() instead of the
     * task's own.
     */
    FetchVideosTask fetchVideosTask;
    private GridView mGridView;
    private VideoGridAdapter mGridAdapter;
    /**
     * Backing list shared with the adapter; parseResult changes it only inside runOnUiThread.
     */
    private ArrayList<VideoGridItem> mGridData;
    private NotificationManager mNotificationManager;
    public static final int NOTIFICATION_ID = 1;
    /**
     * Taken from the intent extras and used only as query parameters in the role-specific fetches.
     */
    String UserCampusID, UserCampusName, UserClassID, UserClassName;

    userRole appUserRole;
    Dialog chooseActionDialog, downloadProgressDialog, fetchVideosProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        mGridView = (GridView) findViewById(R.id.gridView);
        mGridData = new ArrayList<VideoGridItem>();
        mGridAdapter = new VideoGridAdapter(this, R.layout.video_grid_item_layout, mGridData);
        mGridView.setAdapter(mGridAdapter);

        appUserRole = new userRole();

        // Requires the launching intent to carry extras; a null bundle makes the next line throw.
        Bundle bundle = getIntent().getExtras();
        UserCampusID = bundle.getString("usercampusid");
        UserCampusName = bundle.getString("usercampusname");
        UserClassID = bundle.getString("userclassid");
        UserClassName = bundle.getString("userclassname");
        Log.e("Value ", UserCampusID +" "+ UserCampusName+" "+ UserClassID+" "+ UserClassName);

        // Dismissed by onProgressUpdate once the first video is appended, or by onPostExecute when
        // the fetch ends.
        fetchVideosProgressDialog = new Dialog(this);
        fetchVideosProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fetchVideosProgressDialog.setContentView(R.layout.layout_fetchvideos_progress);
        fetchVideosProgressDialog.setCancelable(false);
        fetchVideosProgressDialog.show();

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Only the first file id is used. parseResult adds an item only when a post has at
                // least one file, so get(0) always has an element.
                VideoGridItem videoIitem = (VideoGridItem) parent.getItemAtPosition(position);
                if(videoIitem != null){
                    String videoFileID = videoIitem.getFileIDs().get(0);

                        String path = MyApp.FileURL + videoFileID + "?X-BB-SESSION=" + appUser.user.getToken()+"&X-BAASBOX-APPCODE=" + MyApp.AppCode;
                        Uri uri = Uri.parse(path);
                        ChooseAction(videoFileID, uri);
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;

            }}
        );
        fetchVideosTask = new FetchVideosTask();
        fetchVideosTask.execute();
    }
    /**
     * Passes the item's first file id under the "fileid" key, which VideoViewer reads in onCreate.
     */
    private void StartVideoViewer(PhotoGridItem PostItem) {
        Intent intent = new Intent(this, VideoViewer.class);
        intent.putExtra("fileid", PostItem.getFileIDs().get(0));
        startActivity(intent);
    }
    /**
     * Decodes with DEFAULT flags, matching BitMapToString. Malformed Base64 throws and returns
     * null here, while bytes that are not an image make decodeByteArray return null.
     */
    public Bitmap StringToBitMap(String encodedString) {
        Bitmap bitmap=null;
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return bitmap;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * Works like the viewer's dialog, except that Cancel only closes the dialog and the list stays
     * open. The external-player button still calls onBackPressed and so leaves the list.
     */
    private void ChooseAction(String FileID, final Uri fileURI) {
        chooseActionDialog = new Dialog(this);
        chooseActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chooseActionDialog.setContentView(R.layout.layout_chooseaction_video);
        chooseActionDialog.setCancelable(false);
        chooseActionDialog.show();
        Button btnExternalPlayer = (Button) chooseActionDialog.getWindow().findViewById(R.id.btnExternalPlayer);
        btnExternalPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseActionDialog.dismiss();
                Intent intent =new Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(fileURI, "video/mp4");
                startActivity(Intent.createChooser(intent, "Choose Video Player"));
                onBackPressed();
            }
        });
        Button btnDownload = (Button) chooseActionDialog.getWindow().findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseActionDialog.dismiss();
                downloadProgressDialog = new Dialog(Videos.this);
                downloadProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                downloadProgressDialog.setContentView(R.layout.layout_download_progress);
                downloadProgressDialog.setCancelable(false);
                downloadProgressDialog.show();
                // A millisecond timestamp keeps repeated downloads from overwriting each other,
                // e.g. "VID_123456.mp4".
                String FileName = "VID_"+System.currentTimeMillis()+".mp4";
                DownloadFileTask downloadfileTask = new DownloadFileTask(FileID, FileName, "Videos");
                downloadfileTask.execute();
            }
        });
        Button btnCancel = (Button) chooseActionDialog.getWindow().findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseActionDialog.dismiss();
            }
        });
    }
    public void BackToHome_Click(View view) {
        onBackPressed();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Holds the role names that doInBackground compares with equals, so matching is exact and
     * case-sensitive.
     */
    public class userRole{
        String Superadmin = "superadmin";
        String CampusManager =  "campusmanager";
        String Teacher =  "teacher";
        String Parent =  "parent";
    }
    /**
     * Loads the post list on a background thread and returns 1 for success, 0 for failure and 2
     * when the task was cancelled before the query ran.
     */
    public class FetchVideosTask extends AsyncTask<String, String, Integer> {

        String ErrorStatus = "";

        @Override
        protected Integer doInBackground(String... params) {
            try {
                if (fetchVideosTask.isCancelled()) {
                    return 2;
                } else {
                    appUser.user.getName();
                    // The role comes from the "role" key of the user's REGISTERED scope data.
                    String UserRole = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role");
                    BaasResult<List<BaasLink>> PostLinkResult = null;

                    // Any role other than the four listed leaves PostLinkResult null, so isSuccess
                    // throws, the catch returns 0 and the failure toast is shown.
                    if(UserRole.equals(appUserRole.Superadmin)){
                        PostLinkResult = getAllPostsForAdmin();
                    }
                    else if(UserRole.equals(appUserRole.CampusManager)){
                        PostLinkResult = getPostsForCampusManager();
                    }
                    else if(UserRole.equals(appUserRole.Teacher)){
                        PostLinkResult = getPostsForTeacher();
                    }
                    else if(UserRole.equals(appUserRole.Parent)){
                        PostLinkResult = getPostsForParent();
                    }

                    if (PostLinkResult.isSuccess()) {
                        // Runs on the background thread; parseResult hands each new item to the UI
                        // thread itself.
                        parseResult(PostLinkResult);
                        return 1;
                    } else {
                        Log.e("Error -- ", PostLinkResult.error().toString());
                        return 0;
                    }
                }
            } catch (Exception ex) {
                Log.e("Exception --" ,ex.toString() );
                return 0;
            }
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            fetchVideosProgressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismisses again for the case where no video post was found and onProgressUpdate
            // never ran. Results 1 and 2 show no message.
            fetchVideosProgressDialog.dismiss();
            if (result == 0) {
                Toast.makeText(Videos.this, "Failed to load videos!", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Walks the posts in query order, newest first, reading each link's in() document as the
         * post. An exception is only logged: items already appended stay, the remaining posts are
         * skipped, and doInBackground still returns 1.
         */
        private void parseResult(BaasResult<List<BaasLink>> PostLink) {
            try {
                int postsCount =  PostLink.value().size();
                Log.e("Post Count", String.valueOf(postsCount));
                for(int i=0; i<postsCount; i++){
                    if(fetchVideosTask.isCancelled() ){
                        break;
                    }
                    // Comparing from the literal avoids a null pointer when a post has no
                    // filetype.
                    if("video".equals(PostLink.value().get(i).in().asDocument().getString("filetype"))) {
                        final ArrayList<VideoGridItem> NewItems = new ArrayList<VideoGridItem>();
                        if (PostLink.value().get(i).in().asDocument().getArray("files") != null) {
                            int FilesCount = PostLink.value().get(i).in().asDocument().getArray("files").size();
                            if (FilesCount > 0) {
                                VideoGridItem VideoItem = new VideoGridItem();
                                // Only the first file of a post becomes a grid item; any further
                                // files are ignored.
                                VideoItem.setFileID(PostLink.value().get(i).in().asDocument().getArray("files").getString(0));

                                String path = MyApp.FileURL + VideoItem.getFileIDs().get(0) + "?X-BB-SESSION=" + appUser.user.getToken()+"&X-BAASBOX-APPCODE=" + MyApp.AppCode;
                                Uri videoUri = Uri.parse(path);
                                VideoItem.setVideoItemURI(videoUri);
                                NewItems.add(VideoItem);
                            }
                        }

                        // The grid list and adapter may only be touched on the UI thread. NewItems
                        // is a fresh final list per post, holding zero or one item, so the
                        // runnable never sees a later post's data.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mGridData.addAll(NewItems);
                                mGridAdapter.setGridData(mGridData);
                                // Called from the UI thread, publishProgress queues
                                // onProgressUpdate, which dismisses the loading dialog.
                                publishProgress();
                            }
                        });

                }
                }

            } catch (Exception ex) {
                Log.e("Exception  ", ex.toString());
            }

        }
        /**
         * PNG is lossless, so the quality value 50 has no effect. DEFAULT Base64 inserts line
         * breaks, which StringToBitMap's DEFAULT decode accepts.
         */
        public String BitMapToString(Bitmap bitmap){
            ByteArrayOutputStream baos = new  ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG,50, baos);
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }

        private BaasResult<List<BaasLink>> getAllPostsForAdmin() {

            // Superadmins get every post, newest first, with no campus or class filter.
            BaasQuery.Criteria FilterForSuperAdmin = BaasQuery.builder()
                    .orderBy("_creation_date desc")
                    .where("label ='post'")
                    .criteria();
            return BaasLink.fetchAllSync(FilterForSuperAdmin);
        }

        private BaasResult<List<BaasLink>> getPostsForCampusManager() {

            // AND binds tighter than OR, so this matches posts marked "allcampuses" for both
            // fields, posts whose campusid and classid both equal the campus id, or any post whose
            // campusid is the campus id. All three placeholders receive UserCampusID.
            BaasQuery.Criteria FilterForCampusManager = BaasQuery.builder()
                    .orderBy("_creation_date desc")
                    .where("label ='post' and (out.campusid ='allcampuses' and out.classid ='allcampuses' or out.campusid = ? and out.classid = ? or out.campusid = ?)")
                    .whereParams(String.valueOf(UserCampusID), String.valueOf(UserCampusID), String.valueOf(UserCampusID))
                    .criteria();
            BaasResult<List<BaasLink>> PostLinkResult;
            PostLinkResult = BaasLink.fetchAllSync(FilterForCampusManager);
            return PostLinkResult;
        }

        private BaasResult<List<BaasLink>> getPostsForTeacher() {

            // The placeholders are filled in order with campus, class, campus, campus. The second
            // clause matches the teacher's campus and class, and the third matches posts whose
            // campusid and classid both equal the campus id.
            BaasQuery.Criteria FilterForTeacher = BaasQuery.builder()
                    .orderBy("_creation_date desc")
                    .where("label ='post' and (out.campusid ='allcampuses' and out.classid ='allcampuses' or out.campusid = ? and out.classid = ? or out.campusid = ? and out.classid = ?)")
                    .whereParams(String.valueOf(UserCampusID), String.valueOf(UserClassID), String.valueOf(UserCampusID), String.valueOf(UserCampusID))
                    .criteria();
            BaasResult<List<BaasLink>> PostLinkResult;
            PostLinkResult = BaasLink.fetchAllSync(FilterForTeacher);
            return PostLinkResult;
        }

        private BaasResult<List<BaasLink>> getPostsForParent() {

            // Uses the same clause and the same parameter order as the teacher query, so parents
            // and teachers see the same set of posts.
            String whereClause = "label ='post' and (out.campusid ='allcampuses' and out.classid ='allcampuses' or out.campusid = ? and out.classid = ? or out.campusid = ? and out.classid = ?)";
            BaasQuery.Criteria FilterForParent = BaasQuery.builder()
                    .orderBy("_creation_date desc")
                    .where(whereClause)
                    .whereParams(String.valueOf(UserCampusID), String.valueOf(UserClassID), String.valueOf(UserCampusID), String.valueOf(UserCampusID))
                    .criteria();
            BaasResult<List<BaasLink>> PostLinkResult;
            PostLinkResult = BaasLink.fetchAllSync(FilterForParent);
            return PostLinkResult;
        }
    }
    /**
     * Same fetch-then-wait download as the viewer's task, returning 1 for success and 0 for
     * failure. On success it shows a toast but keeps the list screen open; a failure is only
     * logged.
     */
    public class DownloadFileTask extends AsyncTask<String, Void, Integer> {

        String FileIDToDownload, NewFileName, fileType, ErrorStatus;

        public DownloadFileTask(String FileID, String FileName, String FileType) {
            this.FileIDToDownload = FileID;
            this.NewFileName = FileName;
            this.fileType = FileType;
        }
        @Override
        protected Integer doInBackground(String... params) {
            try {
                BaasResult<BaasFile> BFile = BaasFile.fetchSync(FileIDToDownload);
                if (BFile.isSuccess()) {
                    File appDirectory = new File(Environment.getExternalStorageDirectory()+java.io.File.separator+"Brainy Parents App/Downloads/"+fileType);
                    if(!appDirectory.exists()){
                        if(appDirectory.mkdirs()){
                            Log.e("Directory Created", appDirectory.getPath());
                        }
                        else {
                            Log.e("Directory Not Created", "Failed");
                        }
                    }
                    final CountDownLatch downloaded = new CountDownLatch(1);
                    final boolean[] saved = new boolean[1];
                    BFile.value().download(
                            appDirectory+"/"+NewFileName,
                            new BaasHandler<Pair<BaasFile, String>>() {
                                @Override
                                public void handle(BaasResult<Pair<BaasFile, String>> res) {
                                    saved[0] = res.isSuccess();
                                    if (!saved[0]) ErrorStatus = res.error().toString();
                                    downloaded.countDown();
                                }
                            }
                    );
                    downloaded.await();
                    return saved[0] ? 1 : 0;
                } else {
                    Log.e("Download Err ", BFile.error().toString());
                    ErrorStatus = BFile.error().toString();
                    return 0;
                }

            } catch (Exception ex) {
                Log.e("Download Exception ", ex.toString());
                ErrorStatus = ex.toString();
                return 0;
            }
        }
        @Override
        protected void onPostExecute(Integer result) {
            downloadProgressDialog.dismiss();
            if (result == 1) {
                Toast.makeText(Videos.this, "File saved to phone", Toast.LENGTH_SHORT).show();
            } else {
                Log.e("Error ", ErrorStatus);
            }
        }
    }
}
