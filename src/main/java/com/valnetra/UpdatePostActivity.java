/*
 * Lets the user edit an existing post's message and image attachments. onCreate shows the current
 * user's name, role, campus and photo, and reads the post ID, the file IDs and the message from
 * the intent. FetchPostInformationTask then resolves each file ID to a stream URI in the
 * background and fills the grid. Removing a tile that came from the server records its ID in
 * FilesToDelete, and photos taken with the camera or picked from the gallery join mGridData with
 * no ID. On save, UpdatePostTask fetches the post document, rebuilds its file lists, uploads the
 * new images, saves with IGNORE_VERSION and only then deletes the removed files.
 */
package com.valnetra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.SaveMode;
import com.baasbox.android.json.JsonArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UpdatePostActivity extends AppCompatActivity {

    private String PostID;
    private TextView txtFirstName;
    private TextView txtCampusName;
    private ImageView imgProfilePhoto;
    private EditText txtPostMessage;
    String UserCampusID = "";
    Bitmap UserImage;
    private ProgressBar mProgressBar;
    private GridView mGridView;
    private ArrayList<CreatePostMediaGridItem> mGridData;
    private CreatePostMediaGridViewAdapter mGridAdapter;
    BaasResult<BaasFile> Bfile;
    /**
     * IDs of the files attached when the screen opened, filled by ParseIntentBundle and read by
     * FetchPostInformationTask. UpdatePost declares a local list with the same name for the files
     * to save.
     */
    List<String> FileIDsList = new ArrayList<String>();
    /**
     * IDs of server files the user removed from the grid. It is created after the fetch task
     * starts, but before any click can add to it.
     */
    List<String> FilesToDelete;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_post);
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        txtFirstName = (TextView)findViewById(R.id.txtUserName);
        txtCampusName = (TextView)findViewById(R.id.txtCampusName);
        imgProfilePhoto = (ImageView)findViewById(R.id.imgUser);
        txtPostMessage = (EditText) findViewById(R.id.txtPostMessage);
        mProgressBar = (ProgressBar) findViewById(R.id.UploadPostProgressbar);
        mGridView = (GridView) findViewById(R.id.gridViewPhotos);
        mGridData = new ArrayList<CreatePostMediaGridItem>();
        // The adapter is built on mGridData, the same list that onActivityResult and
        // onProgressUpdate add to.
        mGridAdapter = new CreatePostMediaGridViewAdapter(this, R.layout.postmedia_griditem_layout, mGridData);
        mGridView.setAdapter(mGridAdapter);

        // Reads the profile fields of appUser.user, so it needs the login done on the splash
        // screen or login screen to have set that user.
        FetchUserInformation();

        // This must run before the fetch task is started, because the task reads FileIDsList.
        ParseIntentBundle();

        //Show progress bar
        mProgressBar.setVisibility(View.VISIBLE);

        //Fetch Post information
        new FetchPostInformationTask().execute();

        // The list exists before any item click, the only path that adds to it.
        FilesToDelete = new ArrayList<String>();

        // Removal takes two taps: tapping a tile attaches a listener to its remove icon, and
        // tapping that icon removes the tile. Each tap on the tile replaces the icon's listener.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                ImageView RemoveItemImage =(ImageView) v.findViewById(R.id.imgRemoveGridItem);

                RemoveItemImage.setOnClickListener(new View.OnClickListener() {

                   @Override
                    public void onClick(View view) {
                        // The remove icon's tag must hold the tile's position as text;
                        // Integer.parseInt throws on anything else.
                        int ItemPosition = Integer.parseInt(RemoveItemImage.getTag().toString());

                        CreatePostMediaGridItem PostMediaItem = (CreatePostMediaGridItem) parent.getItemAtPosition(ItemPosition);
                        // The item is taken through the adapter at the same position that was read
                        // from parent just above.
                        mGridAdapter.remove(mGridAdapter.getItem(ItemPosition));
                        mGridAdapter.notifyDataSetChanged();

                        // The item's ID is recorded so its server file is deleted when the post is
                        // saved. An image added here has no ID and no server file yet.
                        if (PostMediaItem.getItemID() != null) FilesToDelete.add(PostMediaItem.getItemID());
                    }
                });
            }

        });
    }


    /**
     * The name, role and campus are each shown with a capitalised first letter, so "john" becomes
     * "John". A missing or empty value throws, because substring(0, 1) needs at least one
     * character; the campus name comes from the intent extra, not from the user.
     */
    private void FetchUserInformation(){

        String FirstName =  appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("firstname");
        String RoleName =  appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role");
        Bitmap UserImage = StringToBitMap(appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("image"));

        String UserCampusName = getIntent().getExtras().getString("UserCampusName");

        FirstName =  FirstName.substring(0, 1).toUpperCase() + FirstName.substring(1);
        RoleName =  RoleName.substring(0, 1).toUpperCase() + RoleName.substring(1);
        UserCampusName = UserCampusName.substring(0, 1).toUpperCase() + UserCampusName.substring(1);

        txtFirstName.setText(FirstName +", "+ RoleName);
        txtCampusName.setText(UserCampusName);
        imgProfilePhoto.setImageBitmap(UserImage);
    }

    private void ParseIntentBundle(){
        try{
            Bundle bundle = getIntent().getExtras();

            // Any missing extra or null bundle throws; the catch only logs it, and the fields
            // after that point keep their defaults.
            PostID = bundle.getString("PostID");

            UserCampusID = bundle.getString("UserCampusID");

            if(bundle.getStringArrayList("FileIds") != null) {
                // IDs from the "FileIds" extra are added after any already in FileIDsList.
                int FilesCount = bundle.getStringArrayList("FileIds").size();
                int i = 0;

                for(i = 0; i < FilesCount; i++){
                    FileIDsList.add(bundle.getStringArrayList("FileIds").get(i));
                }
            }
            txtPostMessage.setText(bundle.getString("Postmessage"));

        }
        catch(Exception ex){
            Log.e("Exception", ex.toString());
        }
    }

    /**
     * Decodes Base64 text into a bitmap. It returns null when decoding fails, because any
     * exception is swallowed, or when BitmapFactory cannot read the bytes.
     */
    public Bitmap StringToBitMap(String encodedString) {
        Bitmap bitmap = null;
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();

        }
        return bitmap;
    }

    /**
     * Each tap starts a new update task; the spinner is hidden again in onPostExecute.
     */
    public void btnUpdatePost_OnClick(View v){

        //Show progress bar
        mProgressBar.setVisibility(View.VISIBLE);

        //Invoke Update Post task
        new UpdatePostTask().execute();

    }

    /**
     * Request code 1 is the camera and 2 is the gallery, but onActivityResult treats both the same
     * way. The camera is offered only if some app can handle the capture intent; otherwise that
     * choice does nothing.
     */
    public void browseImage(View v) {
        final CharSequence[] options = {"Take Photo", "Choose from Gallery","Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo"))
                {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(takePictureIntent, 1);
                    }
                }

                else if (options[item].equals("Choose from Gallery"))
                {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);
                }

                else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with a data URI goes through the MediaStore DATA column to find a file path. A
        // camera result may carry no URI, only a small photo in its "data" extra. The tile keeps
        // the bitmap, which is uploaded when the post is saved; one that cannot be read is not added.
        if (resultCode == RESULT_OK && data!= null) {

            Uri Selected_Image_Uri = data.getData();
            CreatePostMediaGridItem item = new CreatePostMediaGridItem();
            Bitmap Picture = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");

            if (Selected_Image_Uri != null) {
                //Retriving image path in gallery.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(Selected_Image_Uri, filePathColumn, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);

                    //decode selected image bitmap
                    Picture = decodeFile(picturePath);
                }
                if (cursor != null) cursor.close();
            }
            // A pick whose path cannot be decoded, and a camera result with no thumbnail, leave
            // Picture null, so no tile is added.
            if (Picture == null) return;

            item.setImageBitmap(Picture);
            Uri CompressedURI = getImageUri(this, Picture);
            // When the media store refuses the image the tile still shows the bitmap, but its
            // image URI stays unset.
            if (CompressedURI != null) item.setImage(CompressedURI.toString());

            mGridData.add(item);
            mGridAdapter.setGridData(mGridData);
        }
    }

    /**
     * Decodes the file at a reduced size: the first pass reads only the dimensions, then the
     * sample size doubles until both halved sides are below 1536. For a 4000x3000 photo, 2000x1500
     * is still too wide, 1000x750 fits, so the scale is 4 and the decoded bitmap is about
     * 1000x750.
     */
    public Bitmap decodeFile(String filePath) {
        // Decode image size
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, boundsOptions);

        // The new size we want to scale to
        final int requiredHeight = 1536;
        final int requiredWidht = 1536;

        // Find the correct scale value. It should be the power of 2.
        int scale = 1;
        int width_tmp = boundsOptions.outWidth, height_tmp = boundsOptions.outHeight;

        while (true) {
            if (width_tmp < requiredWidht && height_tmp < requiredHeight) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode bitmap with inSampleSize set
        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = scale;
        return BitmapFactory.decodeFile(filePath, sampleOptions);
    }

    /**
     * Inserts the bitmap into the MediaStore image collection with the title "Title" and returns
     * its URI, or null when the media store does not take it.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return path == null ? null : Uri.parse(path);
    }

    //Navigate back to the previous screen.
    public void BackToHome_Click(View V){
        // Going through onBackPressed gives this button the same slide-left transition as the
        // system Back key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This is called after super.onBackPressed has finished the activity, so it sets the exit
        // animation.
        overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
    }

    //AsyncTask to update Post information
    public class UpdatePostTask extends AsyncTask<String, Void, Integer> {
        /**
         * Written in the background by UpdatePost and read in onPostExecute, which runs after
         * doInBackground returns.
         */
        String ErrorStatus = "";

        @Override
        protected Integer doInBackground(String... params) {
            if (UpdatePost()) {
                return 1;
            }
            else {
                return  0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 1) {

                mProgressBar.setVisibility(View.GONE);
                finish();

            } else {

                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), ErrorStatus, Toast.LENGTH_LONG).show();
            }
        }

        private boolean UpdatePost(){
            boolean success = false;

            // The blocking fetchSync and saveSync calls need a background thread, which
            // doInBackground provides.
            BaasResult<BaasDocument> BResult = BaasDocument.fetchSync("Posts",PostID);

            if(BResult.isSuccess()){
                BaasDocument PostDocumentToUpdate = BResult.value().asDocument();
                PostDocumentToUpdate.put("message", txtPostMessage.getText().toString());

                // The file lists keep the files still in the grid, with their names where the post
                // has names. An empty grid means every attachment was removed, so the file type
                // and imagestring are cleared too.
                JsonArray Files = PostDocumentToUpdate.getArray("files"), FileNames = PostDocumentToUpdate.getArray("filenames");
                List<String> FileIDsList = new ArrayList<String>();
                List<String> FileNamesList = new ArrayList<String>();
                // For example, files [a, b, c] with names [x, y, z] and FilesToDelete [b] give
                // files [a, c] and names [x, z]. Names at positions past the end of the name list
                // are dropped, so the name list can end up shorter than the file list.
                for (int i = 0; i < Files.size(); i++) {
                    if (!FilesToDelete.contains(Files.getString(i))) {
                        FileIDsList.add(Files.getString(i));
                        if (FileNames != null && i < FileNames.size()) FileNamesList.add(FileNames.getString(i));
                    }
                }
                // Images added here have no ID yet: they are uploaded as createpost uploads them and
                // attached after the kept files; a post with no other file becomes an image post.
                for (CreatePostMediaGridItem item : mGridData) {
                    if (item.getItemID() != null) continue;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // New uploads add an ID to the file list but no entry to the name list.
                    item.getImageBitmap().compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    BaasResult<BaasFile> Upload = new BaasFile().uploadSync(new ByteArrayInputStream(bytes.toByteArray()));
                    if (!Upload.isSuccess()) {
                        ErrorStatus = "Failed to upload image";
                        return false;
                    }
                    // The post document is changed only after a successful upload. The grant
                    // results are not checked, so a failed grant still attaches the file.
                    Upload.value().grantAllSync(Grant.ALL, "registered");
                    Upload.value().grantAllSync(Grant.ALL, "administrator");
                    if (FileIDsList.isEmpty()) PostDocumentToUpdate.put("filetype", "image");
                    FileIDsList.add(Upload.value().getId());
                }
                PostDocumentToUpdate.put("files", JsonArray.of(FileIDsList.toArray()));
                PostDocumentToUpdate.put("filenames", JsonArray.of(FileNamesList.toArray()));
                if(mGridView.getCount() == 0){
                    PostDocumentToUpdate.put("filetype", "");

                    //Clear the imagestring property also.
                    PostDocumentToUpdate.put("imagestring", "");
                }

                // IGNORE_VERSION overwrites the server copy even if another client edited it in
                // the meantime. The save happens before the files are deleted, and a failed save
                // deletes none and keeps the screen open.
                if (!PostDocumentToUpdate.saveSync(SaveMode.IGNORE_VERSION).isSuccess()) {
                    ErrorStatus = "Failed to update post";
                    return false;
                }

                //Delete all files which were removed from the grid
                if(FilesToDelete != null && FilesToDelete.size() > 0){
                    // DeleteFiles' return value is ignored, so the update counts as successful
                    // once the save has succeeded.
                    DeleteFiles(PostDocumentToUpdate);
                }
                else {
                    Log.e("Count ","Null");
                }
                success = true;
            }
            else{
                ErrorStatus = "Failed to update post";
            }

            return  success;
        }

        /**
         * Fetches each recorded file and deletes it. A fetch that fails is skipped, deleteSync's
         * result is not checked, and an exception stops the loop and returns false.
         */
        private boolean DeleteFiles(BaasDocument PostDocumentToUpdate) {
            boolean deleted = false;
            int i = 0;
            try {

                for (i = 0; i < FilesToDelete.size(); i++) {

                    String FileID = FilesToDelete.get(i).toString();

                    BaasResult<BaasFile> BResult = BaasFile.fetchSync(FileID);

                    if (BResult.isSuccess()) {
                        BaasFile BaasFileToDelete = BResult.value().asFile();
                        BaasFileToDelete.deleteSync();
                    }

                }
                deleted =  true;
            }
            catch(Exception ex){

            }
            return  deleted;
        }
    }

    //AsyncTask to fetch Post information
    public class FetchPostInformationTask extends AsyncTask<String, String, Integer> {
        String ErrorStatus = "";
        // Items fetched in the background; onProgressUpdate moves them into the grid's list.
        final Queue<CreatePostMediaGridItem> FetchedItems = new ConcurrentLinkedQueue<CreatePostMediaGridItem>();

        @Override
        protected Integer doInBackground(String... params) {
            if (fetchFiles(FileIDsList)) {
                return 1;
            }
            else {
                return  0;
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

            while (!FetchedItems.isEmpty()) mGridData.add(FetchedItems.poll());
            // The same list is passed back, so this only makes the adapter redraw.
            mGridAdapter.setGridData(mGridData);

            // The spinner is hidden as soon as the first file arrives, while later files may still
            // be loading.
            mProgressBar.setVisibility(View.GONE);

        }
        @Override
        protected void onPostExecute(Integer result) {
            // An empty FileIDsList also counts as success, so a post without files just hides the
            // spinner.
            if (result == 1) {

                mProgressBar.setVisibility(View.GONE);

            } else {

                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), ErrorStatus, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Any exception, such as a fetch that fails, stops the loop. Tiles queued before it stay
         * in the grid, and the exception text becomes the toast message.
         */
        private boolean fetchFiles(List<String> FileIDList){
            boolean success = false;
            try{
                if (FileIDList.size() > 0) {

                    for (int i = 0; i < FileIDList.size(); i++) {

                        BaasResult<BaasFile> Bfile = BaasFile.fetchSync(FileIDList.get(i));

                        String PostImageURI = Bfile.value().getStreamUri().toString();

                        CreatePostMediaGridItem item = new CreatePostMediaGridItem();

                        item.setImage(PostImageURI);
                        item.setItemID(Bfile.value().getId());
                        Log.e("URI image ",PostImageURI.toString());
                        FetchedItems.add(item);

                        // Carries no values; onProgressUpdate drains FetchedItems, so a tile
                        // queued before a later call still shows even if calls are merged.
                        publishProgress();
                    }

                }

                success = true;

            }
            catch (Exception ex){
                ErrorStatus = ex.toString();
            }
            return  success;
        }
    }
}
