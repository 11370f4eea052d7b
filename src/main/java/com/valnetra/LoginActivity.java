/*
 * Signs a user in against BaasBox and caches that user locally. UserLoginClick checks that both
 * fields are filled, then starts AsyncLoginTask, which runs attemptUserLogin on a background
 * thread. A successful login replaces the stored appUser row with one built from the server's
 * registered-scope fields and the entered credentials. It also makes this the current app user and
 * calls the "plugin/change.role" endpoint. LoginStatus carries the outcome text to onPostExecute,
 * which opens MainActivity or shows a toast.
 */
package com.valnetra;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Rest;
import com.baasbox.android.json.JsonObject;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class LoginActivity extends AppCompatActivity {

    private ProgressBar mProgressBar;

    private TextView txtUserName;
    private EditText txtPassword;

    /**
     * A single instance per activity, filled and inserted by attemptUserLogin after each
     * successful login.
     */
    appUser newAppUser = new appUser();
    /**
     * Written on the background thread in attemptUserLogin and read in onPostExecute once the task
     * has finished.
     */
    String LoginStatus = "";
    AppDBHelper dbhelper = AppDBHelper.getInstance(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        txtUserName = (TextView) findViewById(R.id.email);
        txtPassword = (EditText) findViewById(R.id.password);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    public void UserLoginClick(View view) {

        // The untrimmed text is checked here, so a value of only spaces passes but reaches
        // attemptUserLogin as an empty string after trimming.
        if (TextUtils.isEmpty(txtUserName.getText().toString())) {
            txtUserName.setError("Username required");
            txtUserName.requestFocus();
            return;
        } else if (TextUtils.isEmpty(txtPassword.getText().toString())) {
            txtPassword.setError("Password required");
            txtPassword.requestFocus();
            return;
        } else {
            AsyncLoginTask LoginTask = new AsyncLoginTask();
            LoginTask.execute();
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }


    public void ForgotPasswordClick(View view) {
        Intent forgotpasswordActivityIntent = new Intent(this, ForgotPassword.class);
        startActivity(forgotpasswordActivityIntent);
    }

    private boolean attemptUserLogin() {
        String Username = txtUserName.getText().toString().trim();
        String Password = txtPassword.getText().toString().trim();

        // Assigned to the static appUser.user, so the BaasUser being logged in is kept at class
        // level.
        appUser.user = BaasUser.withUserName(Username);
        appUser.user.setPassword(Password);

        BaasResult<BaasUser> loginResult = appUser.user.loginSync();

        if (loginResult.isSuccess()) {

            try {
                // This is how, a reference of DAO object can be done
                Dao<appUser, Integer> appUserDao = dbhelper.getAppUserDao();

                // Removes only the first row before inserting, so a single login replaces a single
                // stored user.
                if (appUserDao.countOf() > 0) {

                    appUser existingAppUser = appUserDao.queryForAll().get(0);
                    appUserDao.delete(existingAppUser);

                }

                newAppUser.firstname= (String)loginResult.value().getScope(BaasUser.Scope.REGISTERED).get("firstname");
                newAppUser.email= (String)loginResult.value().getScope(BaasUser.Scope.REGISTERED).get("email");
                newAppUser.username = Username;
                newAppUser.password = Password;
                newAppUser.rolename= (String)loginResult.value().getScope(BaasUser.Scope.REGISTERED).get("role");

                appUserDao.create(newAppUser);

                com.valnetra.appUser.setAppUser(newAppUser);

                Rest rest = BaasBox.rest();
                // The result is only logged; a failed call does not fail the login.
                BaasResult<JsonObject> res = rest.sync(Rest.Method.GET, "plugin/change.role");
                if (res.isSuccess()) {
                    Log.e("Plugin : ", "Success");
                } else {
                    Log.e("Plugin : ", "Failed");
                }

                LoginStatus="Success";
                return true;
            } catch (SQLException ex) {
                LoginStatus = ex.getMessage();
                return false;
            }
        } else {
            // The error text is matched by substring. For example, text containing "unauthorized"
            // gives the invalid-credentials message, and text matching none of the checks falls
            // back to the server-unavailable message.
            if (loginResult.error().toString().contains("unauthorized")) {
                LoginStatus = "Invalid Username / Password.";
            } else if (loginResult.error().toString().contains("failed to connect")) {
                LoginStatus = "Server Unavailable. Please try later";
            } else if (loginResult.error().toString().contains("UnknownHostException")) {
                LoginStatus = "Please check your internet connection";
            } else {
                LoginStatus = "Server Unavailable. Please try later";
            }
            return false;
        }
    }

    public class AsyncLoginTask extends AsyncTask<String, String, Integer> {

        @Override
        protected Integer doInBackground(String... params) {

            // Returns 1 for success and 0 for failure; onPostExecute reads LoginStatus for the
            // reason.
            if (attemptUserLogin()) {
                return 1;
            }

            return 0;

        }

        @Override
        protected void onProgressUpdate(String... progress)
        {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Integer result) {

            // On success, finish removes the login screen so Back from MainActivity does not
            // return to it.
            if(result == 1 )
            {
                Intent homeActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(homeActivityIntent);
                finish(); // Quit the login activity
            }
            else
            {
                Toast.makeText(getApplicationContext(),LoginStatus.toString(),Toast.LENGTH_LONG).show();
            }
            // Hides the progress bar after both success and failure.
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
