/*
 * Lists the document files attached to posts the signed-in user may see, and downloads one on
 * long-press. onCreate reads the campus and class extras, shows a non-cancelable progress dialog
 * and starts FetchDocumentsTask. That task picks a BaasBox query by the user's role, fetches post
 * links synchronously in the background and hands each document post's files to the UI thread,
 * where they are appended to the adapter's list. A long-press opens a confirm dialog; confirming
 * starts DownloadFileTask, which saves the file under an app folder in external storage. On
 * success it posts a notification that opens the file with a MIME type guessed from its path.
 * onDestroy cancels the fetch.
 */
package com.valnetra;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class Documents extends AppCompatActivity {

    private NotificationManager mNotificationManager;
    /**
     * One fixed id, so each download's notification replaces the previous one rather than
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private ListView mListView;
    /**
     * Shared with mGridAdapter from onCreate on; items are only appended to it, and only on the UI
     * thread.
     */
    private ArrayList<DocumentItem> mGridData;
    private DocumentItemAdapter mGridAdapter;

    /**
     * Each download's confirm and progress dialogs are stored here so their button listeners and
     * DownloadFileTask.onPostExecute can dismiss them; a new download overwrites the fields.
     */
    Dialog downloadConfirmDialog;
    Dialog downloadProgressDialog;
    Dialog fetchFilesProgressDialog;

    /**
     * Read by the task itself to check for cancellation, and by onDestroy to cancel it.
     */
    FetchDocumentsTask fetchDocumentsTask;

    /**
     * Filled from the launching intent's extras; the role queries bind them as parameters.
     */
    String UserCampusID;
    String UserCampusName;
    String UserClassID;
    String UserClassName;

    userRole appUserRole;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);

        mListView = (ListView)findViewById(R.id.documentsListView);
        mGridData = new ArrayList<DocumentItem>();
        mGridAdapter= new DocumentItemAdapter(this, R.layout.fileitem_layout,mGridData);
        mListView.setAdapter(mGridAdapter);

        appUserRole=new userRole(); // creating class object

        // The launching intent must carry extras with these four keys; without extras, bundle is
        // null and onCreate throws.
        Bundle bundle = getIntent().getExtras();
        UserCampusID = bundle.getString("usercampusid");
        UserCampusName =  bundle.getString("usercampusname");
        UserClassID =  bundle.getString("userclassid");
        UserClassName =     bundle.getString("userclassname");

        Log.e("Value " , UserCampusID + " " + UserCampusName +" "  + UserClassID + " " + UserClassName);

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id){

                DocumentItem fileIitem = (DocumentItem)parent.getItemAtPosition(position);

                if (fileIitem != null) {
                    DownloadFile(fileIitem.getFileID(),fileIitem.getFileName());
                }
                // Returning true consumes the long-press, so no ordinary item click follows it.
                return true;
            }
        });

        // The user cannot cancel it; it is dismissed by the fetch task's progress update or
        // result, or by onDestroy.
        fetchFilesProgressDialog = new Dialog(this);
        fetchFilesProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fetchFilesProgressDialog.setContentView(R.layout.layout_fetchfiles_progress);
        fetchFilesProgressDialog.setCancelable(false);
        fetchFilesProgressDialog.show();

        // The field is set before execute, so doInBackground, which reads fetchDocumentsTask, sees
        // this same task.
        fetchDocumentsTask = new FetchDocumentsTask();
        fetchDocumentsTask.execute();
    }

    /**
     * Nothing is fetched until the user confirms; Cancel only closes the dialog.
     */
    private void DownloadFile(final String FileID , final String FileName){

         downloadConfirmDialog = new Dialog(this);
        downloadConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadConfirmDialog.setContentView(R.layout.layout_confirmdownload);
        downloadConfirmDialog.setCancelable(false);
        downloadConfirmDialog.show();

        // The buttons are looked up through the dialog's window, after setContentView has inflated
        // its layout.
        final Button btnCancel  = (Button)downloadConfirmDialog.getWindow().findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

              downloadConfirmDialog.dismiss();

            }
        });

        final Button btnDownload  = (Button)downloadConfirmDialog.getWindow().findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // The confirm dialog closes before the progress dialog opens; the task's
                // onPostExecute closes the progress dialog.
                downloadConfirmDialog.dismiss();
                downloadProgressDialog = new Dialog(Documents.this);
                downloadProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                downloadProgressDialog.setContentView(R.layout.layout_download_progress);
                downloadProgressDialog.setCancelable(false);
                downloadProgressDialog.show();

                // The third argument names the subfolder under the download directory, here giving
                // .../Downloads/Documents.
                DownloadFileTask downloadfileTask = new DownloadFileTask(FileID,FileName,"Documents");
                downloadfileTask.execute();

            }
        });

    }

    /**
     * Downloads one file by id. It returns 1 once the file has been written and 0 otherwise;
     * on 0, ErrorStatus holds the reason.
     */
    public class DownloadFileTask extends AsyncTask<String,Void,Integer>
    {
        String FileIDToDownload;
        String NewFileName;
        String ErrorStatus;
        /**
         * fileType is used only as that subfolder name.
         */
        String fileType;
        public DownloadFileTask( String FileID, String FileName, String FileType){

            FileIDToDownload = FileID;
            NewFileName = FileName;
            fileType = FileType;
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            int Result = 0;
            try
            {

                // A blocking fetch of the file's metadata; this is allowed here because
                // doInBackground runs off the main thread.
                final BaasResult<BaasFile> BFile = BaasFile.fetchSync(FileIDToDownload);
                if (BFile.isSuccess())
                {
                    final File appDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Brainy Parents App/Downloads/"+fileType);

                    // A failed mkdirs is only logged; the download below is still attempted.
                    if (!appDirectory.exists()) {
                        boolean success = appDirectory.mkdirs();
                        if (success) {
                            Log.e("Directory Created", appDirectory.getPath());
                        } else {
                            Log.e("Directory Not Created", "Failed");
                        }
                    }


                    final File targetFile = new File(appDirectory, NewFileName);
                    // Keeps the target inside appDirectory. For example, a name of "../a.pdf"
                    // resolves to .../Downloads/a.pdf, which lacks the .../Downloads/Documents/
                    // prefix, so the task returns 0 with an error. Appending the separator also
                    // stops a sibling folder such as "Documents2" from passing the prefix test.
                    if (!targetFile.getCanonicalPath().startsWith(appDirectory.getCanonicalPath() + File.separator)) {
                        Result = 0;
                        ErrorStatus = "Invalid file name: " + NewFileName;
                        return Result;
                    }

                    // download runs asynchronously and delivers its result to the handler on the
                    // main thread, so this waits for it: Result 1 means the file was written.
                    final CountDownLatch downloaded = new CountDownLatch(1);
                    // A one-element array lets the anonymous handler hand its result back, since
                    // it can only capture final locals.
                    final BaasResult<?>[] outcome = new BaasResult<?>[1];
                    BFile.value().download(targetFile.getPath(), new BaasHandler<Pair<BaasFile, String>>() {
                        @Override
                        public void handle(BaasResult<Pair<BaasFile, String>> res) {
                            outcome[0] = res;
                            downloaded.countDown();
                        }
                    });
                    // Waits with no timeout; doing this on the main thread would block the same
                    // thread the handler needs.
                    downloaded.await();

                    if (outcome[0].isSuccess()) {
                        Result = 1;
                    } else {
                        ErrorStatus = outcome[0].error().toString();
                    }

                }
                else
                {
                    Result = 0;
                    ErrorStatus = BFile.error().toString();
                    Log.e("Download Err ",BFile.error().toString());
                }

            }
            catch (Exception ex)
            {

                // Result stays 0 here, so onPostExecute logs ErrorStatus.
                Log.e("Download Exception ",ex.toString());
                ErrorStatus = ex.toString();
            }


            return Result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Runs on the main thread and closes the progress dialog opened by the Download
            // button, whatever the result.
            downloadProgressDialog.dismiss();
            if (result == 1){

                // Rebuilds the same path doInBackground wrote to; the two must stay in step.
                popupNotification(NewFileName, Environment.getExternalStorageDirectory() + File.separator + "Brainy Parents App/Downloads/" + fileType + File.separator + NewFileName);
                Toast.makeText(Documents.this,"File saved to phone",Toast.LENGTH_SHORT).show();
            }
            else
                Log.e("Error ",ErrorStatus);
        }
    }

    private void popupNotification(String fileName, String filePath)
    {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intentToStart = new Intent(Intent.ACTION_VIEW);
        // Fills in the intent's file URI, MIME type and flags before it is wrapped in the
        // PendingIntent.
        getApplicationType(intentToStart,filePath);
        // Request code 0 and no flags; tapping the notification starts the viewer, and
        // setAutoCancel then removes the notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intentToStart, 0);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                .setContentTitle(fileName)
                .setContentText("File Downloaded")
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(contentIntent)
                .setColor(getResources().getColor(R.color.lightgreen));
        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

    }

    private void getApplicationType(Intent intent , String FilePath)
    {
        File file = new File(FilePath);
        Uri uri = Uri.fromFile(file);

        // These are substring checks on the whole path, made in this order, and the shorter
        // pattern also matches the longer one. For example, "notes.docx" matches ".doc" in the
        // first test, and "slides.pptx" contains ".ppt" and gets the PowerPoint type. The first
        // match wins.
        if(FilePath.contains(".doc") || FilePath.toString().contains(".docx") )
        {
            // Word document
            intent.setDataAndType( uri, "application/msword");
        }
        else if(FilePath.toString().contains(".pdf"))
        {
            // PDF file
            intent.setDataAndType( uri, "application/pdf" );
        }
        else if(FilePath.toString().contains(".ppt") || FilePath.toString().contains(".pptx"))
        {
            // Powerpoint file
            intent.setDataAndType( uri, "application/vnd.ms-powerpoint" );
        }
        else if(FilePath.toString().contains(".xls") || FilePath.toString().contains(".xlsx") )
        {
            // Excel file
            intent.setDataAndType( uri, "application/vnd.ms-excel" );
        }
        else
        {
            // Any other path gets the wildcard type, leaving the choice of app to the system.
            intent.setDataAndType( uri, "*/*" );
        }

        // The new-task flag lets the viewer start in its own task when launched from the
        // notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * doInBackground returns 1 once a query has succeeded and been parsed, 2 when the task was
     * already cancelled, and 0 on any failure; only 0 shows a toast.
     */
    public class FetchDocumentsTask extends AsyncTask<String,String,Integer>
    {
        String ErrorStatus = "";

        @Override
        protected Integer doInBackground(String... params) {

            int result = 0;
            try
            {

                // Once cancel has been called, AsyncTask calls onCancelled instead of
                // onPostExecute, so the 2 never reaches the user.
                if(fetchDocumentsTask.isCancelled())
                    result = 2;
                else {
                    appUser.user.getName();
                    // The role string comes from the user's registered scope and is compared
                    // case-sensitively with the userRole values.
                    String UserRole = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role");
                            BaasResult<List<BaasLink>> PostLink = null;

                    // A role matching none of the four leaves PostLink null; isSuccess then
                    // throws, the catch logs it and the result stays 0.
                    if(UserRole.equals(appUserRole.Superadmin))
                    {
                      PostLink = getAllPostsForAdmin();
                    }
                    else if(UserRole.equals(appUserRole.CampusManager))
                    {
                        PostLink = getPostsForCampusManager();

                    }
                    else if(UserRole.equals(appUserRole.Teacher))
                    {
                        PostLink = getPostsForTeacher();

                    }
                    else if(UserRole.equals(appUserRole.Parent))
                    {
                        PostLink =  getPostsForParent();
                    }

                    if (PostLink.isSuccess()) {

                        parseResult(PostLink);
                        result = 1;
                    } else {
                        // A failed query leaves result at 0, so onPostExecute shows the failure
                        // toast.
                        Log.e("Error -- ", PostLink.error().toString());


                    }
                }
            }
            catch(Exception ex)
            {
                Log.e("Exception --",ex.toString());

            }
            return result;
        }

        /**
         * Reached through publishProgress in parseResult's UI runnable, so the fetch dialog closes
         * as soon as the first document post is added.
         */
        @Override
        protected void onProgressUpdate(String... progress)
        {
            super.onProgressUpdate(progress);

            fetchFilesProgressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Also closes the dialog when no document post was found and progress was therefore
            // never published.
            fetchFilesProgressDialog.dismiss();

            if(result == 0) {
                Toast.makeText(Documents.this,"Failed to load documents!",Toast.LENGTH_SHORT).show();
            }


        }

        /**
         * Runs on the background thread; only the list update is sent to the UI thread. An
         * exception anywhere stops the loop for all later posts, keeping the items already sent.
         */
        private void parseResult(BaasResult<List<BaasLink>> PostLink)
        {
            try
            {
                int postsCount = PostLink.value().size();
                Log.e("Post Count", String.valueOf(postsCount));

                for (int i = 0; i < postsCount; i++)
                {

                    // Checked before each post, so a cancel stops parsing between posts.
                    if(fetchDocumentsTask.isCancelled()) {
                        break;
                    }

                    // Only posts whose linked document has filetype "document" contribute files; a
                    // missing filetype skips the post.
                    if (PostLink.value().get(i).in().asDocument().getString("filetype") != null) {
                        if(PostLink.value().get(i).in().asDocument().getString("filetype").equals("document"))
                        {
                            // A fresh list for each post, final so the runnable below can capture
                            // it.
                            final ArrayList<DocumentItem> postItems = new ArrayList<DocumentItem>();
                            if (PostLink.value().get(i).in().asDocument().getArray("filenames") != null) {


                                // filenames and files are read as parallel arrays: the j-th id
                                // pairs with the j-th name. The count comes from filenames, so a
                                // shorter files array throws and ends parsing.
                                int FilesCount = PostLink.value().get(i).in().asDocument().getArray("filenames").size();

                                for (int j = 0; j < FilesCount; j++) {


                                    DocumentItem bFileItem = new DocumentItem();
                                    bFileItem.setFileID(PostLink.value().get(i).in().asDocument().getArray("files").getString(j));
                                    bFileItem.setFileName(PostLink.value().get(i).in().asDocument().getArray("filenames").getString(j));

                                    Log.e("File Name :",PostLink.value().get(i).in().asDocument().getArray("filenames").getString(j));
                                    Log.e("File ID :",PostLink.value().get(i).in().asDocument().getArray("files").getString(j));

                                    // Gathered here; the UI thread step below appends them to
                                    // the list the adapter was constructed with.
                                    postItems.add( bFileItem);
                                }
                            }

                            // Adapter updates, and changes to its list, must run on the UI thread.
                            // This runs once per document post, even when the post has no file
                            // names.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // mGridData is the adapter's own list, so setGridData keeps
                                    // the same reference and only serves to call
                                    // notifyDataSetChanged.
                                    mGridData.addAll(postItems);
                                    mGridAdapter.setGridData(mGridData);

                                    publishProgress();
                                }
                            });
                        }
                    }

                }


            }
            catch(Exception ex)
            {
                Log.e("Exception  " , ex.toString());
            }
        }

        private BaasResult<List<BaasLink>> getAllPostsForAdmin()
        {
            // Every post link, newest first, with no campus or class filter.
            BaasQuery.Criteria FilterForSuperAdmin = BaasQuery.builder().orderBy("_creation_date desc").where("label ='post'").criteria();
            return BaasLink.fetchAllSync(FilterForSuperAdmin);
        }

        private BaasResult<List<BaasLink>> getPostsForCampusManager()
        {
            // Placeholders are bound in order. A post link matches if its post is marked for all
            // campuses, or matches the first campus/class pair, or matches the final condition.
            BaasQuery.Criteria FilterForCampusManager = BaasQuery.builder().orderBy("_creation_date desc").where("label ='post' and (out.campusid ='allcampuses' and out.classid ='allcampuses' or out.campusid = ? and out.classid = ? or out.campusid = ?)").whereParams(UserCampusID, UserCampusID, UserCampusID).criteria();
            return BaasLink.fetchAllSync(FilterForCampusManager);
        }
        private BaasResult<List<BaasLink>> getPostsForTeacher()
        {
            // Parameters bind in order: campus and class for the first pair, then campus twice, so
            // the last pair matches posts whose classid equals the campus id. For example, campus
            // "c1" and class "k2" match posts for all campuses, for (c1, k2) or for (c1, c1).
            BaasQuery.Criteria FilterForTeacher = BaasQuery.builder().orderBy("_creation_date desc").where("label ='post' and (out.campusid ='allcampuses' and out.classid ='allcampuses' or out.campusid = ? and out.classid = ? or out.campusid = ? and out.classid = ?)").whereParams(UserCampusID, UserClassID, UserCampusID, UserCampusID).criteria();
            return BaasLink.fetchAllSync(FilterForTeacher);
        }
        private BaasResult<List<BaasLink>> getPostsForParent()
        {
            // Same condition and parameters as the teacher query.
            String SqlQuery = "label ='post' and (out.campusid ='allcampuses' and out.classid ='allcampuses' or out.campusid = ? and out.classid = ? or out.campusid = ? and out.classid = ?)";
            BaasQuery.Criteria FilterForParent = BaasQuery.builder().orderBy("_creation_date desc").where(SqlQuery).whereParams(UserCampusID, UserClassID, UserCampusID, UserCampusID).criteria();
            return BaasLink.fetchAllSync(FilterForParent);
        }

    }

    @Override
    protected void onDestroy() {
        // The fetch and its dialog belong to this activity; a recreated one starts its own.
        fetchDocumentsTask.cancel(true);
        fetchFilesProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Goes through onBackPressed so the reverse transition below applies.
     */
    public void BackToHome_Click(View view){
        onBackPressed();
    }
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Plays the reverse of the slide set in onCreate as the activity leaves.
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
    }

    /**
     * Role names compared with the user's role in doInBackground; which query runs depends on an
     * exact match.
     */
    public class userRole
    {
        String Superadmin = "superadmin";
        String CampusManager = "campusmanager";
        String Teacher = "teacher";
        String Parent = "parent";
    };

}
