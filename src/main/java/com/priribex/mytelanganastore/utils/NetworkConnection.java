/*
 * Reports whether the device has an active network. It returns false when the connectivity service
 * or the active network is missing.
 */
package com.priribex.mytelanganastore.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnection {

    public static boolean isConnected(Context context) {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (networkInfo != null) {
            // A network that is still connecting also counts as connected.
            connected = networkInfo.isConnectedOrConnecting();
        }
        return connected;
    }
}
