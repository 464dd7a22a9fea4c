package com.pelrotro.onchargeanims.controllers;

import android.util.Log;

/**
 * Logs an uncaught exception with its stack trace, then ends the app's process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ExceptionHandler";

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), exception);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
