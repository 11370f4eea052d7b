/*
 * Shows one post's images as a list. The author name, time and destination come from intent extras
 * and go into header text views. The slash-separated image ID string becomes one PostItem per ID,
 * each carrying the post message and a file server URL with the app code and session token. Going
 * back plays the right-side transition.
 */
package com.valnetra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class postitems_viewer extends AppCompatActivity {

    private ListView mListView;
    private ArrayList<PostItem> mGridData;
    private PostItemAdapter mGridAdapter;
    private List<String> ImageIds;
    TextView Textview_Destination, Textview_Name, Textview_DateTime;
    String ImageIdstring, Name, DateTime, Destination, Message;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postitems_viewer);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);


        Textview_Name = (TextView)findViewById(R.id.txtUsername_PostItems);
        Textview_DateTime = (TextView)findViewById(R.id.txtTime_PostItems);
        Textview_Destination = (TextView)findViewById(R.id.txtDestination_PostItems);

        // The intent must carry extras, and ImageIdstring must be non-null because it is split
        // below.
        Bundle extras = getIntent().getExtras();
        Name = extras.getString("name");
        DateTime = extras.getString("datetime");
        Destination= extras.getString("destination");
        ImageIdstring = extras.getString("ImageIdstring");
        Message = extras.getString("message");
        Log.e("Image Ids ", ImageIdstring);

        Textview_Name.setText(Name);
        Textview_DateTime.setText(DateTime);
        Textview_Destination.setText(Destination);

        mListView = (ListView) findViewById(R.id.PostItemsListView);
        mGridData = new ArrayList<>();
        mGridAdapter = new PostItemAdapter(this, R.layout.post_item_layout, mGridData);
        mListView.setAdapter(mGridAdapter);

        ImageIds = new ArrayList<>();
        // "a1/b2" gives two items. String.split drops trailing empty strings, but "a1//b2" keeps
        // an empty middle ID, which gives a URL with no file ID.
        String[] ids = ImageIdstring.split("/");
        for (String id : ids)
        {
            PostItem item = new PostItem();
            item.setPostMessage(Message);
            // Needs appUser.user to be set for the session token.
            String url = MyApp.FileURL + id + "?X-BAASBOX-APPCODE=" + MyApp.AppCode + "&X-BB-SESSION=" + appUser.user.getToken();
            item.setImageURL(url);
            mGridData.add(item);
        }

    }

    public void BackToHome_Click(View v)
    {
        onBackPressed();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);

    }
}
