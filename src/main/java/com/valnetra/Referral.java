/*
 * Lets the user refer someone by name, phone and email, and derives a referral code from the email
 * as it is typed. Submit checks that the three fields are not empty, saves all four values into
 * fields and runs SubmitReferralTask. The task rejects an email already found in Referrals, saves
 * a new document with status open and the user's userid, then posts to a server plugin to email
 * the code. When the task returns 1, the activity sets isReferralSaved and clears the form. Share
 * and copy read the saved fields and work only while that flag is set.
 */
package com.valnetra;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Rest;
import com.baasbox.android.json.JsonObject;

import java.util.List;
import org.hashids.Hashids;

public class Referral extends AppCompatActivity {

    EditText ReferalNameTextBox, ReferalPhoneTextBox, ReferalEmailTextBox, ReferalCodeTextBox;
    Button SubmitReferalButton, ShareReferralCodeButton, CopyReferralCodeButton;
    Dialog submitreferalProgressDialog;

    String refName;
    String refPhone;
    String refEmail;
    String refCode;
    String userID;
    /**
     * True only after a submit has returned 1. It is set false at creation, at each submit and
     * whenever the email box holds non-empty text.
     */
    boolean isReferralSaved;

    SubmitReferralTask submitReferralTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        isReferralSaved = false;

        ReferalNameTextBox = (EditText) findViewById(R.id.txtReferalName);
        ReferalPhoneTextBox = (EditText) findViewById(R.id.txtReferalPhone);
        ReferalEmailTextBox = (EditText) findViewById(R.id.txtReferalEmail);
        ReferalCodeTextBox = (EditText) findViewById(R.id.txtReferalCode);

        SubmitReferalButton = (Button) findViewById(R.id.btnSubmitReferal);
        ShareReferralCodeButton = (Button) findViewById(R.id.btnShareReferalCode);
        CopyReferralCodeButton = (Button) findViewById(R.id.btnCopyReferalCode);

        // The code is recomputed on every email edit. Clearing the email clears the code. A new
        // email starts a new referral, so the code submitted before is no longer shared or copied.
        ReferalEmailTextBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // s is the whole current text, so any edit that leaves at least one character,
                // even a space, recomputes the code. Only fully empty text takes the else branch.
                if(!s.toString().equals("")) {
                    isReferralSaved = false;
                    // The code is built from the trimmed email, while submit stores and checks the
                    // email untrimmed.
                    ReferalCodeTextBox.setText(GetreferalCode(ReferalEmailTextBox.getText().toString().trim()));
                } else {
                    // clearTextFields reaches this branch after a successful submit. It leaves
                    // isReferralSaved unchanged, so the flag set just before the clear survives.
                    ReferalCodeTextBox.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
    }

    /**
     * Hashids uses the email as its salt with a minimum output length of 6 and encodes the fixed
     * number 50. The same trimmed email therefore always gives the same code, and the code depends
     * on nothing else.
     */
    private String GetreferalCode(String referalEmail){

        final Hashids hashids = new Hashids(referalEmail,6);
        return hashids.encode(50L);
    }

    public void btnSubmitReferal_Click(View v) {

        try {
            // The checks run in the order name, phone, email, and only the first empty field is
            // reported. TextUtils.isEmpty counts only zero-length text as empty, so spaces pass.
            if (TextUtils.isEmpty(ReferalNameTextBox.getText().toString())) {
                Toast.makeText(getApplicationContext(), "Please enter Referral name", Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(ReferalPhoneTextBox.getText().toString())) {
                Toast.makeText(getApplicationContext(), "Please enter Referral phone no", Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(ReferalEmailTextBox.getText().toString())) {
                Toast.makeText(getApplicationContext(), "Please enter Referral email id", Toast.LENGTH_LONG).show();
            } else {

                // A new dialog is built on every submit that passes the checks. It cannot be
                // cancelled, and onPostExecute dismisses it.
                submitreferalProgressDialog = new Dialog(this);
                submitreferalProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                submitreferalProgressDialog.setContentView(R.layout.layout_submitreferral_progress);
                submitreferalProgressDialog.setCancelable(false);
                submitreferalProgressDialog.show();

                // Kept in fields because sharing and copying read them after the task has
                // finished; until this submit succeeds, they are neither shared nor copied.
                isReferralSaved = false;
                refName = ReferalNameTextBox.getText().toString();
                refPhone = ReferalPhoneTextBox.getText().toString();
                refEmail = ReferalEmailTextBox.getText().toString();
                refCode = ReferalCodeTextBox.getText().toString();
                userID = appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("userid");

                // The task gets its own copies of the values, so later edits to the text boxes do
                // not affect a submit in progress.
                submitReferralTask = new SubmitReferralTask(refName, refPhone, refEmail, refCode, userID);
                submitReferralTask.execute();
            }
        }
        catch (Exception ex){
            // Shows the message of any exception thrown while reading the fields or starting the
            // task.
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void shareViaMsg_Click(View v) {

        // Sharing is allowed only after the last submit in this activity instance has returned 1,
        // until an email is typed again.
        if(isReferralSaved) {
            ShareReferalCode(refCode, refName);
        }
        else {
            Toast.makeText(getApplicationContext(), "Submit Referral details before sharing", Toast.LENGTH_LONG).show();
        }
    }

    public void copyCode_Click(View v) {

        // Copies refCode, the value captured when submit was last pressed, only after that submit
        // has returned 1 and no email has been typed since, as sharing does.
        if(isReferralSaved) {

            // Uses android.text.ClipboardManager, whose setText replaces the clipboard content
            // with this plain text.
            ClipboardManager _clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

            _clipboard.setText(refCode);
            //here we set clipboard text

            Toast.makeText(getApplicationContext(), "Referral Code coppied to clipboard", Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getApplicationContext(), "Submit Referral details to copy code", Toast.LENGTH_LONG).show();
        }
    }

    public void btnViewReferrals_Click(View view) {
        // Opens the referral list screen.
        Intent MyReferralsListActivity= new Intent(this,ReferalListViewer.class);
        startActivity(MyReferralsListActivity);
    }

    /**
     * The message is built from the parameters, not from the text boxes, which are cleared after a
     * submit. Request code 1 is passed to startActivityForResult.
     */
    private void ShareReferalCode( String referralCode, String referralName) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        String TextToShare="Hello "+"Mr/Mrs." +referralName+",\nAm Referring you to join Acme Academy.\nYour Referral Code is : "
                +referralCode+".\nFor more info,Please visit  http://www.acmeacademy.example";

        sharingIntent.setType("text/plain");
        String shareBody = TextToShare;
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivityForResult(Intent.createChooser(sharingIntent, "Share Via"),1);

    }

    /**
     * Takes a View, as layout onClick handlers do, and goes through onBackPressed so the exit
     * transition plays.
     */
    public void  BackToHome_Click(View v) {

        onBackPressed();
    }

    @Override
    public void onBackPressed () {

        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Runs one submit on a background thread with values fixed at construction. It returns 1 only
     * when the email is new, the document saves and the email request is queued; otherwise it
     * returns 0 with ErrorStatus set.
     */
    public class SubmitReferralTask extends AsyncTask<String,Void,Integer> {

        String Name, Phone, Email , ReferalCode,UserID,ErrorStatus;

        public SubmitReferralTask(String refName, String refPhone, String refEmail, String refReferalCode,String userID){
                this.Name=refName;
                this.Phone=refPhone;
                this.Email=refEmail;
                this.ReferalCode=refReferalCode;
                this.UserID=userID;
        }

        @Override
        protected Integer doInBackground(String... params) {

            try{

                // An email already referred, or a lookup that fails, ends with the
                // already-referred message and nothing saved.
                if(!CheckExistingReferralEmail(Email)) {

                    // Stores the code, the referred name as parent, the email, the phone, the
                    // submitting user's id and status open. The list screen shows status open as
                    // Pending.
                    BaasDocument doc = new BaasDocument("Referrals");
                    doc.put("referralcode", ReferalCode)
                                            .put("parent", Name)
                                            .put("email", Email)
                                            .put("phone", Phone)
                                            .put("userid", UserID)
                                            .put("status","open");

                    // saveSync blocks this background thread until the server answers.
                    BaasResult<BaasDocument> BResult = doc.saveSync();

                    if (BResult.isSuccess()) {

                        // Passes the activity's refEmail, refName and refCode fields.
                        // btnSubmitReferal_Click set them from the same text just before it
                        // created this task.
                        Boolean referralMailSent = sendReferralEmail(refEmail, refName,refCode);
                        // When the email request cannot be queued, the saved document stays but
                        // the result is 0. The flag then stays false, and ErrorStatus reports the
                        // email failure.
                        if(referralMailSent) { return 1; } else { return 0; }
                    }
                    else{
                        ErrorStatus = "Referral Submission Failed!";
                        return 0;
                    }
                }
                else{
                    ErrorStatus = "This ReceiverEmail ID is referred already!";
                    return 0;
                }
            }
            catch(Exception ex) {
                this.ErrorStatus=ex.getMessage();
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Dismissed first, so the form can be used again whatever the result.
            submitreferalProgressDialog.dismiss();

            if (result==1) {
                Toast.makeText(getApplicationContext(), "Referral Successful\n" + "An ReceiverEmail has been sent to the parent.", Toast.LENGTH_LONG).show();
                // The flag is set before clearTextFields. Clearing the email fires the watcher
                // with empty text, which does not reset the flag, so share and copy still work
                // after the form is emptied.
                isReferralSaved = true;
                clearTextFields();
            } else {
                Toast.makeText(getApplicationContext(), ErrorStatus  , Toast.LENGTH_LONG).show();
            }

        }

        /**
         * Matches on email alone across every Referrals document the query returns, not only this
         * user's. Zero documents gives false and one or more gives true; a failed fetch also gives
         * true.
         */
        private boolean CheckExistingReferralEmail(String Email){

            BaasQuery.Criteria ExistingEmail = BaasQuery.builder()
                    .orderBy("_creation_date desc")
                    .where("email = ?")
                    .whereParams(Email)
                    .criteria();

            BaasResult<List<BaasDocument>> BResult = BaasDocument.fetchAllSync("Referrals",ExistingEmail);

            if(BResult.isSuccess()){
                return BResult.value().size()>0?true:false;
            }
            else{
                return true;
            }
        }

        /**
         * Posts the email request to the plugin/referral.email endpoint asynchronously and returns
         * true once it is queued. The server's answer is only logged and does not change the
         * return value. Returns false, with ErrorStatus set, only if building or queuing the
         * request throws.
         */
        public boolean sendReferralEmail(String EmailToSend,String ReferedParentName,String ReferralCode){

            try {
                Rest rest = BaasBox.rest();

                rest.async(Rest.Method.POST,
                        "plugin/referral.email",
                        new JsonObject()
                                .put("emailto",EmailToSend)
                                .put("parentName", ReferedParentName)
                                .put("referrerName", appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("firstname"))
                                .put("referralCode", ReferralCode),
                        new BaasHandler<JsonObject>() {
                            @Override
                            public void handle(BaasResult<JsonObject> res) {
                                // Runs after the request completes. Success logs the reply, while
                                // a cancel or an error logs the error.
                                if (res.isSuccess()) {
                                    Log.e("ReceiverEmail Sent ",res.value().toString());
                                } else if (res.isCanceled()) {
                                    Log.e("ReceiverEmail Failed " ,String.valueOf(res.error()));
                                } else {
                                    Log.e("ReceiverEmail Failed "  ,String.valueOf(res.error()));
                                }
                            }
                        });
                return true;
            } catch (Exception e) {
                Log.e("Exception ",e.toString());
                ErrorStatus = "Referral success. ReceiverEmail not sent";
                return false;
            }
        }

        /**
         * Empties all four boxes; the change to the email box also reaches the TextWatcher.
         */
        private void clearTextFields() {

            ReferalNameTextBox.setText("");
            ReferalPhoneTextBox.setText("");
            ReferalEmailTextBox.setText("");
            ReferalCodeTextBox.setText("");
        }
    }
}
