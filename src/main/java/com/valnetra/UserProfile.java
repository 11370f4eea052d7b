package com.valnetra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Profile screen for the signed-in user, filled from the REGISTERED scope of appUser.user. It
 * opens read-only with the button labelled "OK". After enableTextboxes the label is "UPDATE" and
 * the same button saves instead of going back.
 */
public class UserProfile extends AppCompatActivity {

    private TextView txtName;
    private TextView txtPhone;
    private TextView txtEmail;
    private TextView txtRoleName;
    private TextView txtCampus;
    private ImageView imgProfilePhoto;
    private Button btnUpdate;
    private ProgressBar mProgressBar;
    public Bitmap imgProfilePhoto_Bitmap;
    Dialog updateUserProgressDialog;
    LinearLayout LinearLayout_Campus;
    Button Button_ViewChildren;

    String UserImageID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        //Setting animation.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        //Linking to imageview.
        imgProfilePhoto = (ImageView) findViewById(R.id.profile_imageView);
        /************************************************************/
        //Linking to Textview.

        txtName = (TextView) findViewById(R.id.txtName);
        txtPhone = (TextView) findViewById(R.id.txtPhone);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtRoleName = (TextView) findViewById(R.id.txtRole);
        txtCampus = (TextView) findViewById(R.id.txtCampusName);
        /*********************************************************/

        //Linking to button.
        btnUpdate = (Button) findViewById(R.id.profile_updatebutton);

        //Linking to progressbar.
        mProgressBar = (ProgressBar) findViewById(R.id.UserProfileProgressBar);
        // The photo stays disabled until enableTextboxes switches the screen into edit mode.
        imgProfilePhoto.setEnabled(false);  //disable changing image when page loaded.
        // UpdateProfileClick reads this label to choose between going back and saving.
        btnUpdate.setText("OK");
        // Must exist before the role check below and before FetchUserInformation, since both read
        // UserRole.Parent.
        UserRole = new userRole();
        LinearLayout_Campus = (LinearLayout) findViewById(R.id.LinearLayout_Campus);
        Button_ViewChildren = (Button) findViewById(R.id.Profile_ViewChildren);

        // Parents get the children button in place of the campus row; every other role sees the
        // campus.
        if (appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role").equals(UserRole.Parent)) {
            Button_ViewChildren.setVisibility(View.VISIBLE);
            LinearLayout_Campus.setVisibility(View.GONE);
        } else {
            Button_ViewChildren.setVisibility(View.GONE);
            LinearLayout_Campus.setVisibility(View.VISIBLE);
        }

        // Runs last so all views looked up above are ready to fill.
        FetchUserInformation();
    }

    private void FetchUserInformation() {
        try {
            FirstName = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("firstname");
            Phone = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("phone");
            Email = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("email");
            RoleName = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role");
            UserImageID = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("image"); //fetching imageid from database

            // A missing or empty image ID means no uploaded photo, so the bundled icon is shown.
            // The update task later uploads whatever bitmap is on screen in this case.
            if (UserImageID == null || UserImageID.equals("")) {
                Bitmap UserImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_user_72x72);
                imgProfilePhoto.setImageBitmap(UserImage);
                Log.e("Msg", "No Image");
            } else {
                Uri imageURI = Uri.parse(appUser.getUserImageURL());
                Picasso.with(this.getApplicationContext()).load(imageURI).into(imgProfilePhoto);
            }
            if (!RoleName.equals("superadmin")) {
                // Non-superadmin users need "usercampusname" in the launching intent. If it is
                // absent, the exception is logged and the text views below stay empty.
                UserCampusName = this.getIntent().getExtras().getString("usercampusname"); //fetching campus name.
                UserCampusName = UserCampusName.substring(0, 1).toUpperCase() + UserCampusName.substring(1);
            } else {
                UserCampusName = "All";
            }
            // For example, a role of "teacher" is shown as "Teacher"; an empty or missing first name
            // is shown empty.
            FirstName = FirstName == null || FirstName.isEmpty() ? "" : FirstName.substring(0, 1).toUpperCase() + FirstName.substring(1); //Making First letter capital.
            RoleName = RoleName.substring(0, 1).toUpperCase() + RoleName.substring(1);
            txtName.setText(FirstName);
            txtPhone.setText(Phone);
            txtEmail.setText(Email);
            txtRoleName.setText(RoleName);
            if (appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role") != UserRole.Parent) {
                txtCampus.setText(UserCampusName);
            }
        } catch (Exception e) {
            Log.e("Exception : ", e.toString());
        }
    }

    /**
     * Request codes are 1 for the camera, 2 for the gallery and 3 for the crop; onActivityResult
     * routes by them.
     */
    final int PIC_CROP = 3;
    static final int REQUEST_IMAGE_CAPTURE = 1;
    private Uri picUri;

    String
            FirstName = "",
            Phone = "",
            Email = "",
            RoleName = "",
            UserCampusName = "";

    public void ChooseImage(View view) {

        //setting dialog box to choose between capture and gallery.
        //Camera will be opened when "Take Photo" option is selected.
        //Image from gallery will be picked and cropped when "Choose from Gallery" is selected.

        final CharSequence[] options = {"Take Photo", "Choose from Gallery", "Remove Photo", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // "Take Photo" starts only when some activity can handle the capture intent;
                // otherwise the tap does nothing.
                if (options[item].equals("Take Photo")) {

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }

                } else if (options[item].equals("Choose from Gallery")) {

                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);

                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    //Sending captured or picked images to cropping, and setting the cropped image to Image view.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and gallery results with a data URI go on to the crop step. A camera result
        // without one carries only a thumbnail bitmap under "data", which is shown as it is.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            if (data != null) {
                picUri = data.getData();
                if (picUri != null) {
                    CropImage();
                } else if (data.getExtras() != null && data.getExtras().getParcelable("data") != null) {
                    isUserProfileImageChanged = true;
                    imgProfilePhoto.setImageBitmap((Bitmap) data.getExtras().getParcelable("data"));
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK && data != null) {
                picUri = data.getData();
                CropImage();
            }
        } else if (requestCode == PIC_CROP) {
            if (resultCode == RESULT_OK && data != null) {
                // The cropped bitmap comes back inline under "data" because CropImage requests
                // return-data.
                Bitmap CroppedImage = data.getExtras().getParcelable("data");
                if (CroppedImage != null) {
                    // Tells the update task to upload the new photo.
                    isUserProfileImageChanged = true;
                    imgProfilePhoto.setImageBitmap(CroppedImage);
                }
            }
        }
    }

    //This will be called when EDIT button is clicked
    //And making the image, name and phone editable
    // and changing button name to UPDATE
    public void enableTextboxes(View view) {
        imgProfilePhoto.setEnabled(true);
        txtName.setEnabled(true);
        txtPhone.setEnabled(true);
        btnUpdate.setText("UPDATE");
    }

    /**
     * Becomes true only after a successful crop or a camera thumbnail.
     */
    boolean isUserProfileImageChanged = false;

    //This will be called when UPDATE button is clicked. Button name will be OK when page loaded,
    //and in this case, page will be back to home page when clicked.
    //And if button name is UPDATE, then we will update the user information.
    public void UpdateProfileClick(View view) {

        if (btnUpdate.getText() == "OK") {
            super.onBackPressed();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        } else {

            // Storing the edittext values in the user's registered scope
            appUser.user.getScope(BaasUser.Scope.REGISTERED).put("firstname", txtName.getText().toString());
            appUser.user.getScope(BaasUser.Scope.REGISTERED).put("phone", txtPhone.getText().toString());

            //Convert ImageView to Bitmap (none while the photo has not loaded; it is then not uploaded)

            imgProfilePhoto_Bitmap = imgProfilePhoto.getDrawable() == null ? null : ((BitmapDrawable) imgProfilePhoto.getDrawable()).getBitmap();

            //showing progress dialog and calling Async task
            updateUserProgressDialog = new Dialog(this);
            //request no titlebar
            updateUserProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            updateUserProgressDialog.setContentView(R.layout.layout_updateuser_progress);
            // Not cancellable, so the screen is blocked until onPostExecute dismisses the dialog.
            updateUserProgressDialog.setCancelable(false);
            updateUserProgressDialog.show();
            new UserprofileUpdateTask().execute();
        }
    }

    /**
     * Asks for a square 256x256 crop returned inline. If no crop handler exists, a toast is shown
     * and the image is left unchanged.
     */
    private void CropImage() {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(picUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, PIC_CROP);
        }
        catch (ActivityNotFoundException anfe) {
            //display an error message
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void ViewMyChildrenOnClick(View view) {
        Intent ChildrenIntent = new Intent(this, viewchildren.class);
        startActivity(ChildrenIntent);
    }

    public void BackToHome_Click(View view){
        onBackPressed();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }


    /**
     * Saves the profile off the UI thread. Results are 1 saved, 2 server unreachable, 3 no
     * network, 4 other server error, 5 exception.
     */
    public class UserprofileUpdateTask extends AsyncTask<String, String, Integer> {

        String UserProfileImageID;
        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Uploads when a new photo was cropped. It also uploads when the user has no image
                // ID yet, which sends the default icon shown on screen.
                if (isUserProfileImageChanged || UserImageID == null ||UserImageID.equals("")) {
                    InputStream inputstream = BitMapToByteArray(imgProfilePhoto_Bitmap);

                    if (inputstream != null) {
                        UserProfileImageID = SaveUserImage(inputstream);

                        // SaveUserImage returns "" on failure; the old image ID is then kept and
                        // the profile still saves.
                        if (!UserProfileImageID.equals(""))
                            appUser.user.getScope(BaasUser.Scope.REGISTERED).put("image", UserProfileImageID); //saving image locally
                    } else {
                        Log.e("Image URI", "Null"); // No image chosen
                    }
                }
                // Blocking call, allowed here because doInBackground runs off the UI thread.
                BaasResult<BaasUser> BResult = appUser.user.saveSync(); //saving user updates.
                if (BResult.isSuccess()) {
                    // The previous photo is deleted only once the profile that refers to the new
                    // one is saved.
                    if (UserProfileImageID != null && !UserProfileImageID.equals("") && UserImageID != null) {
                        BaasFile.deleteSync(UserImageID);
                    }
                    return 1;
                } else {
                    // The photo uploaded for this save is deleted and the old image ID put back,
                    // so a retry leaves no unused upload behind.
                    if (UserProfileImageID != null && !UserProfileImageID.equals("")) {
                        BaasFile.deleteSync(UserProfileImageID);
                        appUser.user.getScope(BaasUser.Scope.REGISTERED).put("image", UserImageID);
                    }
                    // Failures are classified only by text found in the error message.
                    if (BResult.error().toString().contains("failed to connect")) {
                        return 2; //Server Unavailable
                    } else if (BResult.error().toString().contains("UnknownHostException")) {
                        Log.e("Error Description : ", BResult.error().toString());
                        return 3; // No Internet Connection
                    } else {
                        Log.e("Error Description : ", BResult.error().toString());
                        return 4; //Server error
                    }
                }
            }catch(Exception e){
                Log.e("Exception : ", e.toString());
                return 5; //Error
            }
        }
        @Override
        protected void onPostExecute(Integer result) {
            updateUserProgressDialog.dismiss(); //close progress bar
            if (result == 1) { //update successful
                // Success closes the screen. On failure it stays open with the edits intact so the
                // user can retry.
                finish();
            } else if (result == 2) { //Server Unavailable
                Toast.makeText(getApplicationContext(), "Server Unavailable. Please try later", Toast.LENGTH_LONG).show();
            } else if (result == 3) {// No Internet Connection
                Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_LONG).show();
            }
            else if(result == 4){
                Toast.makeText(getApplicationContext(), "Service Unavailable. Please try later", Toast.LENGTH_LONG).show();
            }
            else if(result == 5){
                Toast.makeText(getApplicationContext(), "Update Error!", Toast.LENGTH_LONG).show();
            }
            mProgressBar.setVisibility(View.GONE);
        }

        /**
         * Uploads the image and grants all rights to "registered" and "administrator". The
         * previous file is deleted by doInBackground, only after the profile is saved. Returns ""
         * on any failure.
         */
        public String SaveUserImage(InputStream inputstream) {

            try {
                String resultfileID = "";
                BaasFile file = new BaasFile();
                BaasResult<BaasFile> BResult = file.uploadSync(inputstream);
                if (BResult.isSuccess()) {
                    Log.e("File ID", BResult.value().getId().toString());
                    resultfileID = BResult.value().getId().toString();
                    BResult.value().asFile().grantAllSync(Grant.ALL, "registered");
                    BResult.value().asFile().grantAllSync(Grant.ALL, "administrator");
                }
                return resultfileID;
            }
            catch(Exception e){
                Log.e("Image Upload Error ", e.toString());
                return "";
            }
        }

        public InputStream BitMapToByteArray(Bitmap bitmap) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos); // YOU can also save it in JPEG
            byte[] bitmapdata = bos.toByteArray();
            return new ByteArrayInputStream(bitmapdata);
        }
    }

    //User roles.
    public class userRole {
        /**
         * Role values as stored in the user's "role" field.
         */
        String
                Superadmin = "superadmin",
                CampusManager = "campusmanager",
                Teacher = "teacher",
                Parent = "parent";
    }

    userRole UserRole;
}
