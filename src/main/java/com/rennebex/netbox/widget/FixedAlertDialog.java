/*
 * Shows an AlertDialog while AutoSize scaling is stopped for the given activity, then restarts
 * AutoSize and hides the status and navigation bars again. The restart and the bar hiding run
 * together in a runnable posted to the activity's decor view 100 ms after show(). Hiding uses
 * WindowInsetsController on Android R and later, and legacy window flags plus system UI visibility
 * flags on earlier versions.
 */
package com.rennebex.netbox.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import me.jessyan.autosize.AutoSizeConfig;

public class FixedAlertDialog {

    /**
     * 暂停AutoSize后显示弹框，100ms后恢复AutoSize并重新隐藏系统栏
     */
    public static void showDialog(AlertDialog dialog, Activity activity) {
        // Any exception is printed and swallowed. If show() throws, AutoSize is restarted at once
        // instead of after the delay.
        try {
            // AutoSize stays stopped from here until either the delayed runnable or the catch
            // block restarts it, so both paths must keep their restart call.
            AutoSizeConfig.getInstance().stop(activity);
            dialog.show();
            // Posting to the decor view runs the runnable on the UI thread about 100 ms later,
            // after show() has returned.
            activity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AutoSizeConfig.getInstance().restart();
                    setStatusBarTransparent(activity);
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
            AutoSizeConfig.getInstance().restart();
        }

    }

    /**
     * 隐藏 statusbar和navibar
     */

    private static void setStatusBarTransparent(Activity activity) {

        // On API 30 and later the bars are hidden through the insets controller and come back only
        // briefly on a swipe. setDecorFitsSystemWindows(false) lets the content extend into the
        // space the bars used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController windowInsetsController = activity.getWindow().getDecorView().getWindowInsetsController();
            windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            windowInsetsController.hide(WindowInsets.Type.statusBars()|WindowInsets.Type.navigationBars());
            activity.getWindow().setDecorFitsSystemWindows(false);

        }  else {
            // Before API 30 the fullscreen and no-limits window flags are combined with
            // immersive-sticky system UI flags to hide both bars.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN
                    |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

    }
}
