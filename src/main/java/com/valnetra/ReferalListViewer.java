/*
 * Lists the Referrals documents whose userid matches the one in appUser.user's REGISTERED scope,
 * newest first. onCreate sets an adapter over an empty list, shows a progress dialog that cannot
 * be cancelled, and starts FetchReferralsTask. The task fetches the matching documents
 * synchronously on its background thread and turns each into a ReferralItem with captioned text
 * and a status icon. It posts each row to the UI thread, which adds it to mGridData and hands the
 * list to the adapter. The dialog closes at the first row or when the task ends, and a failure
 * shows its message as a toast.
 */
package com.valnetra;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;

import java.util.ArrayList;
import java.util.List;

public class ReferalListViewer extends AppCompatActivity {

    Dialog fetchReferralsProgressDialog;
    FetchReferralsTask fetchReferralsTask;

    /**
     * Shared by the background task and the UI; only the UI-thread runnables in parseResult add to
     * it.
     */
    private ArrayList<ReferralItem> mGridData;
    private ReferralitemAdapter mGridAdapter;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_list_viewer);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mListView = (ListView) findViewById(R.id.referralListListView);
        mGridData = new ArrayList<>();
        mGridAdapter = new ReferralitemAdapter(this, R.layout.layout_referal, mGridData);
        mListView.setAdapter(mGridAdapter);

        fetchReferralsProgressDialog = new Dialog(this);
        fetchReferralsProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fetchReferralsProgressDialog.setContentView(R.layout.layout_fetchreferrals_progress);
        // It cannot be cancelled, so the screen stays blocked until the task dismisses the dialog.
        fetchReferralsProgressDialog.setCancelable(false);
        fetchReferralsProgressDialog.show();

        fetchReferralsTask = new FetchReferralsTask();
        fetchReferralsTask.execute();
    }

    public void  BackToHome_Click(View v) {

        onBackPressed();
    }

    /**
     * Plays the right-hand transition on exit, to match the left-hand one started in onCreate.
     */
    @Override
    public void onBackPressed () {

        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * The parameters are unused and progress carries no values. The Integer result is 1 on success
     * and 0 on failure, with the failure's message kept in ErrorStatus.
     */
    public class FetchReferralsTask extends AsyncTask<String,String,Integer> {

        String ErrorStatus;

        @Override
        protected Integer doInBackground(String... params) {
            try{

                // Matches userid against the current user's id and sorts by creation date, newest
                // first.
                BaasQuery.Criteria FilterCriteria = BaasQuery.builder()
                        .orderBy("_creation_date desc")
                        .where("userid = ?")
                        .whereParams(appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("userid"))
                        .criteria();

                BaasResult<List<BaasDocument>> ReferralList = BaasDocument.fetchAllSync("Referrals", FilterCriteria);
                this.parseResult(ReferralList);

                // parseResult logs and rethrows its exceptions (a failed fetch gives a null value),
                // so a failure there ends in the catch below with result 0.
                return 1;

            }
            catch(Exception ex) {

                this.ErrorStatus=ex.getMessage();
                return 0;
            }
        }

        @Override
        protected void onProgressUpdate(String... item) {
            super.onProgressUpdate(item);

            // Runs once per published row. The first call hides the dialog as soon as a row is on
            // screen, and later calls find it already hidden.
            fetchReferralsProgressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Also needed when no row was published, for example after an empty result or an error
            // before the first row.
            fetchReferralsProgressDialog.dismiss();

            // Result 0 shows ErrorStatus, the message of the exception caught in doInBackground.
            if (result==0) {
                Toast.makeText(ReferalListViewer.this, ErrorStatus  , Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Builds one ReferralItem per document, in fetched order, with each text prefixed by its
         * caption; for example, phone 555 becomes "Phone : 555".
         */
        private void parseResult(BaasResult<List<BaasDocument>> ReferralsList) {

            try {
                int referralsCount = ReferralsList.value().size();

                Log.e("Count 1 ",String.valueOf(referralsCount));

                for (int i = 0; i < referralsCount; i++) {

                    // Checks the task's cancel flag before each document, so a cancelled task
                    // stops adding rows.
                    if(fetchReferralsTask.isCancelled()){break;}

                    ReferralItem refitem= new ReferralItem();
                    refitem.setRefName("Name   : " + ReferralsList.value().get(i).getString("parent"));
                    refitem.setRefEmail("ReceiverEmail : " + ReferralsList.value().get(i).getString("email"));
                    refitem.setRefPhone("Phone : " + ReferralsList.value().get(i).getString("phone"));
                    refitem.setRefCode("Referral Code   : " + ReferralsList.value().get(i).getString("referralcode"));

                    // Only the exact status "open" shows as Pending; every other value shows as
                    // Approved. A missing status throws, which ends the loop with the rows added
                    // so far and the task with result 0.
                    if(ReferralsList.value().get(i).getString("status").equals("open"))
                    {
                        refitem.setRefStatusText("Pending");
                        // The icons are decoded from drawables on this background thread, one
                        // bitmap per item.
                        Bitmap statusImage = BitmapFactory.decodeResource(ReferalListViewer.this.getResources(), R.drawable.ic_pending_red_24px);
                        refitem.setRefStatusIcon(statusImage);
                    }
                    else
                    {
                        refitem.setRefStatusText("Approved");
                        Bitmap statusImage = BitmapFactory.decodeResource(ReferalListViewer.this.getResources(), R.drawable.ic_done_green_24px);
                        refitem.setRefStatusIcon(statusImage);
                    }

                    // A final copy lets the anonymous Runnable capture this iteration's item.
                    final  ReferralItem finalrefItem=refitem;

                    // mGridData and the adapter are touched only on the UI thread. Calling
                    // publishProgress from there schedules onProgressUpdate.
                    ReferalListViewer.this .runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mGridData.add(finalrefItem);
                            mGridAdapter.setGridData(mGridData);
                            publishProgress();
                        }
                    });
                }
            }
            catch(Exception e){
                // Logs and rethrows, so doInBackground's catch sets ErrorStatus and returns 0.
                // Rows already posted stay in the list.
                Log.e("Exception  ",e.toString());
                throw e;
            }
        }

    }
}
