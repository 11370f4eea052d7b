/*
 * Lets the signed-in user change their password. onCreate shows the profile photo, the button
 * handler checks the three fields against the cached user, and an inner AsyncTask changes the
 * password on the server off the UI thread. The handler shows a progress dialog before starting
 * the task, and the task's onPostExecute dismisses it, so the two must run in that order. On
 * success the session is logged out and the login screen opened; on failure the task's stored
 * error text is shown.
 */
package com.valnetra;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.squareup.picasso.Picasso;

public class ChangePassword extends AppCompatActivity {

    Button btnUpdate;
    EditText txtCurrentPassword, txtNewPassword, txtConfirmNewPassword;
    UpdatePasswordTask updateTask;
    Dialog updatePasswordProgressDialog;
    private ImageView imgProfilePhoto;

    String UserImageID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepass);
        //Slide to Left animation while creating this activity
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        txtCurrentPassword = (EditText) findViewById(R.id.txtCurrentpassword);
        txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
        txtConfirmNewPassword = (EditText) findViewById(R.id.txtConfirmNewPassword);
        btnUpdate = (Button) findViewById(R.id.btnUpdatePassword);

        imgProfilePhoto = (ImageView) findViewById(R.id.profile_imageView);

        // The photo is looked up by the image id in the user's registered-scope data; a null or
        // empty id falls back to the bundled placeholder.
        UserImageID = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("image");
        if (UserImageID != null && !UserImageID.equals("")) {
            // The image URL appends the app code and the current session token as query
            // parameters, and Picasso fetches it asynchronously into the view.
            String ServerPath = MyApp.FileURL + UserImageID + "?X-BAASBOX-APPCODE=" + MyApp.AppCode + "&X-BB-SESSION=" + appUser.user.getToken();
            Uri imageURI = Uri.parse(ServerPath);
            Picasso.with(getApplicationContext()).load(imageURI).into(imgProfilePhoto);
        } else {
            Bitmap UserImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_72x72);
            imgProfilePhoto.setImageBitmap(UserImage);
            Log.e("Msg", "No Image");
        }

    }

    /**
     * Checks run in order and stop at the first failure, each showing a toast: current password
     * empty, current password not equal to the cached one (compared untrimmed), new empty,
     * confirmation empty, then new and confirmation differing after trimming. For example new '
     * abc' and confirm 'abc ' pass, and 'abc' is sent.
     */
    public void btnUpdatePassword_Click(View view) {
        try {
            if (TextUtils.isEmpty(txtCurrentPassword.getText().toString())) {
                Toast.makeText(getApplicationContext(), "Please enter current password", Toast.LENGTH_LONG).show();
            } else if (!txtCurrentPassword.getText().toString().equals(appUser.user.getPassword())) {
                Toast.makeText(getApplicationContext(), "Current password is wrong", Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(txtNewPassword.getText().toString())) {
                Toast.makeText(getApplicationContext(), "Please enter new password", Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(txtConfirmNewPassword.getText().toString())) {
                Toast.makeText(getApplicationContext(), "Please confirm new password", Toast.LENGTH_LONG).show();
            } else if (!txtNewPassword.getText().toString().trim().equals(txtConfirmNewPassword.getText().toString().trim())) {
                Toast.makeText(getApplicationContext(), "Confirm password doesn't match", Toast.LENGTH_LONG).show();
            } else {
                //Update the password in UpdatePasswordTask Async Class
                updatePasswordProgressDialog = new Dialog(this);
                updatePasswordProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                updatePasswordProgressDialog.setContentView(R.layout.layout_updatepassword_progress);
                updatePasswordProgressDialog.setCancelable(false);
                updatePasswordProgressDialog.show();

                updateTask = new UpdatePasswordTask(txtNewPassword.getText().toString().trim());
                updateTask.execute();
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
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
     * Returns 1 for success and 0 for failure; ErrorStatus holds the failure text and is read on
     * the UI thread in onPostExecute.
     */
    public class UpdatePasswordTask extends AsyncTask<String, Void, Integer> {
        String newPassword, ErrorStatus;

        public UpdatePasswordTask(String passwordToUpdate) {
            newPassword = passwordToUpdate;
        }

        /**
         * Runs on a worker thread, so the blocking changePasswordSync call does not stall the UI;
         * an unsuccessful result and a thrown exception both yield 0, with a fixed message or the
         * exception's message.
         */
        protected Integer doInBackground(String... params) {

            Integer integer;
            try {
                BaasUser user = BaasUser.current();
                BaasResult<Void> BResult = user.changePasswordSync(newPassword);
                if (BResult.isSuccess())
                    integer = 1;
                else {
                    ErrorStatus = "Password not updated\n Please try again later";
                    integer = 0;
                }
            } catch (Exception ex) {
                ErrorStatus = ex.getMessage();
                integer = 0;
            }
            return integer;
        }

        /**
         * Runs on the UI thread; on 1 the session is logged out synchronously before the login
         * screen starts.
         */
        protected void onPostExecute(Integer result) {

            if (result == 1) {
                Toast.makeText(getApplicationContext(), "New password updated", Toast.LENGTH_LONG).show();
                BaasUser.current().logoutSync();
                Intent LoginActivityActivityIntent = new Intent(ChangePassword.this, LoginActivity.class);
                startActivity(LoginActivityActivityIntent);
                updatePasswordProgressDialog.dismiss();
            } else {
                updatePasswordProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(), ErrorStatus, Toast.LENGTH_LONG).show();
            }
        }
    }
}
