/*
 * Application class holding process-wide static state: the in-memory message list, the email of
 * the open conversation, server URLs and cached post links. onCreate reads the server host from
 * resources, builds the file and asset URLs on port 9000, and initialises the BaasBox client with
 * that host, port and app code before any activity uses it.
 */
package com.valnetra;

import android.app.Application;
import android.util.Log;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasResult;

import java.util.ArrayList;
import java.util.List;

public class MyApp extends Application {
    private static MyApp appinstance;

    /**
     * getMessages hands out this live list, so each caller reads and adds to the same object.
     */
    private static ArrayList<appMessage> messages = new ArrayList<>();
    public static String MessageViewUserEmail = "";
    public static String ServerURL;
    public static String FileURL;
    public static String AssetsURL;
    public static String AppCode = "YOUR_APP_CODE";
    public static String AppPort = "9000";

    public static MyApp getInstance() {
        return MyApp.appinstance;
    }

    public static BaasResult<List<BaasLink>> PostLinks;
    public static BaasResult<List<BaasLink>> getPostLinks(){return PostLinks;}

    public static void setPostLinks(BaasResult<List<BaasLink>> Links){
        PostLinks = Links;
    }

    //Stored messages
    public static ArrayList<appMessage> getMessages() {
        return messages;
    }

    /**
     * Null messages are logged and ignored rather than added.
     */
    public static void setMessage(appMessage msg) {
        if(msg != null)
        {
            messages.add(msg);
        }
        else
        {
            Log.e("Message", "Null");

        }
    }
    //Replaces the stored messages
    public static void setMessages(ArrayList<appMessage> msgs) {
        // A null argument keeps the current list; otherwise the reference is replaced, and callers
        // still holding the old list keep the old object.
        if(msgs != null)
        {
            messages = msgs;
        }
    }

    /**
     * Returns "" for null or empty, "Campus Manager" for "campusmanager", otherwise the text with
     * its first character upper-cased, so "student" becomes "Student".
     */
    public static String GetFormatedString(String text)
    {
        String FormatedString = "";
        if(text != null && !text.isEmpty())
        {
            if("campusmanager".equals(text))
            {
                FormatedString = "Campus Manager";
            }
            else
            {
                FormatedString = text.substring(0, 1).toUpperCase() + text.substring(1);
            }
        }
        return FormatedString;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appinstance = this;
        ServerURL = getString(R.string.server_url);
        FileURL = "http://" + ServerURL + ":" + AppPort + "/file/";
        AssetsURL = "http://" + ServerURL + ":" + AppPort + "/asset";
        // The port string is parsed here, so a non-numeric AppPort would throw during application
        // start.
        BaasBox.builder(this).setApiDomain(ServerURL).setPort(Integer.parseInt(AppPort)).setAppCode(AppCode).init();
    }
}
