/*
 * Base class for fragments. onCreateView inflates the subclass layout, then calls initViews,
 * initDatas and initListeners in order before returning the view. initDatas registers the subclass
 * receiver for its own actions plus "SocketDisconnected", which onDestroyView unregisters, and it
 * builds the progress HUD that loadingShow and loadinghide use.
 */
package com.rennebex.netbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;

public abstract class BaseFragment extends Fragment {
    protected IntentFilter itFilter = new IntentFilter();
    protected KProgressHUD progressHUD;
    private View view;

    protected abstract int getLayoutResId();//需要子类实现的抽象方法

    /**
     * Returning null skips both registration in initDatas and unregistration in onDestroyView.
     */
    protected abstract BroadcastReceiver getReceiver();//需要子类实现的接收器

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(getLayoutResId(), container, false);
        initViews(view, savedInstanceState);
        initDatas();
        initListeners();

        return view;//返回View
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is unregistered together with the view, matching its registration in
        // onCreateView through initDatas.
        if (getReceiver() != null) {//判断子类是否实现了接收器，如果没有实现，不用注销
            LocalBroadcastManager.getInstance(App.getSharedInstance()).unregisterReceiver(getReceiver());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setStatusBarTransparent();
    }

    protected void initViews(View view, Bundle savedInstanceState) {
    }

    public void initDatas() {
        if (getReceiver() != null) {//判断子类是否实现了接收器，如果没有实现，别注册
            // Runs before "SocketDisconnected" is added, so subclass actions and the base action
            // share one filter.
            initNotifications();
            itFilter.addAction("SocketDisconnected");
            LocalBroadcastManager.getInstance(App.getSharedInstance()).registerReceiver(getReceiver(), itFilter);
        }
        progressHUD = KProgressHUD.create(getContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
    }

    public void initListeners() {
    }

    public void loadingShow() {
        progressHUD.show();
        setStatusBarTransparent();
    }

    public void loadinghide() {
        progressHUD.dismiss();
        setStatusBarTransparent();
    }

    protected void setStatusBarTransparent(){
    }

    /**
     * onReceive does nothing here; subclasses supply the handling.
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    protected abstract void initNotifications();
}
