/*
 * Base class for the app's full-screen activities. onCreate sets the subclass layout, then calls
 * initViews, initDatas and initListeners in that order, so listeners rely on the views found
 * first. initDatas registers the subclass receiver for a fixed set of local broadcast actions, and
 * onDestroy unregisters it. The inner DataReceiver handles those actions by updating the battery
 * and laser icons, enabling or disabling the menu button, or opening other screens. A shared
 * context menu on menu_btn navigates through go, and its test-detail entry picks the screen from
 * the current server selection mode in UserSettings.
 */
package com.rennebex.netbox;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.VTest.SaveFileActivity;
import com.rennebex.netbox.VTest.TestParametersActivity;
import com.rennebex.netbox.VTest.VTestTestDetailActivity;
import com.rennebex.netbox.loopback.LoopbackTestDetailActivity;
import com.rennebex.netbox.vperf.result.VperfTcpTestDetailActivity;
import com.rennebex.netbox.vperf.result.VperfUDPTestDetailActivity;
import com.rennebex.netbox.widget.FixedAlertDialog;

import me.jessyan.autosize.AutoSizeConfig;

public abstract class BaseActivity extends AppCompatActivity {
    protected KProgressHUD progressHUD;
    protected IntentFilter itFilter = new IntentFilter();
    /**
     * Starts true, becomes false in onResume and true again in onPause, so subclasses can read it
     * to tell whether the screen is in front.
     */
    protected boolean paused = true;
    protected ImageButton menu_btn;
    private ImageButton connection_type_btn;
    /**
     * Set in onResume and cleared in onPause; DataReceiver checks it so that only the foreground
     * activity jumps to the loopback detail screen.
     */
    private boolean isTopActivity = false;
    private TextView battery_textView;
    private ImageView laser_on_icon;
    private ImageView batter_icon;

    /**
     * Layout resource passed to setContentView in onCreate, before any view lookup in initViews.
     */
    protected abstract int getContentViewId();//需要子类实现的抽象方法
    /**
     * Returning null skips both registration in initDatas and unregistration in onDestroy; each of
     * those calls this method again, so unregistering uses whatever instance it returns at that
     * time.
     */
    protected abstract BroadcastReceiver getReceiver();//需要子类实现的接收器
    /**
     * Called from initDatas only when getReceiver is non-null, and before the base actions are
     * added, so subclasses can add their own actions to itFilter here.
     */
    protected abstract void initNotifications();

    /**
     * IDs of global_menu items to hide in the context menu; the default empty array hides nothing.
     */
    protected int[] getHideMenuItemId(){
        return new int[]{};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView on the next line; requesting
        // them after the content is set throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getContentViewId());//抽象方法
        initViews();
        initDatas();
        initListeners();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on each focus gain, so the system bars are hidden again whenever focus returns, for
        // example after a dialog closes.
        if (hasFocus) {
            // API 30 and above use WindowInsetsController, where a swipe shows the bars only
            // briefly; older versions use the system UI visibility flags instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                getWindow().setDecorFitsSystemWindows(false);
            } else {
                getWindow().addFlags(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                // With IMMERSIVE_STICKY, the bars reappear on a swipe and hide again on their own
                // without clearing these flags.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the check in initDatas, so a receiver is unregistered only when one was
        // registered.
        if (getReceiver() != null) {//判断子类是否实现了接收器，如果没有实现，不用注销
            LocalBroadcastManager.getInstance(App.getSharedInstance()).unregisterReceiver(getReceiver());
        }
    }

    public void initViews() {
        // Layouts without topToolbar skip action bar setup.
        Toolbar toolbar = findViewById(R.id.topToolbar);
        if (toolbar != null) {
            setActionBar(toolbar);
        }
        // Every subclass layout needs a menu_btn view, because it is used without a null check
        // here and in initListeners.
        menu_btn = findViewById(R.id.menu_btn);
        //为menu_btn注册上下文功能菜单
        registerForContextMenu(menu_btn);
        connection_type_btn = findViewById(R.id.connection_type_button);
        if (connection_type_btn != null) {
            // The icon shows the connection type set when the activity is created; any value other
            // than the three listed falls back to the RJ45 icon.
            switch (UserSettings.getInstance().connectionType) {
                case RJ45:
                    connection_type_btn.setImageResource(R.mipmap.rj45);
                    break;
                case Bluetooth:
                    connection_type_btn.setImageResource(R.mipmap.bluetooth);
                    break;
                case WiFi:
                    connection_type_btn.setImageResource(R.mipmap.wifi);
                    break;
                default:
                    connection_type_btn.setImageResource(R.mipmap.rj45);
                    break;
            }
        }
        // These three views may be missing from a layout; DataReceiver checks laser_on_icon and
        // batter_icon for null before using them.
        laser_on_icon = findViewById(R.id.laser_on_icon);
        batter_icon = findViewById(R.id.batter_icon);
        battery_textView = findViewById(R.id.battery_textView);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void initListeners() {
        // A tap opens the same context menu as a long press, which works because
        // registerForContextMenu was called in initViews.
        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContextMenu(view);
            }
        });
        if(connection_type_btn != null){
            connection_type_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds a three-line text of IP, subnet mask and gateway from oemInfo, then
                    // shows it in a dialog through FixedAlertDialog.
                    String detail = "";
                    detail += "IP: " + UserSettings.getInstance().oemInfo.getIp();
                    detail += "\n";
                    detail += String.format("%s: %s", getString(R.string.subnet_mask), UserSettings.getInstance().oemInfo.getSubnet());
                    detail += "\n";
                    detail += String.format("%s: %s", getString(R.string.gateway), UserSettings.getInstance().oemInfo.getGateway());
                    AlertDialog alertDialog = new AlertDialog.Builder(BaseActivity.this, R.style.BDAlertDialog)
                            .setTitle(R.string.network_infomation)
                            .setMessage(detail)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    FixedAlertDialog.showDialog(alertDialog, BaseActivity.this);
                }
            });
        }

    }

    public void initDatas() {
        if (getReceiver() != null) {//判断子类是否实现了接收器，如果没有实现，别注册
            initNotifications();
            // These are the base actions that DataReceiver handles; they are added after
            // initNotifications, so one filter carries both the subclass actions and these.
            itFilter.addAction("SocketDisconnected");
            itFilter.addAction("eRetCommonBatteryInfoProto");
            itFilter.addAction("LaserStateChanged");
            itFilter.addAction("ethRetRemoteLoopBackStartProto");
            itFilter.addAction("ethRetJdsuloopUpProto");
            itFilter.addAction("UpdateVTestMenuState");
            LocalBroadcastManager.getInstance(App.getSharedInstance()).registerReceiver(getReceiver(), itFilter);
        }
        // The HUD is only built here, not shown; loadingShow and loadinghide depend on initDatas
        // having run. Because it is cancellable, the user can dismiss it.
        progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // AutoSize is stopped while the menu is inflated and restarted by the runnable posted
        // below, 100 ms later.
        AutoSizeConfig.getInstance().stop(this);
        getMenuInflater().inflate(R.menu.global_menu, menu);
        // For each hidden ID, matching items are hidden, and during the pass for the first ID
        // every other item is made visible. Example: IDs {A, B}: the A pass hides A and shows the
        // rest, the B pass hides B, so A and B end up hidden and all others visible.
        for (int id : getHideMenuItemId()) {
            int menuSize = menu.size();
            for (int j = 0; j < menuSize; j++) {
                MenuItem item = menu.getItem(j);
                if (item.getItemId() == id) {
                    item.setVisible(false);
                } else if (id == getHideMenuItemId()[0]) {
                    item.setVisible(true);
                }
            }
        }
        // Restores AutoSize and reapplies the status bar hook after 100 ms on the view's message
        // queue.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                AutoSizeConfig.getInstance().restart();
                setStatusBarTransparent();
            }
        }, 100);
    }

    //根据当前测试模式返回对应的测试详情界面
    protected Class getTestDetailsActivity() {
        // Mode 0 or 1 returns the VTest detail screen; mode 2 returns the TCP or UDP vperf detail
        // screen depending on vperfSetting.isTCP(); mode 3 returns the loopback detail screen; any
        // other mode returns null.
        Class res = null;
        if(UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 0 || UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 1){
            res = VTestTestDetailActivity.class;
        }else if(UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 2){
            if(UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting.isTCP()){
                res = VperfTcpTestDetailActivity.class;
            }else{
                res = VperfUDPTestDetailActivity.class;
            }
        }else if(UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 3){
            res = LoopbackTestDetailActivity.class;
        }
        return res;
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Each known item opens one screen; IDs not listed fall through without navigation.
        switch (item.getItemId()) {
            case R.id.global_menu_about://关于
                go(AboutActivity.class);
                break;
            case R.id.global_menu_connection://连接信息
                go(ConnectionActivity.class);
                break;
            case R.id.global_menu_test_param://测试参数
                go(TestParametersActivity.class);
                break;
            case R.id.global_menu_rserver://远程服务器
                go(RServerActivity.class);
                break;
            case R.id.global_menu_test_detail://测试详情
                goTestDetails();
                break;
            case R.id.global_menu_saved_files://已保存文件
                go(SaveFileActivity.class);
                break;
        }
        // Returns the superclass result even for items handled above.
        return super.onContextItemSelected(item);
    }

    private void goTestDetails(){
        // The mode has to be between 0 and 3 here, because getName() is called on the result.
        Class targetClass = getTestDetailsActivity();
        // The "GoingTestDetail" broadcast carries the target class name and goes out before the
        // activity is started.
        Intent intent = new Intent("GoingTestDetail");
        intent.putExtra("class", targetClass.getName());
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        go(targetClass);
    }

    public void go(Class target) {
        Intent intent = new Intent();
        intent.setClass(this, target);
        // REORDER_TO_FRONT brings an existing instance of the target to the front instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public void go(Class target, boolean autoStart) {
        Intent intent = new Intent();
        intent.setClass(this, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Same as go(Class), and it also passes the "autoStart" flag for the target activity to
        // read.
        intent.putExtra("autoStart", autoStart);
        startActivity(intent);
    }

    public void loadingShow() {
        // progressHUD is null until initDatas runs.
        progressHUD.show();
        setStatusBarTransparent();
    }

    public void loadinghide() {
        progressHUD.dismiss();
        setStatusBarTransparent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        setStatusBarTransparent();
        isTopActivity = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isTopActivity = false;
        paused = true;
    }

    /**
     * Empty hook, called after HUD show and hide, in onResume and after the context menu closes;
     * subclasses can override it.
     */
    public void setStatusBarTransparent() {
    }

    /**
     * An inner class, so it reads and updates this activity's views and isTopActivity; subclasses
     * can create it through the protected constructor.
     */
    public class DataReceiver extends BroadcastReceiver {
        protected DataReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SocketDisconnected")) {
                // Goes to WelcomeActivity, bringing an existing instance to the front if there is
                // one.
                go(WelcomeActivity.class);
            } else if (intent.getAction().equals("LaserStateChanged")) {
                if (laser_on_icon == null) {
                } else {
                    // When the extra is missing, it defaults to false and the laser icon is
                    // hidden.
                    if (intent.getBooleanExtra("laserON", false)) {
                        laser_on_icon.setVisibility(View.VISIBLE);
                    } else {
                        laser_on_icon.setVisibility(View.INVISIBLE);
                    }
                }
            } else if (intent.getAction().equals("eRetCommonBatteryInfoProto")) {
                NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
                if (batter_icon == null) {
                    return;
                }
                // Only batter_icon is null-checked, so a layout that has batter_icon must also
                // have battery_textView.
                battery_textView.setText(msg.getBatteryInfo().getBatteryPercent() + "%");
                // AC power shows the AC icon whatever the percent. Otherwise: below 19 is empty,
                // 19 to 38 is 25, 39 to 58 is 50, 59 to 78 is 75, and 79 or more is 100; for
                // example, 45 shows battery_50.
                if (msg.getBatteryInfo().getAcOn() == 1) {
                    batter_icon.setImageResource(R.mipmap.battery_ac);
                } else if (msg.getBatteryInfo().getBatteryPercent() < 19) {
                    batter_icon.setImageResource(R.mipmap.battery_empty);
                } else if (msg.getBatteryInfo().getBatteryPercent() < 39) {
                    batter_icon.setImageResource(R.mipmap.battery_25);
                } else if (msg.getBatteryInfo().getBatteryPercent() < 59) {
                    batter_icon.setImageResource(R.mipmap.battery_50);
                } else if (msg.getBatteryInfo().getBatteryPercent() < 79) {
                    batter_icon.setImageResource(R.mipmap.battery_75);
                } else {
                    batter_icon.setImageResource(R.mipmap.battery_100);
                }
            } else if (intent.getAction().equals("ethRetRemoteLoopBackStartProto")) {
                NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
                if(msg == null){
                    return;
                }
                // Only a foreground activity that is not the loopback detail screen switches to
                // mode 3, stores the hex parameter as the loopback layer and opens the detail
                // screen; in all other cases nothing happens in this branch.
                if (!isTopActivity || (BaseActivity.this.getClass() == LoopbackTestDetailActivity.class)) {//loopback detail不显示 ，否则显示
                } else {
                    UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode = 3;
                    UserSettings.getInstance().allVeTestSettings.currentSetting.loopBackSetting.layer = msg.getHexParamter();
                    goTestDetails();
                }
                // Runs whether or not navigation happened, and in every activity whose receiver
                // got the broadcast. After sleeping 1 s on a background thread, it re-sends the
                // same msg as "RefreshRemoteLoopBackStart".
                new Thread(()->{
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Intent nonfiction = new Intent("RefreshRemoteLoopBackStart");
                    nonfiction.putExtra("msg", msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(nonfiction);
                }).start();
            }else if (intent.getAction().equals("ethRetJdsuloopUpProto")) {
                // Handled exactly like the remote loopback start above, including re-sending the
                // same "RefreshRemoteLoopBackStart" action.
                NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
                if(msg == null){
                    return;
                }
                if (!isTopActivity || (BaseActivity.this.getClass() == LoopbackTestDetailActivity.class)) {//loopback detail不显示 ，否则显示
                } else {
                    UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode = 3;
                    UserSettings.getInstance().allVeTestSettings.currentSetting.loopBackSetting.layer = msg.getHexParamter();
                    goTestDetails();
                }
                new Thread(()->{
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Intent nonfiction = new Intent("RefreshRemoteLoopBackStart");
                    nonfiction.putExtra("msg", msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(nonfiction);
                }).start();
            }else if (intent.getAction().equals("UpdateVTestMenuState")) {
                // When the extra is missing, it defaults to true, which enables the menu button.
                boolean menuState = intent.getBooleanExtra("menuState", true);
                menu_btn.setEnabled(menuState);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is not passed to super, so the default key-based back handling does not run
        // in these activities.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
