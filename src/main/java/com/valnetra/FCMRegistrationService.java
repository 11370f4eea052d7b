/*
 * Registers the device for push delivery on a background thread. It reads a "topics" string list
 * from the intent extras, fetches the current Firebase instance token and subscribes to each
 * topic. It then stores the token in the current BaasBox user's registered scope and saves the
 * user synchronously. The outcome is written to default shared preferences as "sentTokenToServer",
 * and a local "registrationComplete" broadcast is sent either way.
 */
package com.valnetra;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FCMRegistrationService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Static, so every service instance shares one list; onHandleIntent clears and refills it
     * before SubscribeTopics reads it.
     */
    private static final List<String> TOPICS  = new ArrayList<>();

    public FCMRegistrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try
        {
            Bundle bundle = intent.getExtras();

            String refreshedToken = FirebaseInstanceId.getInstance().getToken();

            Log.d(TAG, "Refreshed token: " + refreshedToken);

            TOPICS.clear();

            // A null extras bundle or a missing "topics" key throws here, and the catch below then
            // records the flag as false.
            int TopicsCount = bundle.getStringArrayList("topics").size();
            for (int i=0;i<TopicsCount;i++)
            {
                TOPICS.add(bundle.getStringArrayList("topics").get(i));
            }

            SubscribeTopics();

            sendRegistrationToServer(refreshedToken);
            // Reached only when SubscribeTopics and sendRegistrationToServer both return without
            // throwing.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

        }catch (Exception e){
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Sent after success and after failure alike, so receivers must read "sentTokenToServer"
        // to learn the result.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Throws when there is no current user, or rethrows the save error, and either case sets the
     * flag to false in onHandleIntent.
     */
    private void sendRegistrationToServer(String token) throws Exception {
        BaasUser user = BaasUser.current();
        if (user == null) {
            throw new RuntimeException("No user available to register");
        }

        user.getScope(BaasUser.Scope.REGISTERED).put("registrationToken", token);

        BaasResult<BaasUser> BResult = user.saveSync();
        if (BResult.isSuccess()) {
            Log.d("LOG","User data has been saved");
        } else {
            Log.e("LOG","error saving user data", BResult.error());
            throw BResult.error();
        }

    }

    /**
     * Catches and logs every error itself, so a failed subscription never reaches onHandleIntent's
     * catch and cannot clear the flag.
     */
    private void SubscribeTopics() throws IOException {
        try {

            for (String topic : TOPICS) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
                Log.d("LOG","Registered to Push for :"+topic);
            }


        }catch (Exception ex)
        {
            Log.d("LOG","Error in Registering Push :",ex);
        }
    }

    /**
     * Works like SubscribeTopics but removes each given topic, and it also logs errors instead of
     * throwing them.
     */
    public void UnSubscribeTopics(List<String> MyTopics) throws IOException {
        try {

            for (String topic : MyTopics) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                Log.d("LOG","Registered to Push for :"+topic);
            }

        }catch (Exception ex)
        {
            Log.d("LOG","Error in Registering Push :",ex);
        }
    }


}
