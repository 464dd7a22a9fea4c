package com.pelrotro.onchargeanims.views;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.pelrotro.onchargeanims.R;
import com.pelrotro.onchargeanims.communication.Service_BatteryMonitor;
import com.pelrotro.onchargeanims.controllers.ExceptionHandler;
import com.pelrotro.onchargeanims.storage.database.DatabaseAdapter;
import com.pelrotro.onchargeanims.storage.prefs.MySharedPreferences;
import com.pelrotro.onchargeanims.views.components.Swipper;

import org.json.JSONObject;

public class Activity_Charging extends Swipper {

    private static final String TAG = "Act_Charging";

    /**
     * Assigned in onCreate before levelChangeReceiver is registered, so they are already set when
     * a broadcast reaches the receiver.
     */
    public TextView  percentView, copyrightTextView, instructionsView;

    private MySharedPreferences msPreferences;

    /**
     * True only when the launching intent carries samplingMode=true. It decides whether an ad is
     * created, whether Back works and whether dismissal ends with finish or unlockScreen.
     */
    private boolean samplingTheme = false;

    /**
     * Stays null in sampling mode, which is why every isLoaded check is guarded by a null check
     * first.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Non-null only when disableKeyGuard disabled a keyguard that was not secure; onDestroy
     * re-enables it only in that case.
     */
    private KeyguardManager.KeyguardLock keyguardLock;


    /**
     * Handles local broadcasts carrying either an int "battPercent" or a "dismissTheme" key; if
     * both are present, only the percent branch runs.
     */
    private BroadcastReceiver levelChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent) {
            Log.v(TAG, "onReceive at broadcast receiver");
            Bundle extras = intent.getExtras();

            if(extras != null) {

                if(extras.containsKey("battPercent")) {
                    int percent = extras.getInt("battPercent");

                    Log.w(TAG, "Percent received is: "+  percent);
                    String percentStr = percent + "%";

                    if (percentView != null) {
                        percentView.setText(percentStr);
                        // The full-battery tone plays only at exactly 100 and when the
                        // "batteryFullTone" preference is true, which it is when the preference
                        // has never been set.
                        if(percent == 100 && msPreferences.getSharedPreferences().getBoolean("batteryFullTone", true)) {
                            try {
                                // Builds an android.resource URI from the package name and the raw
                                // resource id so RingtoneManager can play a bundled sound.
                                Uri path = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.battery_full_tone);
                                Ringtone ringtoneToPlay = RingtoneManager.getRingtone(getApplicationContext(), path);
                                ringtoneToPlay.play();
                                instructionsView.setText(getString(R.string.battery_is_full));
                                instructionsView.setVisibility(View.VISIBLE);
                                percentView.setTextColor(ContextCompat.getColor(Activity_Charging.this, R.color.colorThemeGrid5));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }else if(extras.containsKey("dismissTheme")) {
                    // Same dismissal rule as the double tap: a loaded ad is shown first, and
                    // closing it unlocks the screen through onAdClosed.
                    if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }else {
                        Log.d("TAG", "The interstitial wasn't loaded.");
                        if(samplingTheme)
                            finish();
                        else
                            unlockScreen();
                    }
                }

            }else {
                Log.e(TAG, "bundle is null ");
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide default handler, so uncaught exceptions on any thread go to
        // ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        set(this);

        Brightness(Swipper.Orientation.VERTICAL);

        // The window type and flags are set before setContentView, so the layout is created in a
        // window already configured for the lock screen.
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        super.onAttachedToWindow();

        setContentView(R.layout.activity_charging);

        disableKeyGuard();

        try {
            // A failure to start the service is only printed; the activity still shows the
            // one-time percent read further down.
            startService(new Intent(this, Service_BatteryMonitor.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String localImagePath = "", copyright = "";

        msPreferences = new MySharedPreferences(this);

        DatabaseAdapter dbm = new DatabaseAdapter(this);

        ImageView backgroundView = findViewById(R.id.mainLockView);
        copyrightTextView = findViewById(R.id.copyrightText);
        percentView = findViewById(R.id.percentView);

        instructionsView = findViewById(R.id.instructions);

        // -1 marks "no saved level". Any other value is written to this window's screenBrightness,
        // which overrides the brightness for this window only.
        float lastUsedBrightnessLevel = msPreferences.getSharedPreferences().getFloat("lastUsedBrightnessLevel", -1);

        Log.w(TAG, "Saved brightness level from prefs: " + lastUsedBrightnessLevel);

        if(lastUsedBrightnessLevel != -1) {
            WindowManager.LayoutParams layoutParams;
            Log.w("Swipper", "Setting new brightness level from prefs: " + lastUsedBrightnessLevel);
            layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = lastUsedBrightnessLevel;
            getWindow().setAttributes(layoutParams);
        }



        int totalTimesChargingShown = msPreferences.getSharedPreferences().getInt("totalTimesChargingShown", 0);
        if(totalTimesChargingShown < 3) { //Show instructions only for first 3 times
            instructionsView.setVisibility(View.VISIBLE);
            // The counter grows by one on each creation until it reaches 3. After that the
            // instructions stay hidden unless the battery-full branch shows them.
            msPreferences.getMainEditor().putInt("totalTimesChargingShown", (totalTimesChargingShown+1)).apply();
        }

        String savedThemeId = msPreferences.getSharedPreferences().getString("selectedThemeId", "1");

        // The double negation reduces to: extras exist and samplingMode is true.
        samplingTheme = !(getIntent().getExtras() == null || !getIntent().getBooleanExtra("samplingMode", false));
        // A sampled theme uses the id passed in "samplingThemeId"; otherwise the saved id is used,
        // with "1" when none was saved.
        String passedThemeId = samplingTheme ? getIntent().getStringExtra("samplingThemeId") : savedThemeId;

        Cursor data = null;
        try {
            dbm.open();
            data = dbm.getThemes(Long.parseLong(passedThemeId));

            if (data.moveToFirst()) {
                localImagePath = data.getString(data.getColumnIndex("localImageURL"));
                JSONObject jsonObject = new JSONObject(data.getString(data.getColumnIndex("dataJSON")));
                Log.d(TAG, "Saved JSON: " + jsonObject);
                if(!TextUtils.isEmpty(jsonObject.getString("themeCopyright")) && !jsonObject.getString("themeCopyright").equals("null")) {
                    copyright = jsonObject.getString("themeCopyright");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (data != null) data.close();
        }

        // DiskCacheStrategy.RESOURCE caches the decoded, transformed image rather than the source
        // file.
        Glide.with(this).load(localImagePath).apply(
                new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(new DrawableImageViewTarget(backgroundView));

        Log.w(TAG, "Image url: " + localImagePath + " & Copyright: " + copyright);

        if(!TextUtils.isEmpty(copyright)) {
            copyrightTextView.setText(copyright);
            copyrightTextView.setVisibility(View.VISIBLE);
        }

        //Current battery percent
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything; the result is null if no such broadcast exists.
        if(intent != null){
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The float division keeps fractions; for example, level 3 with scale 4 gives 0.75 *
            // 100 = 75, and level 45 with scale 100 gives 45.
            int percent = Math.round((float) level / scale * 100);
            Log.d(TAG, "Battery level in percent: " + percent);

            String percentStr = percent + "%";
            percentView.setText(percentStr);
        }

        backgroundView.setOnTouchListener(new View.OnTouchListener() {

            // The detector turns raw touches into taps. A double tap dismisses the view, and a
            // confirmed single tap is only logged.
            private GestureDetector gestureDetector = new GestureDetector(Activity_Charging.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Log.w("LOG", "onDoubleTap ");

                    if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }else {
                        Log.d("TAG", "The interstitial wasn't loaded.");
                        if(samplingTheme)
                            finish();
                        else
                            unlockScreen();
                    }

                    // The inherited default returns false; onTouch ignores the detector's result
                    // either way.
                    return super.onDoubleTap(e);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    Log.i("onSingleTap :", "Action is:" + e.getAction() + " at " + e.getEventTime());
                    return true;
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("LOG", "Raw event: " + event.getAction() + ", (" + event.getRawX() + ", " + event.getRawY() + ")");
                gestureDetector.onTouchEvent(event);
                // Forwards each event to the activity's own onTouchEvent so the inherited Swipper
                // touch handling also sees it. Returning true claims the whole gesture, so the
                // detector receives every event in the sequence.
                Activity_Charging.this.onTouchEvent(event);
                return true;
            }
        });

        // The ad is created only outside sampling mode, and loading starts at once so it can be
        // ready by the time the user dismisses.
        if(!samplingTheme) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.intersitital_on_dismiss));
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Log.i("Ads", "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    Log.i("Ads", "onAdFailedToLoad");
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when the ad is displayed.
                    Log.i("Ads", "onAdOpened");
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                    Log.i("Ads", "onAdLeftApplication");
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the interstitial ad is closed.
                    Log.i("Ads", "onAdClosed");
                    // Closing the ad finishes the dismissal that double tap or "dismissTheme"
                    // started.
                    unlockScreen();
                }
            });
        }


        Log.d("Act_Charging", "Registering receiver for change in data mode");
        // Registered last in onCreate and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(levelChangeReceiver, new IntentFilter("onChargeAction"));
    }

    /* Disables the keyguard when it is not secured, until onDestroy, and shows this window over the lock screen. */
    public void disableKeyGuard() {
        boolean keyguardSecure = false;
        try{
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) {
                // isKeyguardSecure needs API 16, so older devices are treated as having a keyguard
                // that is not secure.
                keyguardSecure = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && km.isKeyguardSecure();
                if (!keyguardSecure) {
                    keyguardLock = km.newKeyguardLock("keyguard");
                    keyguardLock.disableKeyguard();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // These flags are set whatever happened with the keyguard above. Only
        // FLAG_DISMISS_KEYGUARD depends on the keyguard not being secure, so a secure lock is
        // never dismissed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (!keyguardSecure)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19, so older versions just hide the
        // navigation bar.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        else
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }

    /**
     * Stops the battery monitor service, brings up the home screen in a new task and finishes this
     * activity. The service is started again by the next onCreate.
     */
    private void unlockScreen() {
        stopService(new Intent(Activity_Charging.this, Service_BatteryMonitor.class));
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(i);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass handles the key first. For Home, a hint toast is shown and false is
        // returned instead of the superclass result.
        boolean handled = super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                Log.w(TAG, "Home button pressed");
                Toast.makeText(Activity_Charging.this, "Please double tap on screen to dismiss", Toast.LENGTH_SHORT).show();
                return false;
        }
        return handled;
    }



    @Override
    public void onBackPressed() {
        // Back leaves only a theme preview; in normal mode it just shows the double-tap hint.
        if(samplingTheme)
            super.onBackPressed();
        else
            Toast.makeText(Activity_Charging.this, "Please double tap on screen to dismiss", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w(TAG, "OnPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy");

        // Stops updates from the battery broadcasts once the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(levelChangeReceiver);
        // Undoes the disableKeyguard call made in disableKeyGuard, if one was made.
        if (keyguardLock != null) keyguardLock.reenableKeyguard();

        if(!samplingTheme) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                return;
            }
        }
        Log.d("TAG", "The interstitial wasn't loaded.");
    }

    @Override
    public void onResume(){
        super.onResume();

    }
}
