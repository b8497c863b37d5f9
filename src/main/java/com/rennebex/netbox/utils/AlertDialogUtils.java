/*
 * Builds dialogs with the BDAlertDialog style and shows them right away through
 * FixedAlertDialog.showDialog, passing the activity along.
 */
package com.rennebex.netbox.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.rennebex.netbox.R;
import com.rennebex.netbox.widget.FixedAlertDialog;

/**
 * 弹提示Dialog工具类
 */
public class AlertDialogUtils {

    /**
     * Both buttons get null listeners, so the caller must attach any save or cancel behaviour to
     * the returned dialog, which is already showing.
     */
    public static AlertDialog settingDialog(Activity activity, View view, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.BDAlertDialog);
        builder.setTitle(title);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.save, null);
        AlertDialog dialog = builder.create();
        FixedAlertDialog.showDialog(dialog, activity);
        return dialog;
    }

    /**
     * A one-button message dialog that returns nothing.
     */
    public static void showWarning(Activity activity, String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.BDAlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
        FixedAlertDialog.showDialog(dialog, activity);
    }
}
