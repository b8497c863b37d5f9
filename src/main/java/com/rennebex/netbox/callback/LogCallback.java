/*
 * Writes thread-pool task events to Logcat under one tag: start and completion at debug level, and
 * failures at error level with the throwable's stack trace.
 */
package com.rennebex.netbox.callback;

import android.util.Log;

import cn.ycbjie.ycthreadpoollib.callback.ThreadCallback;

/**
 * Logs what the app's pool thread does with each task.
 */
public class LogCallback implements ThreadCallback {
    private static final String TAG = "PoolThread";

    @Override
    public void onError(String threadName, Throwable t) {
        Log.e(TAG, threadName + " failed", t);
    }

    @Override
    public void onCompleted(String threadName) {
        Log.d(TAG, threadName + " completed");
    }

    @Override
    public void onStart(String threadName) {
        Log.d(TAG, threadName + " started");
    }
}
