package com.rennebex.netbox.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts on the application context. init must run first (App.onCreate); before that show
 * does nothing.
 */
public class ToastUtil {
    private static Context context;
    private static Handler handler;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * May be called from any thread; off the main thread the toast is posted to it.
     */
    public static void show(String message) {
        if (context == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            handler.post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
        }
    }
}
