// Stand-in for AndroidAutoSize's AutoSizeConfig (me.jessyan.autosize.AutoSizeConfig), a library
// no registry here serves. It sets each activity's DisplayMetrics (and the application's) so that
// the screen width in dp equals the application meta-data design_width_in_dp of the manifest
// (the height and design_height_in_dp when not based on width). On first use it takes the running
// Application and adapts every activity as it is created; stop(Activity) puts the system density
// back, restart() adapts again. Without the meta-data nothing is changed.
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.ref.WeakReference;

public class AutoSizeConfig {
    private static final String TAG = "AutoSize";
    private static AutoSizeConfig instance;

    private final UnitsManager unitsManager = new UnitsManager();
    private Application application;
    private int designWidthInDp;
    private int designHeightInDp;
    private boolean useDeviceSize;
    private boolean baseOnWidth = true;
    private boolean log;
    private boolean stopped;
    private WeakReference<Activity> stoppedActivity;

    public static synchronized AutoSizeConfig getInstance() {
        if (instance == null) {
            instance = new AutoSizeConfig();
        }
        return instance;
    }

    private AutoSizeConfig() {
        try {
            // The application that is running; the library proper learns it from its own provider.
            application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            Bundle meta = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                designWidthInDp = meta.getInt("design_width_in_dp");
                designHeightInDp = meta.getInt("design_height_in_dp");
            }
        } catch (Exception e) {
            Log.w(TAG, "no application or meta-data: density left as it is", e);
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                adapt(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public AutoSizeConfig setUseDeviceSize(boolean useDeviceSize) {
        this.useDeviceSize = useDeviceSize;
        return this;
    }

    public AutoSizeConfig setBaseOnWidth(boolean baseOnWidth) {
        this.baseOnWidth = baseOnWidth;
        return this;
    }

    public AutoSizeConfig setLog(boolean log) {
        this.log = log;
        return this;
    }

    public UnitsManager getUnitsManager() {
        return unitsManager;
    }

    /** Puts the system density back on this activity until restart(). */
    public void stop(Activity activity) {
        stopped = true;
        stoppedActivity = new WeakReference<>(activity);
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        set(activity, system.density, system.densityDpi, system.scaledDensity);
    }

    public void restart() {
        stopped = false;
        Activity activity = stoppedActivity == null ? null : stoppedActivity.get();
        if (activity != null) {
            adapt(activity);
        }
    }

    private void adapt(Activity activity) {
        int designDp = baseOnWidth ? designWidthInDp : designHeightInDp;
        // A design size of zero or less, as when the manifest lacks the meta-data, only skips the
        // adapting here, unlike AndroidAutoSize, whose init rejects a design size that is not
        // above zero.
        if (stopped || designDp <= 0) {
            return;
        }
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        DisplayMetrics screen = system;
        if (useDeviceSize) {
            // The whole display, system bars included.
            screen = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        }
        float density = (baseOnWidth ? screen.widthPixels : screen.heightPixels) / (float) designDp;
        float scaledDensity = density * system.scaledDensity / system.density;
        set(activity, unitsManager.supportDP ? density : system.density,
                unitsManager.supportDP ? (int) (density * DisplayMetrics.DENSITY_DEFAULT) : system.densityDpi,
                unitsManager.supportSP ? scaledDensity : system.scaledDensity);
    }

    private void set(Activity activity, float density, int densityDpi, float scaledDensity) {
        for (DisplayMetrics metrics : new DisplayMetrics[]{activity.getResources().getDisplayMetrics(),
                activity.getApplication().getResources().getDisplayMetrics()}) {
            metrics.density = density;
            metrics.densityDpi = densityDpi;
            metrics.scaledDensity = scaledDensity;
        }
        if (log) {
            Log.d(TAG, activity.getClass().getSimpleName() + ": density " + density + ", dpi " + densityDpi);
        }
    }
}
