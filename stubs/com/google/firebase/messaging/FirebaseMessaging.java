// Stand-in for Firebase Cloud Messaging (firebase-messaging), which these machines lack: it talks
// only to Google's servers. It keeps the set of topics this install is subscribed to in the app's
// preferences; getSubscribedTopics() lets tests read it.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String PREFERENCES = "com.google.firebase.standin";

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        Set<String> topics = getSubscribedTopics();
        topics.add(topic);
        preferences().edit().putStringSet("topics", topics).commit();
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        Set<String> topics = getSubscribedTopics();
        topics.remove(topic);
        preferences().edit().putStringSet("topics", topics).commit();
    }

    /** The topics this install is subscribed to, as a copy. */
    public synchronized Set<String> getSubscribedTopics() {
        return new HashSet<>(preferences().getStringSet("topics", Collections.<String>emptySet()));
    }

    private SharedPreferences preferences() {
        return ActivityThread.currentApplication().getSharedPreferences(PREFERENCES, 0);
    }
}
