/*
 * Lets a user request a password reset email. SubmitClick checks that the email field is not
 * empty, shows the progress bar and starts PasswordResetTask. That task calls BaasBox's
 * synchronous reset request on a background thread and returns 1 or 0. onPostExecute hides the
 * progress bar and then either reveals the confirmation layout and Done button or shows the error
 * in a toast. Done opens LoginActivity.
 */
package com.valnetra;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;

public class ForgotPassword extends AppCompatActivity {

    LinearLayout passwordResetMessageLayout;
    Button doneButton;
    TextView txtEmail;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        passwordResetMessageLayout= (LinearLayout) findViewById(R.id.LayoutPasswordResetMessage);
        doneButton= (Button) findViewById(R.id.DoneButton);

        txtEmail= (TextView) findViewById(R.id.txtEmail);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // INVISIBLE rather than GONE, so these views keep their space and appear in place once a
        // reset succeeds.
        passwordResetMessageLayout.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.INVISIBLE);


        // On API levels above 9, the thread policy is replaced with one that permits every
        // operation, so StrictMode reports nothing done on the main thread.
        if (Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    public void SubmitClick(View view) {
        try
        {

            // Only an empty string is rejected; text made only of spaces is sent as it is.
            if(txtEmail.getText().toString().isEmpty()){
                Toast.makeText(getApplicationContext(),"Please Enter ReceiverEmail",Toast.LENGTH_LONG).show();
            }
            else{

                mProgressBar.setVisibility(View.VISIBLE);

                // The request runs off the UI thread, so the progress bar shows while it waits.
                new PasswordResetTask().execute(txtEmail.getText().toString());
            }
        }catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(),ex.toString(),Toast.LENGTH_LONG).show();
            Log.e("Exception ",ex.toString());

            // Reached only when starting the task throws, so the progress bar shown above is
            // hidden again.
            mProgressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Returns 1 on success and 0 otherwise. ErrorStatus is set in doInBackground and read in
     * onPostExecute, which AsyncTask runs on the UI thread after doInBackground returns.
     */
    public class PasswordResetTask extends AsyncTask<String, Void, Integer> {
        String ErrorStatus;

        @Override
        protected Integer doInBackground(String... params) {
            try {
                BaasResult<Void> BResult = BaasUser.requestPasswordResetSync(params[0]);
                if (BResult.isSuccess())
                    return 1;
                // A server-side failure message starts with "Invalid ReceiverEmail" followed
                // directly by the error text, with no space between them.
                ErrorStatus = "Invalid ReceiverEmail" + BResult.error().toString();
                Log.e("Error ", BResult.error().toString());
            } catch (Exception ex) {
                ErrorStatus = ex.toString();
                Log.e("Exception ", ex.toString());
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mProgressBar.setVisibility(View.GONE);
            if (result == 1) {
                passwordResetMessageLayout.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getApplicationContext(), ErrorStatus, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void doneclick(View view) {

        // Starts a new LoginActivity without finishing this screen, so this screen stays on the
        // back stack.
        Intent mainActivityIntent = new Intent(this, LoginActivity.class);
        startActivity(mainActivityIntent);
    }
}
