/*
 * Runs the screen where a signed-in user writes a post and publishes it to a BaasBox server. A
 * post has text plus either up to five images, one video or up to five documents. Picker results
 * come back through onActivityResult, which fills the media or document grid and sets
 * FileTypeToPost, the shared flag the browse methods check so attachment kinds never mix.
 * CreatePost starts UploadPostTask. In the background it uploads each attachment and collects file
 * IDs and names, then saves a Posts document that references them, links it to the user and sends
 * topic push notifications. The campus and class targets come from the launching intent, or from
 * dialogs filled by FetchCampusesTask and FetchClassesTask for superadmins and campus managers.
 */
package com.valnetra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.Rest;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class createpost extends AppCompatActivity {
    private GridView MediaGridView;
    private CreatePostMediaGridViewAdapter MediaGridAdapter;
    /**
     * Backing list for the media grid. The upload methods loop over this list's size but fetch
     * each item back through MediaGridView by position, so the list and the grid must stay in the
     * same order.
     */
    private ArrayList<CreatePostMediaGridItem> MediaGridData;

    private GridView DocumentGridView;
    private DocumentItemAdapter DocumentGridAdapter;
    private ArrayList<DocumentItem> DocumentGridData;
    private ImageView imgProfilePhoto;

    private TextView txtName;
    private TextView txtCampus;
    private TextView txtCampusNameToPost;
    private TextView txtClassNameToPost;
    String UserImageID;
    String FirstName = "";
    String RoleName = "";

    String CampusIDToPost = "";
    String CampusNameToPost = "";
    String ClassIDToPost = "";
    String ClassNameToPost = "";

    /**
     * Each dialog is created fresh by ChooseCampus or ChooseClass and is dismissed by the matching
     * task's onPostExecute. They are not cancelable, so that dismissal is the only way they close.
     */
    Dialog fetchClassesProgressDialog;
    Dialog fetchCampusesProgressDialog;
    private EditText txtPostMessage;
    /**
     * FileIDsList and FileNamesList collect the server IDs and names of uploaded attachments, and
     * savePost writes both into the post as JSON arrays. Image uploads add only IDs, so for an
     * image post FileNamesList stays empty.
     */
    List<String> FileIDsList = new ArrayList<String>();
    List<String> FileNamesList = new ArrayList<String>();
    /**
     * Holds the kind of attachment already picked, as one of the FileTypes strings, or empty when
     * nothing is picked. The browse methods read it to refuse mixing kinds, and UploadPostTask
     * reads it to choose between the image and video upload paths.
     */
    String FileTypeToPost = "";
    private ProgressBar mProgressBar;
    private ImageView ChooseCampusImageButton;
    private ImageView ChooseClassImageButton;
    private ImageView imgFileType;
    /**
     * Message shown in the toast when UploadPostTask fails. savePost, the three save methods and
     * the task's own catch set it before a failure is reported.
     */
    private String ErrorStatus;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "com.valnetra.permission.READ_EXTERNAL_STORAGE",
            "com.valnetra.permission.WRITE_EXTERNAL_STORAGE"
    };
    private final int REQUEST_PERMISSION_PHONE_STATE = 1;
    /**
     * Static, but rebuilt as a new list on every call to getTopicsToSendNotification, so no topics
     * carry over between posts.
     */
    private static List<String> TopicsToSendNotification;

    FileTypes fileType;
    /**
     * Kept so that CreatePost can refuse a second upload while this one is still running.
     */
    UploadPostTask postUploadTask;
    userRole appUserRole;
    Topics defaultTopics;
    /**
     * Upper bound on message length. The text watcher trims input past it, and the counter label
     * shows how many characters remain.
     */
    int MaxCharCount = 4000;
    TextView CharCountTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createpost);

        // Slide-in animation for opening the screen. onBackPressed plays the matching slide-out.
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        imgProfilePhoto =(ImageView) findViewById(R.id.imgUser);
        MediaGridView = (GridView) findViewById(R.id.gridViewPhotos);
        DocumentGridView = (GridView) findViewById(R.id.gridViewDocuments);
        txtPostMessage = (EditText) findViewById(R.id.txtPostMessage);

        MediaGridData = new ArrayList<>();
        MediaGridAdapter = new CreatePostMediaGridViewAdapter(this, R.layout.postmedia_griditem_layout, MediaGridData);
        MediaGridView.setAdapter(MediaGridAdapter);

        DocumentGridData = new ArrayList<>();
        DocumentGridAdapter = new DocumentItemAdapter(this,R.layout.fileitem_layout,DocumentGridData);
        DocumentGridView.setAdapter(DocumentGridAdapter);


        // FileTypes, userRole and Topics are inner classes holding string constants. These strings
        // are compared with server values and also stored in posts, so they must match the
        // server's spelling.
        fileType = new FileTypes();
        appUserRole = new userRole();
        defaultTopics = new Topics();

        ChooseCampusImageButton = (ImageView) findViewById(R.id.btn_ChooseCampus);
        ChooseClassImageButton = (ImageView) findViewById(R.id.btn_ChooseClass);
        txtCampusNameToPost = (TextView) findViewById(R.id.txtCampusNameToPost);
        txtClassNameToPost = (TextView) findViewById(R.id.txtClassNameToPost);
        txtName = (TextView) findViewById(R.id.txtUserName);
        txtCampus = (TextView) findViewById(R.id.txtCampusName);
        mProgressBar= (ProgressBar) findViewById(R.id.UploadPostProgressbar);
        ErrorStatus="";

        CharCountTextView = (TextView) findViewById(R.id.TextView_CharCount);

        // The counter starts at the full allowance, here 4000, and onTextChanged lowers it as text
        // is typed.
        CharCountTextView.setText(String.valueOf(MaxCharCount));

        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Must run after the views above are bound. It writes the name, campus and class labels
        // and changes the visibility of the chooser buttons.
        FetchUserInformation();

        MediaGridView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // The remove icon's click handler is attached only inside this cell-click
                        // callback. A cell must therefore be tapped once before its remove icon
                        // responds.
                        final ImageView RemoveItemImage=(ImageView)v.findViewById(R.id.imgRemoveGridItem);

                        RemoveItemImage.setOnClickListener(new  View.OnClickListener() {
                            public void onClick(View v) {
                                // The index comes from the icon's tag, not from the clicked cell's
                                // position, so the tag must hold the item's index as text.
                                // parseInt throws on anything else.
                                int ItemPosition=Integer.parseInt(RemoveItemImage.getTag().toString());

                                MediaGridAdapter.remove(MediaGridAdapter.getItem(ItemPosition));
                                MediaGridAdapter.notifyDataSetChanged();

                                // Once the media grid is empty, FileTypeToPost is cleared so any
                                // attachment kind can be picked again. Removing media is the only
                                // place in this class that clears it.
                                if(MediaGridView.getCount()==0)
                                {
                                    FileTypeToPost="";
                                }
                            }
                        });
                    }
                });

        txtPostMessage.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // At or above the limit, everything from index MaxCharCount onward is deleted. For
                // example, pasting text that brings the length to 4010 removes the last 10
                // characters and leaves 4000.
                if(s.length() >= MaxCharCount) {
                    s.delete(MaxCharCount, s.length());

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() >= 0)
                {
                    // Shows the characters left. For example, 150 typed characters with a limit of
                    // 4000 shows 3850.
                    CharCountTextView.setText(String.valueOf(MaxCharCount-s.length()));
                }
            }

        });
    }
    /**
     * Checks the phone-state permission. If it is missing, it shows a rationale dialog or asks
     * directly, as the platform suggests; if it is granted, it only shows a toast.
     */
    private void showPhoneStatePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                "com.valnetra.permission.READ_PHONE_STATE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "com.valnetra.permission.READ_PHONE_STATE")) {
                //Explain to the user why the permission is needed
                showExplanation("Permission Needed", "Rationale", "com.valnetra.permission.READ_PHONE_STATE", REQUEST_PERMISSION_PHONE_STATE);
            } else {
                Log.e("","");
                requestPermission("com.valnetra.permission.READ_PHONE_STATE", REQUEST_PERMISSION_PHONE_STATE);
            }
        } else {
            Toast.makeText(this, "Permission (already) Granted!", Toast.LENGTH_SHORT).show();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_PHONE_STATE:
                // A result array with no entries, as the platform returns when the request is
                // interrupted, is treated the same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Granted!", Toast.LENGTH_SHORT).show();
                } else {
                    requestPermission("com.valnetra.permission.WRITE_EXTERNAL_STORAGE", REQUEST_PERMISSION_PHONE_STATE);
                    Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }
    /**
     * Builds a dialog from the given title and message. Only its OK button goes on to request the
     * permission, so closing the dialog any other way requests nothing.
     */
    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }
    /**
     * Reads the first name, role and image ID from the registered-scope data of appUser.user and
     * loads the profile photo. It then sets the posting target: from the intent extras for every
     * role except superadmin, or All Campuses and All Classes with both choosers shown for
     * superadmin. Any exception, such as a missing extras bundle, is only logged and stops the
     * method, leaving the later labels unset.
     */
    private void FetchUserInformation()
    {try
        {
            txtName.setText(FirstName+", "+RoleName);
            FirstName=appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("firstname");
            RoleName=appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role");
            UserImageID=appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("image");


            // A null or empty image ID falls back to the bundled placeholder drawable. Otherwise
            // Picasso fetches the URL from appUser.getUserImageURL() and fills the view
            // asynchronously.
            if (UserImageID==null || UserImageID.equals("") )
            {
                Bitmap UserImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_72x72);
                imgProfilePhoto.setImageBitmap(UserImage);
                Log.e("Msg", "No Image");
            }
            else
            {
                Uri imageURI=Uri.parse(appUser.getUserImageURL());
                Picasso.with(getApplicationContext()).load(imageURI).into(imgProfilePhoto);
            }
            if(!RoleName.equals(appUserRole.Superadmin))
            {Log.e("1Role",RoleName);
                Bundle bundle = getIntent().getExtras();
                CampusIDToPost=bundle.getString("usercampusid");
                CampusNameToPost=bundle.getString("usercampusname");

                // Upper-cases the first letter for display, so "north campus" becomes "North
                // campus". An empty name throws here, and the catch at the end of the method
                // swallows it.
                CampusNameToPost = CampusNameToPost.substring(0, 1).toUpperCase() + CampusNameToPost.substring(1);
                txtCampusNameToPost.setText(CampusNameToPost);

                ClassIDToPost=bundle.getString("userclassid");
                ClassNameToPost=bundle.getString("userclassname");

                ClassNameToPost = ClassNameToPost.substring(0, 1).toUpperCase() + ClassNameToPost.substring(1);
                txtClassNameToPost.setText(ClassNameToPost);

                // A campus manager keeps the campus from the intent but may pick another class
                // within it. This method makes no chooser visible for any other role outside
                // superadmin.
                if(RoleName.equals(appUserRole.CampusManager))
                {
                    ChooseClassImageButton.setVisibility(View.VISIBLE);
                }
            }
            else
            {   Log.e("2Role",RoleName);
                // A superadmin starts with the widest target. The class ID reuses "allcampuses",
                // the same string as Topics.AllCampuses.
                CampusIDToPost="allcampuses";
                CampusNameToPost="All Campuses";
                txtCampusNameToPost.setText("All Campuses");
                ChooseCampusImageButton.setVisibility(View.VISIBLE);

                ClassIDToPost="allcampuses";
                ClassNameToPost="All Classes";
                txtClassNameToPost.setText(ClassNameToPost);
                ChooseClassImageButton.setVisibility(View.VISIBLE);
            }
            Log.e("CampusID",CampusIDToPost);
            Log.e("ClassID",ClassIDToPost);


            // Capitalized only after the role checks above, which need the raw lowercase value.
            // For example, "teacher" becomes "Teacher" for display only, which is why later role
            // checks read the role from the server data again.
            FirstName = FirstName.substring(0, 1).toUpperCase() + FirstName.substring(1);
            RoleName = RoleName.substring(0, 1).toUpperCase() + RoleName.substring(1);

            txtName.setText(FirstName+", "+RoleName);
            txtCampus.setText(CampusNameToPost);
        }
        catch (Exception ex)
        {Log.e("Exception",ex.toString());
        }
    }
    /**
     * Decodes a Base64 string into a bitmap. Invalid Base64 throws and is turned into null here,
     * and BitmapFactory also returns null when the bytes are not an image.
     */
    public Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }
    /**
     * Refuses to add images when documents or a video are already chosen. Otherwise it offers
     * camera or gallery.
     */
    public void browseImage(View view){
        if(FileTypeToPost.equals(fileType.Document)) {
            Toast.makeText(getApplicationContext(), "Can't combine images and documents", Toast.LENGTH_LONG).show();
        }
        else if(FileTypeToPost.equals(fileType.Video)) {
            Toast.makeText(getApplicationContext(), "Can't combine images and videos", Toast.LENGTH_LONG).show();
        }
        else
        {
            // Images are added one per pick, so blocking at exactly five caps the grid at five
            // images.
            if(MediaGridView.getCount()==5)
            {
                Toast.makeText(getApplicationContext(), "Can't add more than 5 images", Toast.LENGTH_LONG).show();
            }
            else {
                // Camera and gallery both use request code 2, so onActivityResult handles them in
                // one branch. That branch tells them apart only by whether a URI came back.
                final CharSequence[] options = {"Take Photo", "Choose Image from Gallery","Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (options[item].equals("Take Photo")) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera is launched only when some installed app can handle the
                            // capture intent; otherwise choosing Take Photo does nothing.
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(takePictureIntent, 2);
                            }
                        } else if (options[item].equals("Choose Image from Gallery")) {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, 2);
                        }
                        else if (options[item].equals("Cancel")) {
                            dialog.dismiss();
                        }

                    }
                });
                builder.show();
            }
        }

    }

    /**
     * Allows one video per post. The result comes back under request code 3.
     */
    public void browseVideo(View view){
        if(FileTypeToPost.equals(fileType.Document)) {
            Toast.makeText(getApplicationContext(), "Can't combine videos and documents", Toast.LENGTH_LONG).show();
        }
        else if(FileTypeToPost.equals(fileType.Image)) {
            Toast.makeText(getApplicationContext(), "Can't combine videos and images", Toast.LENGTH_LONG).show();
        }
        else if(MediaGridView.getCount()==1) {
            Toast.makeText(getApplicationContext(), "Can't add more than 1 video", Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("video/*");
            startActivityForResult(pickIntent, 3);
        }
    }
    /**
     * Documents are picked through the app's systemfilebrowser activity. It must return "filename"
     * and "filepath" extras, which onActivityResult reads under request code 4.
     */
    public void browseDocuments(View view){
        if(FileTypeToPost.equals(fileType.Image)) {
            Toast.makeText(getApplicationContext(), "Can't combine documents and images", Toast.LENGTH_LONG).show();
        }
        else if(FileTypeToPost.equals(fileType.Video)) {
            Toast.makeText(getApplicationContext(), "Can't combine documents and videos", Toast.LENGTH_LONG).show();
        }
        else if(DocumentGridView.getCount()==5) {
            Toast.makeText(getApplicationContext(), "Can't add more than 5 documents", Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent FileBrowserActivity = new Intent(createpost.this, systemfilebrowser.class);
            startActivityForResult(FileBrowserActivity, 4);
        }
    }
    /**
     * Handles the three picker codes: 2 for images, 3 for video and 4 for documents. A cancelled
     * result or a null Intent is ignored. Each accepted pick adds one grid item and records its
     * kind in FileTypeToPost.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data!=null) {
            Uri selectedFileUri=data.getData();
            if (requestCode == 2 ) {
                // The camera may answer with only a thumbnail in its extras and no URI.
                Bitmap imageBitmap = data.getParcelableExtra("data");
                // A URI means a gallery pick, or a camera app that returns one. Its file path is
                // looked up in the MediaStore data column so the full file can be decoded at a
                // reduced size instead of using the thumbnail.
                if (selectedFileUri != null) {
                    String[] projection = {MediaStore.Images.Media.DATA};
                    CursorLoader cursorLoader = new CursorLoader(
                            this,
                            selectedFileUri, projection, null, null, null);
                    Cursor cursor =cursorLoader.loadInBackground();
                    int column_index =cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String selectedImagePath = cursor.getString(column_index);

                    // read the bounds first to pick a downsampling factor
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(selectedImagePath, options);
                    final int REQUIRED_SIZE = 350;
                    int scale = 1;
                    // Doubles the sample factor while halving both sides once more still leaves
                    // each at least 350 px. For a 4000x3000 photo: 2000x1500 and 1000x750 pass,
                    // then 500x375 passes, then 250 fails. So scale is 8 and the decoded bitmap is
                    // 500x375.
                    while (options.outWidth / scale / 2 >= REQUIRED_SIZE
                            && options.outHeight / scale / 2 >= REQUIRED_SIZE)
                        scale *= 2;
                    options.inSampleSize = scale;
                    options.inJustDecodeBounds = false;
                    imageBitmap = BitmapFactory.decodeFile(selectedImagePath, options);
                }
                CreatePostMediaGridItem item = new CreatePostMediaGridItem();
                // If neither the thumbnail nor the decoded file gives a bitmap, the method returns
                // early. The grid and FileTypeToPost are left unchanged.
                if(imageBitmap!=null) {
                    item.setImageBitmap(imageBitmap);
                    FileTypeToPost=fileType.Image;
                }
                else
                {
                    Log.e("Image : "," Image is Null");
                    return;
                }
                MediaGridData.add(item);
                MediaGridAdapter.setGridData(MediaGridData);
                MediaGridView.setVisibility(View.VISIBLE);
            }

            if (requestCode == 3 ) {
                Bitmap bmFrame;
                // The video's file path comes from the MediaStore data column through getPath.
                // Both the frame grab and the size check below need a real file.
                String selectedVideoPath = getPath(selectedFileUri);


                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(selectedVideoPath);

                // The thumbnail is the frame nearest the 5-second mark. A null frame, for example
                // from a clip the retriever cannot read, drops the pick further down.
                bmFrame = mediaMetadataRetriever.getFrameAtTime(5000000); //unit in microsecond
                Log.e("Video Path",selectedVideoPath);

                File videoFile = new File(selectedVideoPath);
                Log.e("File Name",selectedFileUri.toString());

                Long FileSizeInMB = videoFile.length()/1024/1024;
                Log.e("File Size",String.valueOf(FileSizeInMB));

                // The size is truncated to whole megabytes by integer division, so this accepts
                // anything under 15 MiB. For example, 15,728,639 bytes gives 14 and is accepted,
                // while 15,728,640 bytes gives 15 and is rejected with the toast.
                if(FileSizeInMB<15)
                {
                    CreatePostMediaGridItem item = new CreatePostMediaGridItem();
                    if(bmFrame!=null) {
                        item.setImageBitmap(bmFrame);
                        item.setVideoFilePath(selectedVideoPath);
                        FileTypeToPost=fileType.Video;
                    }
                    else
                    {
                        Log.e("Image : "," Image is Null");
                        return;
                    }
                    MediaGridData.add(item);
                    MediaGridAdapter.setGridData(MediaGridData);
                    MediaGridView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Toast.makeText(this,"File size can't be more than 15 MB",Toast.LENGTH_LONG).show();
                }
            }
            // A document item stores only its name and path. The file is read when the post is
            // uploaded, so it must still exist at that path when the user sends the post.
            if (requestCode == 4 ) {
                String fileName=data.getStringExtra("filename");
                String filePath=data.getStringExtra("filepath");
                File selectedFile=new File(filePath);
                DocumentItem item = new DocumentItem();

                item.setFileName(fileName);
                item.setFilePath(selectedFile.getPath());
                FileTypeToPost=fileType.Document;
                DocumentGridData.add(item);
                DocumentGridAdapter.setGridData(DocumentGridData);
                DocumentGridView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Turns a content URI into a file path through the MediaStore data column, using a cursor that
     * the activity manages. Returns null when the query gives no cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } else
            return null;
    }
    /**
     * Ignores the tap while an upload task is running. Otherwise it checks the post has content,
     * then starts a new UploadPostTask, because an AsyncTask instance can be executed only once.
     */
    public void CreatePost(View view)
    {
        if(postUploadTask!=null && postUploadTask.getStatus()== AsyncTask.Status.RUNNING  ) {
            Toast.makeText(this,"Task Running",Toast.LENGTH_LONG).show();
        }
        else {
           // Whitespace-only text counts as blank, so a post needs either real text or at least
           // one attachment.
           if(TextUtils.isEmpty(txtPostMessage.getText().toString().trim()) && MediaGridData.size()==0 && DocumentGridData.size()==0)
           {
               Toast.makeText(getApplicationContext(),"Please write something or add media to post.",Toast.LENGTH_LONG).show();
           }
            else
           {
               mProgressBar.setVisibility(View.VISIBLE);
               postUploadTask = new UploadPostTask();
               postUploadTask.execute();
           }
        }
    }

    /**
     * Builds and synchronously saves a Posts document, called from UploadPostTask's background
     * thread. It relies on the upload methods having already filled FileIDsList and FileNamesList.
     * On success it grants rights, links the post to the user and sends notifications, then
     * returns the new ID. A failed save or an exception returns null with ErrorStatus set.
     */
    public String savePost() {
        try {
            Log.e("savePost ", "Stage 1");

            BaasDocument doc = new BaasDocument("Posts");

            // The timestamp is formatted with the device's default locale and time zone, not in a
            // fixed format.
            doc.put("username",appUser.user.getName().toString())
                    .put("message", txtPostMessage.getText().toString())
                    .put("campusid", CampusIDToPost)
                    .put("classid", ClassIDToPost)
                    .put("destination", CampusNameToPost+", "+ClassNameToPost)
                    .put("timestamp", DateFormat.getDateTimeInstance().format(new Date()))
                    .put("files", JsonArray.of(FileIDsList.toArray()))
                    .put("filenames", JsonArray.of(FileNamesList.toArray()))
                    .put("filetype", FileTypeToPost);

            BaasResult<BaasDocument> BResult = doc.saveSync();
            Log.e("savePost ", "Stage 2");

            if(BResult.isSuccess()) {
                Log.e("savePost ", "Stage 3");
                // Grants all rights on the new post to the registered and administrator roles. The
                // results of these grants are not checked.
                BResult.value().asDocument().grantAllSync(Grant.ALL, "registered");

                Log.e("savePost ", "Stage 4");
                BResult.value().asDocument().grantAllSync(Grant.ALL, "administrator");
                Log.e("savePost ", "Stage 5");
                // Creates a link labeled "post" joining the new document's ID and the userid
                // stored in the user's registered scope.
                BaasResult<BaasLink> BResultLink =BaasLink.createSync("post",BResult.value().getId(),appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("userid"));
                Log.e("savePost ", "Stage 6");

                // Notifications are sent only when the link succeeds. A failed link is just
                // logged, and the post ID is still returned, so the upload counts as a success.
                if(BResultLink.isSuccess()) {
                    Log.e("Link Result ", "Success");
                    // While the campus is still the "All Campuses" literal set for superadmins,
                    // the message names only the campus. Otherwise it adds the class as well,
                    // ending in something like " Posted To North, Class A".
                    if(CampusNameToPost=="All Campuses") {
                        sendPushNotification(FirstName+" Posted To " +CampusNameToPost,getTopicsToSendNotification());
                    }
                    else {
                        sendPushNotification(FirstName+" Posted To " +CampusNameToPost+", "+ ClassNameToPost,getTopicsToSendNotification());
                    }
                }
                else {
                    Log.e("Link Result ", "Failed");
                }

                return BResult.value().getId();
            }
            else
            {
                Log.e("Post Upload ", BResult.error().toString());
                ErrorStatus="Failed to create post";
                return null;
            }
        }
        catch (Exception postUploadExc)
        {
            Log.e("Post Exception ", postUploadExc.toString());
            ErrorStatus=postUploadExc.toString();
            return null;
        }


    }

    /**
     * Uploads each image in grid order, records its server ID, grants both roles access and swaps
     * the item's spinner for a tick. It stops at the first failed upload and returns false with
     * ErrorStatus set. IDs added before the failure stay in the list until the next task clears
     * them.
     */
    public boolean savePhotos()
    {
        try{
            for (int i = 0; i < MediaGridData.size(); i++) {
                final CreatePostMediaGridItem item=(CreatePostMediaGridItem) MediaGridView.getItemAtPosition(i);
                Bitmap myBitmap = item.getImageBitmap();
                // Uploads the bitmap held in the grid as a JPEG at quality 80, not the original
                // file. That bitmap is either the downsampled decode or the camera thumbnail.
                InputStream fileStream = new ByteArrayInputStream(getImageByteArray(myBitmap)); // convert image to InputStream

                BaasFile file = new BaasFile();

                // This runs inside doInBackground, so view changes are posted to the UI thread.
                // The null check skips items that have no progress bar set.
                createpost.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (item.progressBar != null) item.progressBar.setVisibility(View.VISIBLE);
                    }
                });

                 // A blocking upload, which is why this method must stay on the background thread.
                 BaasResult<BaasFile> BResult = file.uploadSync(fileStream);

                if (BResult.isSuccess()) {


                    FileIDsList.add(BResult.value().getId().toString());
                    BResult.value().asFile().grantAllSync(Grant.ALL, "registered");
                    BResult.value().asFile().grantAllSync(Grant.ALL, "administrator");

                    final CreatePostMediaGridItem itemCurrent=(CreatePostMediaGridItem) MediaGridView.getItemAtPosition(i);
                    createpost.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (itemCurrent.progressBar != null) {
                                itemCurrent.progressBar.setVisibility(View.GONE);
                                itemCurrent.imageTick.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                else
                {
                    ErrorStatus="Failed to upload image";
                    return false;
                }
            }
            return true;
        } catch(Exception postPhotoUploadExc){
            Log.e("Upload Error ", postPhotoUploadExc.toString());
            ErrorStatus="Failed to upload image";
            return false;
        }
    }
    /**
     * Same flow as savePhotos, but it uploads the video file from its stored path and also records
     * the file name in FileNamesList.
     */
    public boolean saveVideos()
    {
        try{
            for (int i = 0; i < MediaGridData.size(); i++) {

                final CreatePostMediaGridItem item=(CreatePostMediaGridItem) MediaGridView.getItemAtPosition(i);

                // The path stored when the video was picked. If the file has since moved, the
                // upload fails and the post is not saved.
                File selectedFile = new File(item.getVideoFilePath());

                BaasFile file = new BaasFile();

                createpost.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (item.progressBar != null) item.progressBar.setVisibility(View.VISIBLE);
                     }
                });

                BaasResult<BaasFile> BResult = file.uploadSync(selectedFile);

               Log.e("BResult",BResult.toString());
                if (BResult.isSuccess()) {
                    FileIDsList.add(BResult.value().getId().toString());
                    FileNamesList.add(selectedFile.getName());
                    BResult.value().asFile().grantAllSync(Grant.ALL, "registered");
                    BResult.value().asFile().grantAllSync(Grant.ALL, "administrator");

                    final CreatePostMediaGridItem itemCurrent=(CreatePostMediaGridItem) MediaGridView.getItemAtPosition(i);

                    createpost.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (itemCurrent.progressBar != null) {
                                itemCurrent.progressBar.setVisibility(View.GONE);
                                itemCurrent.imageTick.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    Log.e("Success","Upload Video Success");

                }
                else
                {
                    Log.e("Failed",BResult.toString());
                    ErrorStatus="Failed to upload video";
                    return false;
                }
            }
            return true;
        } catch(Exception postVideoUploadExc){
            Log.e("Upload Error ", postVideoUploadExc.toString());
            ErrorStatus="Failed to upload video";
            return false;
        }
    }
    /**
     * Uploads each picked document in grid order, with the same ID, name and grant handling as
     * saveVideos. The first failure returns false with ErrorStatus set.
     */
    public boolean saveDocuments()
    {
        try {
            for (int i = 0; i < DocumentGridData.size(); i++) {
                final DocumentItem item = (DocumentItem) DocumentGridView.getItemAtPosition(i);
                File selectedFile = new File(item.getFilePath());
                FileDescriptor fd = new FileDescriptor();

                Log.e("File Path",selectedFile.getName());

                BaasFile file = new BaasFile();

                // Here the null check runs on the background thread before the UI update is
                // posted, instead of inside the posted runnable.
                if (item.progressBar != null) createpost.this.runOnUiThread(new Runnable() {
                    public void run() {
                        item.progressBar.setVisibility(View.VISIBLE);
                    }
                });
                BaasResult<BaasFile> BResult = file.uploadSync(selectedFile);

                if (BResult.isSuccess()) {
                    FileIDsList.add(BResult.value().getId().toString());
                    FileNamesList.add(selectedFile.getName());
                    BResult.value().asFile().grantAllSync(Grant.ALL, "registered");
                    BResult.value().asFile().grantAllSync(Grant.ALL, "administrator");

                    final DocumentItem itemCurrent=(DocumentItem) DocumentGridView.getItemAtPosition(i);

                    if (itemCurrent.progressBar != null) createpost.this.runOnUiThread(new Runnable() {
                        public void run() {
                            itemCurrent.progressBar.setVisibility(View.GONE);
                            itemCurrent.imageTick.setVisibility(View.VISIBLE);
                        }
                    });
                    Log.e("Success","Upload document Success");
                }
                else
                {
                    Log.e("Failed","Failed to upload document");
                    ErrorStatus="Failed to upload document";
                    return false;
                }
            }
            return true;
        } catch(Exception postDocumentUploadExc){
            Log.e("Upload Error ", postDocumentUploadExc.toString());
            ErrorStatus="Failed to upload document";
            return false;
        }
    }
    /**
     * Chooses topics from the current target. A class name other than the "All Classes" literal
     * used in this class gives the class ID, the campus manager topic and the admin topic. A
     * specific campus with all classes gives the campus ID and the admin topic. Anything else
     * gives only the all-campuses topic.
     */
    private List<String> getTopicsToSendNotification()
    {
        TopicsToSendNotification = new ArrayList<>();

        if(ClassNameToPost!="All Classes")
        {
            TopicsToSendNotification.add(ClassIDToPost);
            // The campus manager topic is the campus ID with "_manager" appended; for example,
            // campus ID "c1" becomes "c1_manager".
            TopicsToSendNotification.add(CampusIDToPost+"_manager");

            TopicsToSendNotification.add(defaultTopics.AdminTopic);
        }
        else if(CampusNameToPost!="All Campuses")
        {
            TopicsToSendNotification.add(CampusIDToPost);
            TopicsToSendNotification.add(defaultTopics.AdminTopic);
        }
        else{
            TopicsToSendNotification.add(defaultTopics.AllCampuses);
        }


        return TopicsToSendNotification;
    }
    /**
     * Compresses to an in-memory JPEG at quality 80. A null bitmap throws, and savePhotos catches
     * that as a failed image upload.
     */
    public byte[] getImageByteArray(Bitmap bmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        return stream.toByteArray();
    }
    /**
     * Only a superadmin may change the campus. It shows a progress dialog that the user cannot
     * cancel; FetchCampusesTask dismisses it before showing the list.
     */
    public void ChooseCampus(View view)
    {
        // Reads the role from the server data again, because RoleName has been capitalized for
        // display and no longer equals the lowercase userRole constants.
        if(appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role").equals(appUserRole.Superadmin)) {
            fetchCampusesProgressDialog = new Dialog(this);
            fetchCampusesProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            fetchCampusesProgressDialog.setContentView(R.layout.layout_fetchcampuses_progress);
            fetchCampusesProgressDialog.setCancelable(false);
            fetchCampusesProgressDialog.show();

            FetchCampusesTask fetchCampusesTask = new FetchCampusesTask();
            fetchCampusesTask.execute();
        }
    }
    public void ChooseClass(View view)
    {
        if(appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role").equals(appUserRole.Superadmin)
                | appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role").equals(appUserRole.CampusManager)) {
            // A class can be chosen only after a specific campus, because FetchClassesTask filters
            // classes by the selected campus name.
            if(CampusNameToPost.equals("All Campuses"))
            {
                Toast.makeText(getApplicationContext(), "No Campus Selected", Toast.LENGTH_LONG).show();
            }
            else {
                fetchClassesProgressDialog = new Dialog(this);
                fetchClassesProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                fetchClassesProgressDialog.setContentView(R.layout.layout_fetchclasses_progress);
                fetchClassesProgressDialog.setCancelable(false);
                fetchClassesProgressDialog.show();
                FetchClassesTask fetchClassesTask = new FetchClassesTask();
                fetchClassesTask.execute();
            }
        }
    }
    /**
     * Sets the new campus and resets the class to All Classes, so a class chosen under the
     * previous campus is not kept. A null selection changes nothing.
     */
    private void OnDialogResultForCampus(Campuses objCampus)
    {if (objCampus != null) {
            CampusIDToPost=objCampus.getCampusID();
            CampusNameToPost=objCampus.getCampusName();
            txtCampusNameToPost.setText(objCampus.getCampusName());

            ClassIDToPost="allcampuses";
            ClassNameToPost="All Classes";
            txtClassNameToPost.setText(ClassNameToPost);
        }
    }
    /**
     * Takes the class ID and name from the chosen entry. The campus fields are left as they were.
     */
    private void OnDialogResultForClass(Classes objClass)
    {if (objClass != null) {
        ClassIDToPost=objClass.getClassID();
        ClassNameToPost=objClass.getClassName();

        txtClassNameToPost.setText(objClass.getClassName());
    }
    }
    /**
     * Fetches every Campuses document in the background, then shows a cancelable list dialog.
     * Tapping an entry closes the dialog and passes the campus to OnDialogResultForCampus. A plain
     * ArrayAdapter shows each entry's toString.
     */
    public class FetchCampusesTask extends AsyncTask<String, Void,Integer > {
        ListView lstView;
        Dialog CampusListDialog;
        List<Campuses> campuslist;
        /**
         * Shadows the activity's ErrorStatus, so errors from this task appear only in its own
         * toast.
         */
        String ErrorStatus;
        @Override
        protected Integer doInBackground(String... params) {
            try {
                campuslist = new ArrayList<Campuses>();
                BaasResult<List<BaasDocument>> CampusList =
                        BaasDocument.fetchAllSync("Campuses");

                // An unsuccessful fetch is not treated as an error: the task still returns 1, and
                // the dialog opens with an empty list.
                if (CampusList.isSuccess()) {
                    for (int i = 0; i < CampusList.value().size(); i++) {
                        Campuses objCampus = new Campuses();

                        objCampus.setCampusID(CampusList.value().get(i).getId());
                        objCampus.setCampusName(CampusList.value().get(i).getString("name"));

                        campuslist.add(objCampus);
                    }
               }

            return 1;
            } catch (Exception ex) {
                ErrorStatus=ex.getMessage();
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismissed first in both outcomes, because the user cannot cancel this progress
            // dialog.
            fetchCampusesProgressDialog.dismiss();
            if (result == 1) {
                CampusListDialog = new Dialog(createpost.this);
                CampusListDialog.setTitle("Choose Campus To Post");
                CampusListDialog.setContentView(R.layout.layout_campuses);
                CampusListDialog.getWindow().getAttributes().windowAnimations= R.style.DialogSlideAnimation;
                CampusListDialog.setCancelable(true);
                CampusListDialog.show();

                lstView = (ListView)  CampusListDialog.findViewById(R.id.CampusListView);
                // The list uses the task's campuslist as filled in doInBackground, which has
                // finished by the time onPostExecute runs.
                ArrayAdapter<Campuses> adapter = new ArrayAdapter<Campuses>(createpost.this,android.R.layout.simple_list_item_1,campuslist);
                lstView.setAdapter(adapter);

                lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        Campuses objCampus=(Campuses)parent.getItemAtPosition(position);
                        if (objCampus != null) {
                            CampusListDialog.dismiss();
                            OnDialogResultForCampus(objCampus);
                        }
                    }
                });

                Button btnDismiss = (Button)CampusListDialog.getWindow().findViewById(R.id.cancel_action);
                btnDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CampusListDialog.dismiss();
                    }
                });
            } else {

                Toast.makeText(createpost.this,ErrorStatus ,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Fetches links labeled "class" that match the selected campus name, and turns the in() end of
     * each link into a Classes entry with its ID and "name". Unlike FetchCampusesTask, an empty
     * result is reported as an error.
     */
    public class FetchClassesTask extends AsyncTask<String, Void,Integer > {
        ListView lstView;
        Dialog ClassListDialog;
        List<Classes> classlist;
        /**
         * Shadows the activity's ErrorStatus, just like in FetchCampusesTask.
         */
        String ErrorStatus;
        @Override
        protected Integer doInBackground(String... params) {
            try {

                BaasQuery.Criteria queryFilter = BaasQuery.builder().where("in.name = ? and label='class'").whereParams(CampusNameToPost).criteria();
                BaasResult<List<BaasLink>> BLink = BaasLink.fetchAllSync(queryFilter);

                classlist = new ArrayList<Classes>();
                // No links means 0 and a "No Classes found" toast, so no empty dialog appears.
                if(BLink.value().size()>0) {

                    for (int i = 0; i < BLink.value().size(); i++) {
                        Classes objClass = new Classes();
                        objClass.setClassID(BLink.value().get(i).in().getId());
                        objClass.setClassName(BLink.value().get(i).in().asDocument().getString("name"));

                        classlist.add(objClass);
                    }
                    return 1;
                }
                else
                {
                    ErrorStatus="No Classes found for the selected campus";
                    return 0;
                }

            } catch (Exception ex) {
                ErrorStatus=ex.getMessage();
                return 0;
            }

        }

        @Override
        protected void onPostExecute(Integer result) {

            fetchClassesProgressDialog.dismiss();
            if (result == 1) {
                ClassListDialog = new Dialog(createpost.this);
                ClassListDialog.setTitle("Choose Class To Post");
                // Reuses the campus list layout, so the list here is also found under the
                // CampusListView ID.
                ClassListDialog.setContentView(R.layout.layout_campuses);
                ClassListDialog.getWindow().getAttributes().windowAnimations= R.style.DialogSlideAnimation;
                ClassListDialog.setCancelable(true);
                ClassListDialog.show();

                ListView lstView = (ListView)  ClassListDialog.findViewById(R.id.CampusListView);
                ArrayAdapter<Classes> adapter = new ArrayAdapter<Classes>(createpost.this,android.R.layout.simple_list_item_1,classlist);
                lstView.setAdapter(adapter);

                lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        Classes objClass=(Classes)parent.getItemAtPosition(position);
                        if (objClass != null) {
                            ClassListDialog.dismiss();
                           OnDialogResultForClass(objClass);
                        }
                    }
                });

                Button btnDismiss = (Button)ClassListDialog.getWindow().findViewById(R.id.cancel_action);
                btnDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClassListDialog.dismiss();
                    }
                });
            } else {

                Toast.makeText(createpost.this, ErrorStatus,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Sends one asynchronous POST per topic to the server's notification plugin, with the topic
     * prefixed by "/topics/"; for example, "admintopic" becomes "/topics/admintopic". Results and
     * exceptions are only logged, so a failed notification never affects the post, which is
     * already saved.
     */
    public void sendPushNotification(final String pushMessage, List<String> TopicNamesToSendNotification)
    {try{
        Rest rest = BaasBox.rest();
        for(int i=0;i<TopicNamesToSendNotification.size();i++) {
            Log.e("Push value ", TopicNamesToSendNotification.get(i));
            Log.e("Push value ", TopicNamesToSendNotification.get(i).toString());
            // The async call returns immediately and the handler runs later. The upload task can
            // therefore finish the activity before these requests complete.
            rest.async(Rest.Method.POST,
                    "plugin/Notification.yes",
                    new JsonObject().put("topic", "/topics/" + TopicNamesToSendNotification.get(i)).put("title", "Brainy Parents App").put("fromuser", appUser.user.getName()).put("message",pushMessage).put("type","post"),
                    new BaasHandler<JsonObject>() {
                        @Override
                        public void handle(BaasResult<JsonObject> res) {
                            if (res.isSuccess()) {
                                Log.e("Push value ", res.value().toString());
                            } else if (res.isCanceled()) {
                                Log.e("Push ", res.value().toString());
                            } else {
                                Log.e("Push ", res.error().toString());
                            }
                        }
                    });
        }

    }catch(Exception ex)
    {
        Log.e("Exception ",ex.toString());
     }
    }

    /**
     * Goes through onBackPressed so the slide-out animation plays.
     */
    public void BackToHome_Click(View view) {
        this.onBackPressed();
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Called after super so it applies to the transition of the activity that is finishing.
        overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
    }
    /**
     * Runs the upload chain off the main thread: attachments first, so their IDs are in the lists,
     * then the post document. A result of 1 means the post was saved and the screen closes. Any
     * other result keeps the screen open, shows ErrorStatus in a toast and leaves the grids in
     * place for a retry.
     */
    public class UploadPostTask extends AsyncTask<String, Void,Integer > {

        @Override
        protected Integer doInBackground(String... params) {
            Integer outcome=0;
            try {
                // A retry after a failed upload starts the post's file lists anew.
                FileIDsList.clear();
                FileNamesList.clear();

                // A media grid holds either images or one video. Any media kind other than image
                // takes the video path.
                if(MediaGridData.size()>0) {
                    Log.e("File Type",FileTypeToPost);
                    if(FileTypeToPost.equals(fileType.Image)) {
                        if (savePhotos())
                        {
                            if (savePost()!=null)
                                outcome=1;
                        }
                    }
                    else
                    {
                        if (saveVideos())
                        {
                            if (savePost()!=null)
                                outcome=1;
                        }
                    }
                }
                else if(DocumentGridData.size()>0)
                {
                    Log.e("File Type",FileTypeToPost);
                    // Documents are checked only when the media grid is empty. The browse checks
                    // never let both grids hold items at the same time.
                    if (saveDocuments())
                    {
                        if (savePost()!=null)
                            outcome=1;
                    }
                }
               else
                 {
                    // A text-only post skips all uploads and saves the document with empty file
                    // lists.
                    if (savePost()!=null)
                        outcome=1;
                }
            } catch (Exception ex) {
                ErrorStatus = ex.toString();
                outcome=0;
            }
            return outcome;
        }
        @Override
        protected void onPostExecute(Integer result) {
            if ((result == 1))
            {
                mProgressBar.setVisibility(View.GONE);
               // finish() runs only after the post is saved; a failure keeps the composed post on
               // screen.
               finish();
            }else
            {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), ErrorStatus.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * String values stored in a post's filetype field and kept in FileTypeToPost.
     */
    public class FileTypes
    {String Image="image";
        String Video="video";
        String Document="document";
    }
    /**
     * Topic names that sendPushNotification prefixes with "/topics/". AllCampuses has the same
     * value as the superadmin's default class ID.
     */
    public class Topics
    {String AdminTopic="admintopic";
        String AllCampuses="allcampuses";
    }
    /**
     * Lowercase role values as stored in the user's registered scope. Role checks must compare
     * them with the raw server value, not with the capitalized RoleName.
     */
    public class userRole
    {String         Superadmin="superadmin";
        String      CampusManager="campusmanager";
        String      Teacher="teacher";
        String      Parent="parent";

    }
}
