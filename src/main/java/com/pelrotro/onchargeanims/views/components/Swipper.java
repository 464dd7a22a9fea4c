package com.pelrotro.onchargeanims.views.components;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.pelrotro.onchargeanims.storage.prefs.MySharedPreferences;

/**
 * Base activity that turns a vertical swipe into the window's brightness: up raises it, down
 * lowers it, a full screen height spanning the whole range. The level reached is saved as
 * "lastUsedBrightnessLevel".
 */
public class Swipper extends AppCompatActivity {

    public enum Orientation {
        VERTICAL
    }

    private Activity swipeActivity;
    private Orientation brightnessOrientation;
    private float startY;
    private float startBrightness;

    public void set(Activity activity) {
        swipeActivity = activity;
    }

    public void Brightness(Orientation orientation) {
        brightnessOrientation = orientation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeActivity == null || brightnessOrientation != Orientation.VERTICAL) {
            return super.onTouchEvent(event);
        }
        WindowManager.LayoutParams layoutParams = swipeActivity.getWindow().getAttributes();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                // A window without its own level follows the system one: start from the middle.
                startBrightness = layoutParams.screenBrightness < 0 ? 0.5f : layoutParams.screenBrightness;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float screenHeight = swipeActivity.getResources().getDisplayMetrics().heightPixels;
                float level = startBrightness + (startY - event.getRawY()) / screenHeight;
                layoutParams.screenBrightness = Math.max(0.01f, Math.min(1f, level));
                swipeActivity.getWindow().setAttributes(layoutParams);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    new MySharedPreferences(swipeActivity).getMainEditor()
                            .putFloat(MySharedPreferences.PREFS_LAST_USED_BRIGHTNESS, layoutParams.screenBrightness).apply();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
