package com.rennebex.netbox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IntentUtils {

    /**
     * Starts the activity class with one string extra. A context that is not an activity gets
     * FLAG_ACTIVITY_NEW_TASK, which Android requires there.
     */
    public static void startSignIntent(Context context, Class<?> cls, String key, String value) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(key, value);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
