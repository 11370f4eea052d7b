/*
 * Streams one server-stored video, chosen by the "fileid" intent extra, in a VideoView, and falls
 * back to a choice dialog when playback fails. onCreate builds an authenticated file URL from the
 * app code and the current user's session token, shows a non-cancelable progress dialog, and
 * registers the prepared, completion and error listeners that drive the rest of the screen. The
 * error listener and the options button both open the choice dialog. That dialog can hand the same
 * URI to an external player, start a DownloadFileTask that saves the file under external storage,
 * or close the screen. The dialogs are fields so the listeners and the task can reach them after
 * onCreate returns.
 */
package com.valnetra;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class VideoViewer extends AppCompatActivity {

    VideoView videoView;
    MediaController media_Controller;
    DisplayMetrics dm;
    SurfaceView sur_View;
    ImageView imgPlay;
    ProgressBar videoLogingProgressbar;
    /**
     * Set once in onCreate and reused by the error listener and the options button, so both offer
     * the same file.
     */
    String videoFileID;
    Uri uri = null;
    Dialog chooseActionDialog, openVideoProgressDialog, downloadProgressDialog;
    /**
     * Becomes true only in onPrepared.
     */
    Boolean isVideoStarted = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);

        // Shown before any view lookup and kept up until onPrepared or onError dismisses it;
        // setCancelable(false) stops the back key from closing it while the stream loads.
        openVideoProgressDialog = new Dialog(this);
        openVideoProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        openVideoProgressDialog.setContentView(R.layout.layout_video_progress);
        openVideoProgressDialog.setCancelable(false);
        openVideoProgressDialog.show();

        // Requires the launching intent to carry extras: with none, getExtras() returns null and
        // this line throws.
        videoFileID = getIntent().getExtras().getString("fileid");
        videoView = (VideoView) findViewById(R.id.videoPlayer);
        videoLogingProgressbar = (ProgressBar) findViewById(R.id.VideoLogingProgressbar);
        imgPlay = (ImageView) findViewById(R.id.imgPlay);

        // The URL is FileURL followed by the file id, then the app code and session token as query
        // parameters, so the player can fetch the file without any other authentication step.
        String path = MyApp.FileURL + videoFileID +"?X-BAASBOX-APPCODE=" + MyApp.AppCode + "&X-BB-SESSION="+ appUser.user.getToken();
        uri = Uri.parse(path);
        // the full URI carries the session token, so only the file location is logged
        Log.e("uri", MyApp.FileURL + videoFileID);
        media_Controller = new MediaController(this);

        videoView.setMediaController(media_Controller);
        videoView.setVideoURI(uri);
        // Runs once the stream is ready. It clears both loading indicators before starting
        // playback, so the progress dialog never stays over a playing video.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                openVideoProgressDialog.dismiss();
                videoLogingProgressbar.setVisibility(View.INVISIBLE);
                isVideoStarted = true;
                mp.setLooping(true);
                videoView.requestFocus();
                videoView.start();
            }

        });
        // Leaves the screen when the player reports completion.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer vmp) {
                onBackPressed();
            }

        });
        // Handles any playback error by hiding the loading dialog, releasing the player and
        // offering the external player or a download instead.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("video viewer error", "setOnErrorListener");
                openVideoProgressDialog.dismiss();
                videoView.stopPlayback();
                ChooseAction(videoFileID, uri);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener, which would close the screen before the dialog could be
                // used.
                return true;
            }
        });
    }

    /**
     * Each call builds a new non-cancelable dialog and overwrites chooseActionDialog; the click
     * listeners read the field, so they always dismiss the latest dialog. The buttons are looked
     * up through the dialog's window because they belong to the dialog layout, not to the
     * activity.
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
                // The URI still carries the session token, so the external app can fetch the file
                // directly; the chooser makes the user pick a player each time.
                intent.setDataAndType(fileURI, "video/mp4");
                startActivity(Intent.createChooser(intent, "Choose Video Player"));
                // Closes the viewer right after launching the external player, so returning from
                // that player lands on the previous screen.
                onBackPressed();
            }
        });
        Button btnDownload = (Button) chooseActionDialog.getWindow().findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseActionDialog.dismiss();
                downloadProgressDialog = new Dialog(VideoViewer.this);
                downloadProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                downloadProgressDialog.setContentView(R.layout.layout_download_progress);
                downloadProgressDialog.setCancelable(false);
                downloadProgressDialog.show();
                // A millisecond timestamp makes each download name distinct; for example, a clock
                // value of 123456 gives "VID_123456.mp4".
                String FileName = "VID_"+System.currentTimeMillis()+".mp4";
                Log.e("File Name", FileName);
                // "Videos" selects the subfolder under the downloads directory.
                DownloadFileTask downloadfileTask = new DownloadFileTask(FileID, FileName, "Videos");
                downloadfileTask.execute();
            }
        });
        Button btnCancel = (Button) chooseActionDialog.getWindow().findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseActionDialog.dismiss();
                // Cancel here also leaves the viewer, because the failed player has nothing left
                // to show.
                onBackPressed();
            }
        });
    }
    /**
     * Reopens the choice dialog without stopping the current playback.
     */
    public void OptionsButton_Onclick(View view) {
        ChooseAction(videoFileID, uri);
    }
    public void BackToHome_Click(View view) {

        onBackPressed();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Downloads one file on a background thread and reports 1 for success and 0 for failure to
     * onPostExecute; ErrorStatus carries the failure text between the two threads.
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
                // fetchSync blocks, which is acceptable only because doInBackground runs off the
                // UI thread.
                BaasResult<BaasFile> BFile = BaasFile.fetchSync(FileIDToDownload);
                if (BFile.isSuccess()) {
                    // Resolves to the external storage root, then a fixed downloads folder, then
                    // fileType. A mkdirs failure is only logged, and the download is still
                    // attempted.
                    File appDirectory = new File(Environment.getExternalStorageDirectory()+java.io.File.separator+"Brainy Parents App/Downloads/"+fileType);
                    if(!appDirectory.exists()){
                     if(appDirectory.mkdirs()){
                         Log.e("Directory Created", appDirectory.getPath());
                     }
                        else {
                         Log.e("Directory Not Created", "Failed");
                     }
                    }
                    // download reports through a handler, so a latch with count 1 makes this
                    // thread wait until handle() runs. The one-element array lets the anonymous
                    // handler pass its result back, since captured locals must be effectively
                    // final.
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
                    // An interruption while waiting throws InterruptedException, which the catch
                    // below turns into result 0.
                    downloaded.await();
                    return saved[0] ? 1 : 0;
                } else {
                    Log.e("Download Err ", BFile.error().toString());
                    ErrorStatus = BFile.error().toString();
                    return 0;
                }

            } catch (Exception ex) {
                // Any exception, including an interrupted wait, maps to 0 with its text saved in
                // ErrorStatus.
                Log.e("Download Exception ", ex.toString());
                ErrorStatus = ex.toString();
                return 0;
            }
        }
        @Override
        protected void onPostExecute(Integer result) {
            // The progress dialog is dismissed on both outcomes. Success shows a toast and closes
            // the viewer; failure is only logged, so the user stays on this screen.
            downloadProgressDialog.dismiss();
            if (result == 1) {
                Toast.makeText(VideoViewer.this, "File saved to phone", Toast.LENGTH_SHORT).show();
                onBackPressed();
            } else {
                Log.e("Error ", ErrorStatus);
            }
        }
    }
}
