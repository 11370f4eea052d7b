/*
 * Lists the documents of the "Polls" collection in a BaasBox backend, newest first. onCreate binds
 * PollitemAdapter to an empty list, shows a loading dialog the user cannot cancel, and starts
 * FetchPollsTask. The task fetches all poll documents, then fetches each poll's author
 * synchronously to build a label from the author's first name and role, and adds each item to the
 * list on the UI thread. The first item added closes the dialog. onPostExecute also closes it and
 * shows the exception message on failure. The adapter opens poll links.
 */
package com.valnetra;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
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

public class Poll_Listviewer extends AppCompatActivity {

    private ListView mListView;
    private ArrayList<PollItem> mGridData;
    private PollitemAdapter mGridAdapter;
    /**
     * The task's loop reads this field to check for cancellation; nothing in this class calls
     * cancel on it.
     */
    FetchPollsTask fetchPollsTask;
    Dialog fetchingPollsProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll_listviewer);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



        //Initialize With Empty Data
        mListView = (ListView) findViewById(R.id.pollListListView);
        mGridData = new ArrayList<>();
        mGridAdapter = new PollitemAdapter(this, R.layout.poll_item_layout, mGridData);
        mListView.setAdapter(mGridAdapter);

        //Show Popup Until Polls Load ....
        fetchingPollsProgressDialog = new Dialog(this);
        fetchingPollsProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fetchingPollsProgressDialog.setContentView(R.layout.layout_loadingpolls_progress);
        fetchingPollsProgressDialog.setCancelable(false);
        // Because the dialog is not cancellable, back presses are ignored until the task publishes
        // progress or finishes.
        fetchingPollsProgressDialog.show();


        fetchPollsTask = new FetchPollsTask();
        fetchPollsTask.execute();


    }

    /**
     * Returns 1 on success and 0 on any exception, with ErrorStatus holding that exception's
     * message for the toast.
     */
    public class FetchPollsTask extends AsyncTask<String, String, Integer> {

        String ErrorStatus;

        @Override
        protected Integer doInBackground(String... params) {

            try {
                // No where clause is set, so every document the Polls fetch returns is listed;
                // only the sort order is applied.
                BaasQuery.Criteria FilterCriteria = BaasQuery.builder()
                        .orderBy("_creation_date desc")
                        .criteria();

                // Blocks this worker thread until the server answers.
                BaasResult<List<BaasDocument>> PollList = BaasDocument.fetchAllSync("Polls", FilterCriteria);

                // parseResult logs and rethrows its exceptions (a failed fetch gives a null value), so
                // failures there end in the catch below with result 0 and a toast.
                parseResult(PollList);


            } catch (Exception ex) {
                ErrorStatus = ex.getMessage();
                return 0;
            }

            return 1;

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // Runs once per poll; only the first call closes a dialog that is still showing.
            fetchingPollsProgressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Integer result) {

            fetchingPollsProgressDialog.dismiss();
            if (result == 0) {

                // ErrorStatus is only set by the catch in doInBackground, which also gets the
                // exceptions that parseResult rethrows.
                Toast.makeText(Poll_Listviewer.this, ErrorStatus, Toast.LENGTH_SHORT).show();

            }


        }

        private void parseResult(BaasResult<List<BaasDocument>>  PollList) {

            try {
                int count = PollList.value().size();
                Log.e("Count 1 ", String.valueOf(count));

                for (int i = 0; i < count; i++) {

                    if(fetchPollsTask.isCancelled())
                        break;

                    PollItem pollitem = new PollItem();
                    // The author's username is the key for the user fetch on the next line.
                    String pollUserName = PollList.value().get(i).getAuthor();

                    // One blocking user fetch per poll, so n polls cost n + 1 round trips,
                    // counting the list query.
                    BaasResult<BaasUser> pollUser = BaasUser.fetchSync(pollUserName);
                    String FirstName = pollUser.value().getScope(BaasUser.Scope.REGISTERED).getString("firstname");
                    String RoleName = pollUser.value().getScope(BaasUser.Scope.REGISTERED).getString("role");

                    // Capitalises the first letter of each part, e.g. "jane" and "teacher" give
                    // "Jane, Teacher". An empty or missing name or role is shown empty.
                    pollitem.setFirstName((FirstName == null || FirstName.isEmpty() ? "" : FirstName.substring(0, 1).toUpperCase() + FirstName.substring(1)) + ", "
                            + (RoleName == null || RoleName.isEmpty() ? "" : RoleName.substring(0, 1).toUpperCase() + RoleName.substring(1)));
                    // The title gets a fixed prefix, while the link is stored unchanged so the
                    // adapter can check it with URLUtil.
                    pollitem.setPollTitle("Title   : " + PollList.value().get(i).getString("title"));
                    pollitem.setPollLink(PollList.value().get(i).getString("link"));


                    // The Runnable captures this final reference, so each iteration posts its own
                    // item.
                    final PollItem finalpollItem = pollitem;

                    // Runnables posted to the UI thread run in order, so the list keeps the
                    // newest-first order of the query.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mGridData.add(finalpollItem);
                            mGridAdapter.setGridData(mGridData);
                            publishProgress();
                        }

                    });

                }

            } catch (Exception e) {
                Log.e("Exception  ", e.toString());
                // Rethrowing hands the failure to doInBackground; items already posted stay in the
                // list.
                throw e;
            }
        }

    }

    public void startBrowserActivity(String linkText) {
        // startActivity throws ActivityNotFoundException when no installed app handles ACTION_VIEW
        // for this URI.
        Uri u = Uri.parse(linkText);
        Intent i = new Intent(Intent.ACTION_VIEW, u);
        startActivity(i);
    }

    public void BackToHome_Click(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Played after the back handling starts, so it replaces the default exit animation.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }


}
