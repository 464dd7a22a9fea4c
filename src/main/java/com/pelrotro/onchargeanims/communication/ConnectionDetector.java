/*
 * Answers whether the device is online by asking the platform's connectivity service for the
 * active network and checking that it is connected. It keeps the context it was given and reads
 * fresh state on each call.
 */
package com.pelrotro.onchargeanims.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network.
 */
public class ConnectionDetector {

    private Context appContext;

    public ConnectionDetector(Context context) {
        appContext = context;
    }

    public boolean isConnectedToInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If there is no connectivity service, the device counts as offline.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
