/*
 * Shows the signed-in user's children in a ListView through a ChildAdapter, starting from
 * appUser.children when the activity is created. The inner FetchChildrenTask loads children from
 * BaasBox on a background thread. It finds the parent_children link for the user's name, reads the
 * childArray on that link's in() document, and looks up each child's campus and class names by id.
 * parseResult then appends the results to the shared mGridData list on the UI thread and refreshes
 * the adapter. onProgressUpdate and onPostExecute close the progress dialog, and onPostExecute
 * shows a toast on failure.
 */
package com.valnetra;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class viewchildren extends AppCompatActivity {

    FetchChildrenTask fetchChildrenTask;
    Dialog fetchChildrenProgressDialog;
    private ListView mListView;
    private ChildAdapter mGridAdapter;
    private ArrayList<Child> mGridData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewchildren);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mListView = (ListView) findViewById(R.id.ChildrenListView);
        // Fill the list with the children already loaded for the user
        this.mGridData = new ArrayList<>();
        for (Child child : appUser.children)
        {
            // Children are added to mGridData, the adapter's own list, so later appends in
            // parseResult do not change appUser.children.
            this.mGridData.add(child);
        }

        this.mGridAdapter = new ChildAdapter(this, R.layout.layout_children, this.mGridData);
        mListView.setAdapter(this.mGridAdapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Takes a View so it can act as a click handler, and goes through onBackPressed so the same
     * exit animation plays.
     */
    public void BackToHome_Click(View view)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed() finishes the activity, so the right-side transition
        // applies to this exit.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }


    public class FetchChildrenTask extends AsyncTask<String, String, Integer> {
        /**
         * Set only when doInBackground catches an exception, and read by onPostExecute for the
         * toast.
         */
        String ErrorStatus;
        @Override
        protected Integer doInBackground(String... strings) {
            try {
                List<Child> Children = GetChildren(appUser.getAppUser().username);
                parseResult(Children);
                // Success returns 1 and failure returns 0, and onPostExecute shows a toast only
                // for 0.
                return 1;

            } catch (Exception e) {
                // Any exception ends here. For example, get(0) on an empty link list for a user
                // with no parent_children link, or a campus or class id that matches nothing.
                ErrorStatus = e.getMessage();
                return 0;
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Called when the UI runnable in parseResult calls publishProgress. onPostExecute
            // dismisses the dialog again either way.
            fetchChildrenProgressDialog.dismiss();
        }


        @Override
        protected void onPostExecute(Integer result) {
            fetchChildrenProgressDialog.dismiss();
            if (result == 0) {
                Toast.makeText(viewchildren.this, ErrorStatus, Toast.LENGTH_SHORT).show();
            }
        }

        private void parseResult(final List<Child> Children) {
            try {
                Log.e("Child Count " , String.valueOf(Children.size()));

                // The adapter and its list must be updated on the UI thread. publishProgress then
                // dismisses the dialog once the list has been refreshed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Child child : Children) {
                            // mGridData already holds the children copied in onCreate, so fetched
                            // children are appended after them.
                            mGridData.add(child);
                        }
                        mGridAdapter.setGridData(mGridData);
                        publishProgress();
                    }



                });
            } catch (Exception e) {
                Log.e("Exception  ", e.toString());
            }
        }

        private List<Child> GetChildren(String username)
        {
            List<Child> children =new ArrayList<Child>();

            // A synchronous query, which is safe only because it runs inside doInBackground. It
            // matches links labeled parent_children whose in document's user name equals username.
            BaasResult<List<BaasLink>> links = BaasLink.fetchAllSync(BaasQuery.builder()
                    .where("label='parent_children' and in.user.name=?")
                    .whereParams(username)
                    .criteria());

            List<BaasLink> parentLinks = links.value();

            // Loop through child Array
            for (int i=0;i<parentLinks.get(0).in().asDocument().getArray("childArray").size();i++)
            {
                JsonObject parentChild = parentLinks.get(0).in().asDocument().getArray("childArray").getObject(i);

                Child child = new Child();
                child.setStudentfullname(parentChild.getString("studentfullname"));
                child.setStudentic(parentChild.getString("studentic"));

                //get campus name linked to child
                  BaasQuery.Criteria FilterCriteriaCampus = BaasQuery.builder()
                        .where("id = ?")
                        .whereParams(parentChild.getString("campusid"))
                        .criteria();
                // Each child needs two more synchronous queries. get(0) takes the first matching
                // document by id.
                BaasResult<List<BaasDocument>> Campus = BaasDocument.fetchAllSync("Campuses", FilterCriteriaCampus);
                String Campusname = Campus.value().get(0).getString("name");
                child.setCampusname(Campusname);

                //get class name linked to child
                BaasQuery.Criteria FilterCriteriaClass = BaasQuery.builder()
                        .where("id = ?")
                        .whereParams(parentChild.getString("classid"))
                        .criteria();
                BaasResult<List<BaasDocument>> Class = BaasDocument.fetchAllSync("Classes", FilterCriteriaClass);
                String Classname = Class.value().get(0).getString("name");
                // setClassid receives the class name, not the classid value.
                child.setClassid(Classname);


                // Numbers are 1-based, so the entry at index 2 gets number 3.
                child.setNumber(i + 1);
                children.add(child);
            }

         return children;
        }

    }
}
