/*
 * Stand-in for the ads SDK (com.google.android.gms.ads), which no registry here serves. No ad ever
 * loads: it only lets the app's code run. See the README.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
