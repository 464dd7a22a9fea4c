/*
 * Stand-in for the ads SDK (com.google.android.gms.ads), which no registry here serves. No ad ever
 * loads: it only lets the app's code run. See the README.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
