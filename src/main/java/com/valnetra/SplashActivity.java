/*
 * Shows a fading logo, and when the animation ends it looks in the local ORMLite database for a
 * saved user. If a user is stored, it becomes the shared appUser and its username and password are
 * used for a BaasBox login. A successful login opens MainActivity, an "unauthorized" error sends
 * the user to LoginActivity, and other errors show a try-again panel. With no stored user,
 * LoginActivity opens at once. RetryConnection restarts the same animation, so the
 * end-of-animation check and the login run again.
 */
package com.valnetra;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class SplashActivity extends Activity implements Animation.AnimationListener {

    private static String TAG = SplashActivity.class.getSimpleName();
    ImageView logoImage;
    Animation animFadeout;
    private ProgressBar mProgressBar;
    TextView txtFailedMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        logoImage = (ImageView) findViewById(R.id.logo_image);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        animFadeout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_display);
        // Registering this activity as the listener drives the whole screen: onAnimationEnd, which
        // starts the credential check, fires only after this animation finishes.
        animFadeout.setAnimationListener(this);
        logoImage.startAnimation(animFadeout);
        txtFailedMessage = (TextView) findViewById(R.id.txtFailedMessage);

        if(Build.VERSION.SDK_INT>9){
            // permitAll switches off every thread-policy check for this thread, such as the
            // detection of disk or network access on the main thread.
            StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

    }

    @Override
    public void onAnimationStart(Animation arg0) {

    }

    @Override
    public void onAnimationEnd(Animation arg0) {

        //Check for stored credentials in SQLite
        try{

            AppDBHelper dbhelper = AppDBHelper.getInstance(this);

            Dao<appUser,Integer> appUserDao = dbhelper.getAppUserDao();

            // Only the first stored row is used; checking the count first keeps get(0) from
            // running on an empty list.
            if(appUserDao.countOf() > 0){
                appUser existingUser = appUserDao.queryForAll().get(0);
                // The stored row is handed to appUser's static setter before the login starts, so
                // it is in place whatever the login result.
                appUser.setAppUser(existingUser);
                LoginUser(existingUser.username, existingUser.password);
            }
            else{
                Intent LoginActivityIntent = new Intent(SplashActivity.this,LoginActivity.class);
                startActivity(LoginActivityIntent);
                // Finishing removes the splash from the back stack, so pressing Back on the login
                // screen does not return here; the same applies in each branch that opens another
                // screen.
                finish();
            }
        }
        catch (SQLException slEx){
            // On a database error only a toast is shown, and the splash stays open with no retry
            // panel.
            Log.e("Exception", slEx.getMessage());
            Toast.makeText(this,"Error connecting to database",Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    /**
     * Replaces the shared appUser.user with a user built from the trimmed credentials and logs in
     * asynchronously, so the handler runs later. Its branches test the error text in order, so a
     * message that contains both "unauthorized" and "failed to connect" is treated as
     * unauthorized.
     */
    private void LoginUser(String UserName,String Password){
        try{

            // UpdatePostActivity later reads the profile fields (first name, role, image) from
            // this same appUser.user.
            appUser.user = BaasUser.withUserName(UserName.trim());

            appUser.user.setPassword(Password.trim());

            appUser.user.login(new BaasHandler<BaasUser>() {

                @Override
                public void handle(BaasResult<BaasUser> result) {
                    if (result.isSuccess())
                    {
                        //This will go to next screen (Home).
                        Intent homeActivityIntent = new Intent(SplashActivity.this,MainActivity.class);
                        startActivity(homeActivityIntent);
                        finish();

                    }
                    else if(result.error().toString().contains("unauthorized")) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(),"Username or Password has been changed.",Toast.LENGTH_LONG).show();
                        Intent registrationActivityIntent = new Intent(SplashActivity.this,LoginActivity.class);
                        startActivity(registrationActivityIntent);
                        finish();
                    }
                    else if(result.error().toString().contains("failed to connect")){
                        mProgressBar.setVisibility(View.GONE);
                        // Each failure branch hides the spinner and shows the try-again panel,
                        // whose retry path is RetryConnection.
                        LinearLayout layoutTryagain = (LinearLayout) findViewById(R.id.layoutTryagain);
                        txtFailedMessage.setText("Oops..! Server seems to be down");
                        layoutTryagain.setVisibility(View.VISIBLE);
                    }
                    else if(result.error().toString().contains("UnknownHostException")){
                        mProgressBar.setVisibility(View.GONE);
                        LinearLayout layoutTryagain = (LinearLayout) findViewById(R.id.layoutTryagain);
                        txtFailedMessage.setText("No Internet Connection..!");
                        layoutTryagain.setVisibility(View.VISIBLE);
                    }
                    else {
                        mProgressBar.setVisibility(View.GONE);
                        LinearLayout layoutTryagain = (LinearLayout) findViewById(R.id.layoutTryagain);
                        txtFailedMessage.setText("Oops..! Server seems to be down");
                        layoutTryagain.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        catch(Exception ex){
            // An exception while building or starting the login, for example a null stored
            // username reaching trim, is shown as raw exception text in a toast, and no other
            // screen opens.
            Toast.makeText(getApplicationContext(),ex.toString(),Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Starting the animation again re-arms onAnimationEnd, so the database check and the login
     * both repeat. The panel is hidden and the spinner is shown while they run.
     */
    public void RetryConnection(View v){
        logoImage.startAnimation(animFadeout);
        LinearLayout layoutTryagain = (LinearLayout) findViewById(R.id.layoutTryagain);
        layoutTryagain.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Only this activity finishes; nothing else is stopped.
     */
    public void exitApp(View v) {
        finish();
    }
}
