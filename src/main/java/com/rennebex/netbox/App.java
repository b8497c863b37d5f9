/*
 * Sets up the application once at process start. It stores itself in a static field for app-wide
 * access, configures AutoSize to scale dp and sp from the device width, builds a one-thread worker
 * pool and initialises toasts.
 */
package com.rennebex.netbox;

import android.app.Application;

import cn.ycbjie.ycthreadpoollib.PoolThread;

import com.rennebex.netbox.callback.LogCallback;
import com.rennebex.netbox.utils.ToastUtil;

import me.jessyan.autosize.AutoSizeConfig;

public class App extends Application {
    private static App sharedInstance;
    private PoolThread executor;

    public static App getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Fails if called before onCreate has set sharedInstance.
     */
    public static String getLocalizedString(int resId) {
        return sharedInstance.getString(resId);
    }

    public void onCreate() {
        super.onCreate();
        sharedInstance = this;
        initSize();
        initThreadPool();
        initToast();
    }

    private void initToast() {
        ToastUtil.init(this);
    }

    private void initSize() {
        AutoSizeConfig.getInstance().setUseDeviceSize(true).setBaseOnWidth(true).setLog(false).getUnitsManager().setSupportDP(true).setSupportSP(true);
    }

    private void initThreadPool() {
        // A fixed pool of one thread, so tasks given to getExecutor run one at a time. Task events
        // are reported to LogCallback.
        this.executor = PoolThread.ThreadBuilder.createFixed(1).setPriority(10).setCallback(new LogCallback()).build();
    }

    public PoolThread getExecutor() {
        return this.executor;
    }
}
