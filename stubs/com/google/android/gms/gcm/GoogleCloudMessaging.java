// Stand-in for Google Cloud Messaging (play-services-gcm), which these machines lack. The app only
// obtains the instance; the pushes themselves reach GcmBroadcastReceiver as broadcasts.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }
}
