/*
 * Chat screen for one conversation. onCreate reads the receiver's name, token and email from the
 * intent extras and shows the stored messages the current user sent to that email, then a
 * one-second timer rebuilds the list whenever more matching messages appear. Sending stores the
 * message locally, saves it to the server's "Chat" collection, and only if that returns an id and
 * creation date asks a server plugin to push it to two topics derived from the receiver's email.
 * The timer, the adapter and the scroll snapshot fields are shared state between the timer tick,
 * SetPositionValues and RefreshListView.
 */
package com.valnetra;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.Rest;
import com.baasbox.android.json.JsonObject;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import org.hashids.Hashids;

public class MessagingView extends AppCompatActivity {

    private TextView Textview_ProfileName;
    String ProfileName;
    String FCMToken;
    String ReceiverEmail;
    ListView MessageListView;
    EditText edittext_MessageString;
    public MessageItemAdapter mGridAdapter;
    Calendar calender = Calendar.getInstance();
    AppDBHelper dbhelper = AppDBHelper.getInstance(MessagingView.this);
    /**
     * Reassigned with a new list on each GetFilteredMessages call; an adapter built earlier keeps
     * the list it was given.
     */
    ArrayList<appMessage> FilteredMessages = new ArrayList<>();

    /**
     * Scroll snapshot written by SetPositionValues just before a reload and read back by
     * RefreshListView to restore the view.
     */
    int firstVisibleItem;
    int oldCount;
    View view;
    int pos;
    boolean listHasChanged;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * timer thread run on the UI thread.
     */
    final Handler handler  = new Handler();
    public Timer timer = new Timer(false);

    String ChatTopic1;
    String ChatTopic2;

    /**
     * Fires on the Timer's own thread and hands all list work to the handler, since views may only
     * be touched on the UI thread.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A missing adapter counts as 0 rows. For example, 6 matching messages against
                    // an adapter showing 5 takes the snapshot first, then the refresh rebuilds the
                    // list.
                    if(GetFilteredMessages(MyApp.getMessages()).size() > (mGridAdapter == null ? 0 : mGridAdapter.getCount()))
                    {
                        listHasChanged = true;
                        SetPositionValues();
                    }
                    // Runs on each tick but does nothing unless the flag was just set.
                    RefreshListView();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagingview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
            overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
        Textview_ProfileName = (TextView) findViewById(R.id.ProfileName_MessagingView);
        MessageListView = (ListView) findViewById(R.id.MessagesListView);
        edittext_MessageString = (EditText) findViewById(R.id.EditText_Message);

        // Must run before the filtering below, which compares each message's userid with the
        // loaded user's email.
        SetAppUser();

        // A launch without extras throws here, the exception is logged and the timer is never
        // started.
        Bundle bundle = getIntent().getExtras();
        ProfileName = bundle.getString("profilename");
        FCMToken = bundle.getString("fcmtoken");
        ReceiverEmail = bundle.getString("email");
        Textview_ProfileName.setText(ProfileName);

        // Records which conversation is open; onBackPressed resets it to an empty string.
        MyApp.MessageViewUserEmail = ReceiverEmail;
        LoadMessagesToAdapter(GetFilteredMessages(MyApp.getMessages()));
        ScrollListToEnd();

        // First tick runs at once, then every 1000 ms.
        timer.scheduleAtFixedRate(timerTask, 0,1000);

        }
        catch(Exception ex)
        {
            Log.e("Exception onCreate", ex.toString());
        }
    }

    /**
     * Only when no user is in memory, loads the first stored appUser row and builds the BaaS user
     * from its username and password; an empty table leaves the user unset.
     */
    private void SetAppUser()
    {
        try{
            if(appUser.getAppUser() == null)
            {
                try{
                    AppDBHelper dbhelper = AppDBHelper.getInstance(MessagingView.this);
                    Dao<appUser, Integer> appUserDao = dbhelper.getAppUserDao();
                    if(appUserDao.countOf() > 0) {
                        appUser myAppUser = appUserDao.queryForAll().get(0);
                        appUser.setAppUser(myAppUser);
                        appUser.user = BaasUser.withUserName(appUser.getAppUser().username);
                        appUser.user.setPassword(appUser.getAppUser().password);
                    }
                }
                catch(SQLException sqlex)
                {
                    Log.e("SQLException in SetAppUser",sqlex.toString());
                }
            }
        }
        catch(Exception ex)
        {
            Log.e("Exception in SetAppUser",ex.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // Timer.cancel ends its thread for good; a cancelled Timer cannot be rescheduled, so this
        // activity instance cannot restart polling.
        timer.cancel();
        super.onDestroy();
    }

    public void BackToHome_Click(View v)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        timer.cancel();
        timerTask.cancel();
        // Clears the open-conversation marker before leaving the screen.
        MyApp.MessageViewUserEmail = "";
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
    }

    public void SendMessage(View v){
        try{
            if(!(edittext_MessageString.getText().toString().equals("")))
            {
                // The local save comes first, so the message is listed even when the server save
                // below fails.
                SaveMessage(edittext_MessageString.getText().toString(), ReceiverEmail);
                String MessageID = "";
                String DateCreated = "";

               // saveSync blocks until the server answers, and this click handler runs on the UI
               // thread.
               String Result = SaveMessageInServer(edittext_MessageString.getText().toString());

                // The result is "id/creationDate"; for "abc123/text" MessageID becomes "abc123"
                // and DateCreated "text", and anything after a second "/" is dropped.
                if(Result != null && Result.contains("/"))
                {
                    MessageID = Result.split("/")[0];
                    DateCreated = Result.split("/")[1];
                }

                if (MessageID != "" && DateCreated != "")
                {
                    SendPushNotification(edittext_MessageString.getText().toString(), MessageID, DateCreated);
                    // The input is cleared only on this path, so after a failed server save the
                    // typed text stays in the box.
                    edittext_MessageString.setText("");
                }
                else
                {
                    Toast.makeText(getApplicationContext(),
                            "Send Message Failed", Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {

                Toast.makeText(getApplicationContext(),
                        "Type a message to send", Toast.LENGTH_LONG)
                        .show();
            }
        }
        catch(Exception ex){
            Log.e("Exception in SendMessage", ex.toString());
        }
    }

    public void SendPushNotification(final String pushMessage, String MessageID ,String DateTime){
        try {
            Rest rest = BaasBox.rest();

            String FromUserFirstName = MyApp.GetFormatedString(appUser.getAppUser().firstname);
            String FromUserEmail = appUser.getAppUser().email;
            String FromUserRole = MyApp.GetFormatedString(appUser.getAppUser().rolename);
            String ImageURL = appUser.getUserImageURL();

            // Each topic is a Hashids encoding of the fixed number 50, salted with the receiver's
            // email plus a platform suffix, at least 8 characters long; both are sent with a
            // "/topics/" prefix.
            ChatTopic1 = new Hashids(ReceiverEmail + "android", 8).encode(50);
            ChatTopic2 = new Hashids(ReceiverEmail + "ios", 8).encode(50);

            // Asynchronous POST to the server plugin; the callback only logs the outcome, so the
            // sender gets no feedback about a failed push.
            rest.async(Rest.Method.POST, "plugin/ChatNotification.Send", new JsonObject().put("id",MessageID).put("topic1","/topics/" + ChatTopic1).put("topic2","/topics/" + ChatTopic2).put("username",FromUserEmail).put("email",FromUserEmail).put("role",FromUserRole).put("firstname",FromUserFirstName).put("imageurl",ImageURL).put("title",FromUserFirstName).put("toemail",ReceiverEmail).put("message",pushMessage).put("creationdate", DateTime), new BaasHandler<JsonObject>() {
                @Override
                public void handle(BaasResult<JsonObject> res) {
                    if (res.isSuccess()) {
                        Log.e("Push value ", res.value().toString() + " - " + ChatTopic1 + " and " + ChatTopic2);
                    } else if (res.isCanceled()) {
                        Log.e("Push ", res.value().toString());
                        //the operation has been canceled
                    } else {
                        Log.e("Push ", String.valueOf(res.error()));
                    }
                }
            });
        }
        catch(Exception ex){
            Log.e("Exception in SendPushNotification", ex.toString());
        }
    }

    /**
     * Builds a sent message (messagetype 0) from the current user to ToUser, adds it to the shared
     * in-memory list before writing it to the database, then rebuilds the adapter and scrolls to
     * the end.
     */
    private void SaveMessage(String message , String ToUser){
        try {
            try{
                Dao<appMessage, Integer>  MessageDao = dbhelper.getMessageDao();
                appMessage newMessage = new appMessage();
                newMessage.userid = appUser.getAppUser().email;
                newMessage.remoteid = ToUser;
                newMessage.messagetype = 0;
                newMessage.content = message;
                calender = Calendar.getInstance();
                newMessage.datetime = calender.getTime();
                MyApp.setMessage(newMessage);
                MessageDao.create(newMessage);
                LoadMessagesToAdapter(GetFilteredMessages(MyApp.getMessages()));
                ScrollListToEnd();
            }
            catch(SQLException sqlex){
                Log.e("SQL Exception in SaveMessage ", sqlex.toString());
            }
        }
        catch(Exception ex){
            Log.e("Exception in SaveMessage ", ex.toString());
        }
    }

    /**
     * Returns "id/creationDate" of the saved document, or null on any failure; on success it
     * grants full access to the "registered" and "administrator" roles.
     */
    private String SaveMessageInServer(String Message){
        try {
            //Send Message to Server
            BaasDocument doc = new BaasDocument("Chat");
            doc.put("remoteId",ReceiverEmail).put("hostId",appUser.getAppUser().email).put("message",Message);
            BaasResult<BaasDocument> BResult = doc.saveSync();

            if(BResult.isSuccess())
            {
                BResult.value().asDocument().grantAllSync(Grant.ALL, "registered");
                BResult.value().asDocument().grantAllSync(Grant.ALL, "administrator");
                Log.e("Message Save In Server ", "Success");
                return BResult.value().getId() + "/" + BResult.value().getCreationDate();
            }
            else
            {
                Log.e("SaveMessageInServer Failed" , BResult.error().toString());
                return null;
            }
        }
        catch(Exception ex)
        {
            Log.e("Exception In SaveMessageInServer", ex.toString());
        }
        return null;
    }

    /**
     * Keeps only messages with non-null ids whose remoteid is the receiver and whose userid is the
     * current user. An exception midway returns the partly filled list.
     */
    private ArrayList<appMessage> GetFilteredMessages(ArrayList<appMessage> messages)
    {
        try
        {
             FilteredMessages = new ArrayList<>();
            for(appMessage msg : messages){
                if(msg.remoteid != null && msg.userid != null)
                {
                    if (msg.remoteid.equals(ReceiverEmail) && msg.userid.equals(appUser.getAppUser().email)) {
                       FilteredMessages.add(msg);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Log.e("Exception In GetFilteredMessages", ex.toString());
        }
        return FilteredMessages;
    }

    public void SetPositionValues() {
        try {
            // The snapshot is the first visible position, the row count before the reload and the
            // bottom pixel of the top child view (0 when no child is laid out).
            firstVisibleItem = MessageListView.getFirstVisiblePosition();
            oldCount = mGridAdapter.getCount();
            view = (MessageListView).getChildAt(0);
            pos = (view == null) ? 0 : view.getBottom();
        } catch (Exception ex) {
            Log.e("Exception in SetPositionValues ", ex.toString());
        }
    }

    public void RefreshListView() {
        try {
            if (listHasChanged) {
                LoadMessagesToAdapter(GetFilteredMessages(MyApp.getMessages()));
                // Shifts the old first visible position by the number of added rows, plus one.
                // With first visible 3, old count 5 and new count 6: (3 + 6 + 1) - 5 = 5, placed
                // pos pixels from the top.
                MessageListView.setSelectionFromTop((firstVisibleItem + mGridAdapter.getCount() + 1) - oldCount, pos);
                listHasChanged = false;
            }
        } catch (Exception ex) {
            Log.e("Exception in RefreshListView ", ex.toString());
        }
    }

    /**
     * A new adapter is built on each call; an empty list leaves the current adapter, or none, in
     * place.
     */
    public void LoadMessagesToAdapter(ArrayList<appMessage> messages)
    {
        try {
            if (messages.size() > 0) {
                mGridAdapter = new MessageItemAdapter(MessagingView.this, R.layout.layout_message, messages);
                MessageListView.setAdapter(mGridAdapter);
            }
        }
        catch (Exception ex) {
            Log.e("Exception in LoadMessagesToAdapter ", ex.toString());
        }
    }

    public void ScrollListToEnd()
    {
        try{
            // Before any adapter exists this throws, and the exception is only logged.
            MessageListView.setSelection(mGridAdapter.getCount() - 1);
        }
        catch (Exception ex){
            Log.e("Exception in ScrollListToEnd ", ex.toString());
        }
    }
}
