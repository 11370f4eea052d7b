package com.valnetra;

import android.content.Intent;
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

        passwordResetMessageLayout.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.INVISIBLE);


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

            if(txtEmail.getText().toString().isEmpty()){
                Toast.makeText(getApplicationContext(),"Please Enter ReceiverEmail",Toast.LENGTH_LONG).show();
            }
            else{

                mProgressBar.setVisibility(View.VISIBLE);

                BaasResult<Void> BResult = BaasUser.requestPasswordResetSync(txtEmail.getText().toString());
                if(BResult.isSuccess()){

                    mProgressBar.setVisibility(View.GONE);
                    passwordResetMessageLayout.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.VISIBLE);

                }else{
                    Toast.makeText(getApplicationContext(),"Invalid ReceiverEmail"+BResult.error().toString(),Toast.LENGTH_LONG).show();
                    Log.e("Error ",BResult.error().toString());

                    mProgressBar.setVisibility(View.GONE);
                }
            }
        }catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(),ex.toString(),Toast.LENGTH_LONG).show();
            Log.e("Exception ",ex.toString());

            mProgressBar.setVisibility(View.GONE);
        }

    }

    public void doneclick(View view) {

        Intent mainActivityIntent = new Intent(this, LoginActivity.class);
        startActivity(mainActivityIntent);
    }
}
