// Stand-in for Google Play services (play-services-base), which these machines lack: the one
// status code the app reads.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
