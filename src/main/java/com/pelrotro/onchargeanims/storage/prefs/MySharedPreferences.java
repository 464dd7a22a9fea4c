/*
 * Wraps one private preferences file and a single editor created at construction, which every
 * caller shares through getMainEditor. Changes made through that editor are stored only once a
 * caller commits or applies them.
 */
package com.pelrotro.onchargeanims.storage.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MySharedPreferences {
    private static final String TAG = "MySharedPreferences";

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor mainEditor;




    private static final String PREFS_NAME = "mySprefs";

    /**
     * These strings are the stored keys, so renaming one, spelling included, loses access to
     * values saved under the old name.
     */
    public static final String PREFS_ONCHARGE_ENABLED = "onChargeEanbled",
            PREFS_PLAY_BATTERY_FULL_TONE = "batteryFullTone",
            PREFS_SELECTED_THEME_ID = "selectedThemeId",
            PREFS_SAVED_USER_EMAIL = "savedUserEmail",
            PREFS_INSTRUCTIONS_SHOWN = "instructionsShown",
            PREFS_TIMES_CHARGING_SHOWN = "totalTimesChargingShown",
            PREFS_LAST_USED_BRIGHTNESS = "lastUsedBrightnessLevel",
            PREFS_ONCHARGE_DISABLE_TIME = "onChargeDisableTime";




    /**
     * The lint check is suppressed because edit() is called here without commit, and saving is
     * left to the callers.
     */
    @SuppressLint("CommitPrefEdits")
    public MySharedPreferences(Context ctx){
        Log.v(TAG, "Initialization of shared preferences class");

        setSharedPreferences(ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        setMainEditor(getSharedPreferences().edit());
    }


    public SharedPreferences getSharedPreferences() {
        Log.v(TAG, "Get shared prefences");
        return sharedPreferences;
    }


    private void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public SharedPreferences.Editor getMainEditor() {
        return mainEditor;
    }

    private void setMainEditor(SharedPreferences.Editor mainEditor) {
        this.mainEditor = mainEditor;
    }
}
