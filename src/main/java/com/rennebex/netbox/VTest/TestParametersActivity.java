/*
 * Edits and stores the speed-test parameters, then starts a test. A TestSettingsLayout and a
 * RecyclerView let the user edit the values, and any change shows the Apply button. Apply
 * validates the edit, checks it against the current port type, and saves it in UserSettings; if
 * the server-selection mode changed, it also broadcasts a change that this activity receives
 * itself to reconfigure the port. Server lists are requested through CommunicationManager, and the
 * replies come back as local broadcasts to DataReceiver. ooklaAutoSrvListLoadStatus and
 * fpgaDownloadTimer are shared between the UI thread, worker threads and the timer thread.
 */
package com.rennebex.netbox.VTest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ycbjie.ycthreadpoollib.PoolThread;
import cn.ycbjie.ycthreadpoollib.callback.AsyncCallback;

import com.google.common.collect.Lists;
import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseActivity;
import com.rennebex.netbox.CommunicationManager;
import com.rennebex.netbox.Model.EthVPerfThreshold;
import com.rennebex.netbox.Model.PortManager;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP;
import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.ThreadUtil;
import com.rennebex.netbox.utils.ToastUtil;
import com.rennebex.netbox.widget.FixedAlertDialog;
import com.rennebex.netbox.widget.LoopbackSettingsLayout;
import com.rennebex.netbox.widget.TestSettingsLayout;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class TestParametersActivity extends BaseActivity {
    /**
     * Timeout countdown for a port change. changePortType creates it on the UI thread. The timer
     * task, the port-check thread and onDestroy cancel it, and each clears it to null after
     * cancelling so later checks skip it.
     */
    private Timer fpgaDownloadTimer;
    private TimerTask timerTask;
    /**
     * Seconds left before a port change times out. changePortType resets it to 120 before the
     * timer starts, so this initial 35 is always overwritten before the count is read.
     */
    private double loadingTimeCnt = 35;
    /**
     * List-load state: 0 means none requested yet, 1 means a request is pending, and 2 means a
     * reply or failure has arrived. goTestDetail's worker thread waits while it is 1. The field is
     * volatile because that thread reads it while other threads write it.
     */
    private volatile int ooklaAutoSrvListLoadStatus = 0;
    /**
     * Assigned in initDatas; updateServerList dereferences it, so it must not run before that
     * assignment.
     */
    private PoolThread executor;
    private Button startBtn;
    private Button updateServerBtn;
    private Button applyBtn;
    private TextView batterTitle;
    private TestSettingsLayout globalTest;
    private RecyclerView testSettingRv;

    /**
     * Dispatches each local-broadcast action to its handler. Actions this class does not handle go
     * to the base receiver.
     */
    private DataReceiver dataReceiver = new DataReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case "ethRetHTTPUpdateListProto":
                    processethRetHTTPUpdateListProto(intent);
                    break;
                case "ethRetHTTPUpdateNetgaugeProto":
                    processethRetHTTPUpdateNetgaugeProto(intent);
                    break;
                case "PortSingleDualTypeChanged":
                    processEthPortSingleDualTypeChanged(intent);
                    break;
                case "ethRetHTTPChangeFpgaProto":
                    processethRetHTTPChangeFpgaProto(intent);
                    break;
                case "VperfThrptThreshold":
                    processVperfThrptThreshold(intent);
                    break;
                case "VperfRTTThreshold":
                    processVperfRTTThreshold(intent);
                    break;
                default:
                    // Any action not matched above, including ones BaseActivity registers, keeps
                    // the base behaviour.
                    super.onReceive(context, intent);
                    break;
            }
        }
    };

    /**
     * Supplies the dispatching receiver to BaseActivity. The actions it handles are the ones
     * initNotifications adds to itFilter.
     */
    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_test_paramets;
    }

    /**
     * Apply starts hidden so that only a later edit or threshold reply shows it. The update-server
     * button's visibility follows the mode stored in the current setting.
     */
    @Override
    public void initViews() {
        super.initViews();
        batterTitle = findViewById(R.id.batter_title);
        testSettingRv = findViewById(R.id.test_setting_rv);
        updateServerBtn = findViewById(R.id.update_server_list);
        applyBtn = findViewById(R.id.test_setting_apply);
        // Apply's visibility doubles as the "unsaved edits" flag that goTestDetail reads after
        // clicking it.
        showApplyBtn(View.INVISIBLE);
        globalTest = findViewById(R.id.global_test);
        startBtn = findViewById(R.id.test_setting_next);
        showUpdateServerBtn(UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode);
        testSettingRv.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Re-links the settings layout to the list on every resume, so the list is driven by the
     * layout again after the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        globalTest.linkUI(this, testSettingRv);
    }

    @Override
    protected void onDestroy() {
        // Reads the field once into a local, because worker threads can set it to null between a
        // check and the cancel call.
        Timer timer = fpgaDownloadTimer;
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Only modes 0 and 1 have server lists to download. For 2, 3 and any other value the button is
     * hidden.
     */
    private void showUpdateServerBtn(int currentSrvPos){
        if (currentSrvPos == 0) {
            updateServerBtn.setVisibility(View.VISIBLE);
        } else if (currentSrvPos == 1) {
            updateServerBtn.setVisibility(View.VISIBLE);
        } else {
            updateServerBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * If either server list is empty, a download starts for the stored mode. The reply handlers
     * then chain a request for the other list while it is still empty. For example, with both
     * lists empty and mode 0, the managed list is requested first, and its reply triggers
     * updateServerList(1). Mode 2 fetches nothing.
     */
    @Override
    public void initDatas() {
        super.initDatas();
        batterTitle.setText(R.string.test_parameters);

        // Set here, before updateServerList below uses it.
        executor = App.getSharedInstance().getExecutor();
        if (UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.size() == 0
                || UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.size() == 0) {
            updateServerList(UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode);
        }
    }

    /**
     * The Apply handler hides the list, tries to save, and broadcasts TestParametersChanged. The
     * broadcast goes out even when saveData returns early without storing.
     */
    @Override
    public void initListeners() {
        super.initListeners();

        globalTest.setOnValueChangeListener(this::onValueChange);
        globalTest.setOnServerSelectionModeChangeListener(this::showUpdateServerBtn);
        updateServerBtn.setOnClickListener(v-> {
            updateServerList(UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode);
        });

        applyBtn.setOnClickListener(v->{
            hideRecycleView();
            // On rejected input, saveData returns before hiding Apply, which leaves Apply visible.
            saveData();
            Intent intent = new Intent("TestParametersChanged");
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        });
        // Start first runs the same Apply path, then opens the test details only if that save went
        // through.
        startBtn.setOnClickListener(this::goTestDetail);
    }

    private void hideRecycleView(){
        globalTest.resetIndicator();
        testSettingRv.setVisibility(View.GONE);
    }

    /**
     * Any edited value in the layout marks the setting as unsaved by showing Apply.
     */
    private void onValueChange(View view) {
        setStatusBarTransparent();
        showApplyBtn(View.VISIBLE);
    }

    /**
     * Saves through Apply first. In modes 0 and 1 it refuses to start while a needed server list
     * is empty. It then waits for any pending list download before broadcasting GoingTestDetail
     * with the target class name and navigating there. Modes 2 and 3 navigate immediately.
     */
    private void goTestDetail(View view){
        applyBtn.callOnClick();
        // Edits that fail the checks leave Apply showing and the old setting stored: no test.
        if (applyBtn.getVisibility() == View.VISIBLE) {
            return;
        }
        VeTestSetting currentSetting =  UserSettings.getInstance().allVeTestSettings.currentSetting;
        hideRecycleView();
        // Both list checks apply in mode 0 and in mode 1. A managed test at mode index 0 needs
        // managed groups, and every Netgauge mode index except 2 needs Netgauge groups.
        if (currentSetting.serverSelectionMode == 0
                || currentSetting.serverSelectionMode == 1) {
            if (currentSetting.veexManagedTestModeIndex == 0 &&
                    UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.size() == 0) {
                FixedAlertDialog.showDialog(new AlertDialog.Builder(
                        TestParametersActivity.this, R.style.BDAlertDialog).setTitle(R.string.error)
                        .setMessage(R.string.please_update_server_list_first)
                        .setPositiveButton(R.string.ok, null).create(), TestParametersActivity.this);
                return;
            }

            // Netgauge index 2 is the manually entered server, so only the other indexes need the
            // downloaded list.
            if (currentSetting.netguageTestModeIndex != 2 &&
                    UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.size() == 0) {
                FixedAlertDialog.showDialog(new AlertDialog.Builder(
                        TestParametersActivity.this, R.style.BDAlertDialog).setTitle(R.string.error)
                        .setMessage(R.string.please_update_server_list_first)
                        .setPositiveButton(R.string.ok, null)
                        .create(), TestParametersActivity.this);
                return;
            }

            // The wait runs off the UI thread, polling once a second. It only ends when a reply
            // handler or onFailed moves the status away from 1; navigation is then posted back to
            // the UI thread.
            new Thread(() -> {
                while (ooklaAutoSrvListLoadStatus == 1) {
                    ThreadUtil.sleep(1000);
                }
                runOnUiThread(()->{
                    Class clz = getTestDetailsActivity();
                    Intent intentDetail = new Intent("GoingTestDetail");
                    intentDetail.putExtra("class", clz.getName());
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intentDetail);
                    go(getTestDetailsActivity(), true);
                });
            }).start();
         }else if (currentSetting.serverSelectionMode == 2) {
            // Modes 2 and 3 use no downloaded server list, so there is nothing to wait for.
            Class clz = getTestDetailsActivity();
            Intent intent = new Intent("GoingTestDetail");
            intent.putExtra("class", clz.getName());
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            go(getTestDetailsActivity(), true);
        }  else if (currentSetting.serverSelectionMode == 3){
            Class clz = getTestDetailsActivity();
            Intent intent = new Intent("GoingTestDetail");
            intent.putExtra("class", clz.getName());
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            go(getTestDetailsActivity(), true);
        }
    }

    /**
     * Mode 2 has no list and returns at once. Mode 0 requests the managed list, and every other
     * mode requests the Netgauge list. The actual list arrives later as a broadcast handled by the
     * reply handlers; the empty list returned to the callback is not used.
     */
    private void updateServerList(int currentSrvPos) {
        if (currentSrvPos == 2) {
            return;
        }
        // Marks a list load as pending. A reply handler or onFailed clears it.
        this.ooklaAutoSrvListLoadStatus = 1;

        progressHUD.setLabel(getString(R.string.updating_server_list));
        loadingShow();

        // The send runs on the shared executor so that the network call stays off the UI thread.
        executor.async(()->{
             if (currentSrvPos == 0) {
                 CommunicationManager.getInstance().send_ethHTTPUpdateListProto();
            } else {
                 CommunicationManager.getInstance().send_ethHTTPUpdateNetgaugeProto();
            }
             return Lists.newArrayList();
        }, new AsyncCallback<List<String>>() {
            @Override
            public void onStart(String msg) {
            }

            @Override
            public void onSuccess(List<String> data) {

            }

            // A failed send clears the pending state, so goTestDetail's wait loop can finish, and
            // hides the progress HUD.
            @Override
            public void onFailed(Throwable throwable) {
                loadinghide();
                ooklaAutoSrvListLoadStatus = 2;
            }
        });
    }

    /**
     * Validates the layout's setting, rejects mode and port combinations the hardware does not
     * support, hides Apply, and signals a mode change. It then builds the stored setting, either
     * from a downloaded server entry or from the manual fields, and persists it. Every early
     * return leaves Apply visible and the stored setting untouched.
     */
    public void saveData(){
        VeTestSetting newVeSetting = globalTest.getCurrentSetting();
        // checkData reads the layout again on its own rather than using newVeSetting.
        if (!checkData()) {
            ToastUtil.show(getString(R.string.please_fill_up_all_test_parameters));
            return;
        }
        
        int serverSelectionMode = newVeSetting.serverSelectionMode;
        // Mode 1 is refused on the four-port RJ45 type.
        if (serverSelectionMode == 1
                && UserSettings.getInstance().allVeTestSettings.currentPortType == NetboxMsgFormat.TestPortId.eRJ45_4) {
            ToastUtil.show(getString(R.string._4_ports_for_ookla_netgauge_mode_is_not_supported_now));
            return;
        }
        
        // Mode 2 accepts only the RJ45_1, SFP_1G and SFP_25 port types.
        if (newVeSetting.serverSelectionMode == 2
                && !(UserSettings.getInstance().allVeTestSettings.currentPortType == NetboxMsgFormat.TestPortId.eRJ45_1
                || UserSettings.getInstance().allVeTestSettings.currentPortType == NetboxMsgFormat.TestPortId.eSFP_1G
                || UserSettings.getInstance().allVeTestSettings.currentPortType == NetboxMsgFormat.TestPortId.eSFP_25)) {
            ToastUtil.show(getString(R.string.vperf_only_supports_eth_1g_sfp_1g_2g5_now));
            return;
        }

        // Mode 3 accepts only RJ45_1 and SFP_1G.
        if (newVeSetting.serverSelectionMode == 3
                && !(UserSettings.getInstance().allVeTestSettings.currentPortType == NetboxMsgFormat.TestPortId.eRJ45_1
                || UserSettings.getInstance().allVeTestSettings.currentPortType == NetboxMsgFormat.TestPortId.eSFP_1G)){
            ToastUtil.show(getString(R.string.loopback_only_supports_eth1g_sfp1g_now));
            return;
        }
        
        showApplyBtn(View.INVISIBLE);
        // The comparison must run before currentSetting is overwritten below; otherwise a mode
        // change would never be detected. processEthPortSingleDualTypeChanged receives this
        // broadcast and reconfigures the port.
        if (newVeSetting.serverSelectionMode != UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode) {
            Intent intent = new Intent("PortSingleDualTypeChanged");
            intent.putExtra("serverSelectionMode", serverSelectionMode);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        }

        //保存数据
        if (serverSelectionMode == 0) {
            //从managed server列表中加载.
            if (newVeSetting.veexManagedTestModeIndex == 0 && UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.size() > 0) {
                // The selection indexes and profile identity are kept from the layout so they can
                // be restored on the entry fetched below.
                int proSelIdx = newVeSetting.veexManagedProviderIndex;
                int srvSelIdx = newVeSetting.veexManagedVeTestServerIndex;
                UUID profileID = newVeSetting.profileID;
                String profileName = newVeSetting.profileName;
                // Both indexes must be in range for the downloaded groups. The returned object's
                // mode, indexes and profile fields are then overwritten with the layout's choices.
                newVeSetting = UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.get(proSelIdx).savedVeTestSettings.get(srvSelIdx).copy(false);
                newVeSetting.serverSelectionMode = 0;
                newVeSetting.veexManagedTestModeIndex = 0;
                newVeSetting.veexManagedProviderIndex = proSelIdx;
                newVeSetting.veexManagedVeTestServerIndex = srvSelIdx;
                newVeSetting.profileName = profileName;
                newVeSetting.profileID = profileID;
            } else if (newVeSetting.veexManagedTestModeIndex == 1) {
                 newVeSetting = globalTest.getCurrentSetting();
                 newVeSetting.sponsor = "";
            }
            // The ping flag is taken from the layout on every mode-0 path, including index 0 with
            // no groups loaded, where the layout's own setting is kept as is.
            newVeSetting.ping = globalTest.getVeExManaged().isPingChecked();
        } else if (newVeSetting.serverSelectionMode == 1) {
            //从refresh后从Netgauge中加载.
            if (newVeSetting.netguageTestModeIndex == 1 && UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.size() > 0) {
                int srvSelIdx = newVeSetting.netguageTestServerIDIndex;
                UUID profileID = newVeSetting.profileID;
                String profileName = newVeSetting.profileName;
                // netguageTestServerIDIndex is used directly as the index into
                // netgaugeSettingGroups.
                newVeSetting = UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.get(newVeSetting.netguageTestServerIDIndex).copy(false);
                newVeSetting.serverSelectionMode = 1;
                newVeSetting.netguageTestModeIndex = 1;
                newVeSetting.netguageTestServerIDIndex = srvSelIdx;
                newVeSetting.profileName = profileName;
                newVeSetting.profileID = profileID;
            } else if (newVeSetting.netguageTestModeIndex == 2) {
                newVeSetting = globalTest.getCurrentSetting();
                newVeSetting.sponsor = "";
            }
        }

        // Stores copy(true) of the built setting as the current one, then persists all user
        // settings.
        UserSettings.getInstance().allVeTestSettings.currentSetting = newVeSetting.copy(true);
        UserSettings.getInstance().save();
     }

    /**
     * Returns whether the layout's setting has everything its mode needs. Modes 0 and 1 with a
     * downloaded server always pass; manual server modes need a non-empty name, IP, path and
     * filename and a non-zero TCP port. Mode 2 needs a vPerf server IP. Mode 3 checks loopback
     * fields according to the layer, and any unknown mode fails.
     */
    public boolean checkData(){
        VeTestSetting newVeSetting = globalTest.getCurrentSetting();
        if (newVeSetting.serverSelectionMode == 0) {
            if (newVeSetting.veexManagedTestModeIndex == 0) {
                return true;
            } else if (newVeSetting.veexManagedTestModeIndex == 1) {
                String name = newVeSetting.name;
                String ip = newVeSetting.ip;
                int port = newVeSetting.tcpport;
                String host = newVeSetting.path;
                String filename = newVeSetting.filename;
                // All five fields are required. For example, a port of 0 fails even when every
                // string is filled.
                if (name.length() != 0 && ip.length() != 0 && port != 0 && host.length() != 0 && filename.length() != 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (newVeSetting.serverSelectionMode == 1) {
            if (newVeSetting.netguageTestModeIndex == 0) {
                return true;
            } else if (newVeSetting.netguageTestModeIndex == 1) {
                return true;
            } else if (newVeSetting.netguageTestModeIndex == 2) {
                String name = newVeSetting.name;
                String ip = newVeSetting.ip;
                int port = newVeSetting.tcpport;
                String host = newVeSetting.path;
                String filename = newVeSetting.filename;
                if (name.length() != 0 && ip.length() != 0 && port != 0 && host.length() != 0 && filename.length() != 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }else if (newVeSetting.serverSelectionMode == 2) {
            // True exactly when the layout reports a non-empty vPerf server IP.
            return globalTest.vperfServerIPIsEmpty() ? false:true;
        } else if (newVeSetting.serverSelectionMode == 3){
            LoopbackSettingsLayout loopbackSetting = globalTest.getLoopbackSetting();
            // Each loopback field is checked only when its layer applies and its switch is on.
            // Layer above 0 checks VLAN and MAC, above 1 adds IP, and above 2 adds UDP. For
            // example, at layer 1 an empty IP source that is switched on still passes.
            if(newVeSetting.loopBackSetting.layer > 0 && loopbackSetting.vlanIDIsON() && loopbackSetting.vlanIDIsEmpty()){
                return false;
            }
            if(newVeSetting.loopBackSetting.layer > 0 && loopbackSetting.vlanPriorityIsON() && loopbackSetting.vlanPriorityIsEmpty()){
                return false;
            }
            if(newVeSetting.loopBackSetting.layer > 0 && loopbackSetting.MACSourceIsON() && loopbackSetting.MACSourceIsEmpty()){
                return false;
            }
            if(newVeSetting.loopBackSetting.layer > 0 && loopbackSetting.MACDestinationIsON() && loopbackSetting.MACDestinationIsEmpty()){
                return false;
            }
            if(newVeSetting.loopBackSetting.layer > 1 && loopbackSetting.IPSourceIsON() && loopbackSetting.IPSourceIsEmpty()){
                return false;
            }
            if(newVeSetting.loopBackSetting.layer > 1 && loopbackSetting.IPDestinationIsON() && loopbackSetting.IPDestinationIsEmpty()){
                return false;
            }
            if(newVeSetting.loopBackSetting.layer > 2 && loopbackSetting.UDPSourceIsON() && loopbackSetting.UDPSourceIsEmpty()){
                return false;
            }
            if(newVeSetting.loopBackSetting.layer > 2 && loopbackSetting.UDPDestinationIsON() && loopbackSetting.UDPDestinationIsEmpty()){
                return false;
            }
            return true;
        }
        // Reached only for a mode other than 0 to 3.
        return false;
    }

    /**
     * These actions must match the cases in dataReceiver. Any action not added here never reaches
     * those handlers.
     */
    @Override
    protected void initNotifications() {
        itFilter.addAction("ethRetHTTPUpdateNetgaugeProto");
        itFilter.addAction("ethRetHTTPUpdateListProto");
        itFilter.addAction("PortSingleDualTypeChanged");
        itFilter.addAction("ethRetHTTPChangeFpgaProto");
        itFilter.addAction("VperfThrptThreshold");
        itFilter.addAction("VperfRTTThreshold");

    }

    /**
     * On a new thread, sends the port-change command chosen by the flags: vPerf on RJ45_1,
     * loopback on RJ45_1, or loopback on SFP_1G each have their own command. Every other
     * combination, including vPerf on SFP_1G, uses the generic command with the ethSingle flag. A
     * successful send shows the HUD and starts the timeout countdown; a failed send shows nothing.
     */
    private void changePortType(NetboxMsgFormat.TestPortId newPortID, boolean ethSingle, boolean vPerf, boolean loopback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sendSuccess;
                if (vPerf && newPortID == NetboxMsgFormat.TestPortId.eRJ45_1) {
                    sendSuccess = CommunicationManager.getInstance().send_ethHttpChangeFPGAVPerf64_proto(newPortID);
                } else if (loopback && newPortID == NetboxMsgFormat.TestPortId.eRJ45_1) {
                    sendSuccess = CommunicationManager.getInstance().send_ethHttpChangeFPGALoopback_proto(newPortID);
                } else if (loopback && newPortID == NetboxMsgFormat.TestPortId.eSFP_1G) {
                    sendSuccess = CommunicationManager.getInstance().send_ethHttpChangeFPGALoopbackSFP1G_proto(newPortID);
                } else {
                    sendSuccess = CommunicationManager.getInstance().send_ethHttpChangeFPGA_proto(newPortID, ethSingle);
                }
                // The countdown only starts once the command went out, and
                // processethRetHTTPChangeFpgaProto stops it when the reply or port check finishes.
                if (sendSuccess) {
                    //通知进度动画.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressHUD.setLabel(getString(R.string.loading));
                            loadingShow();
                            // Cancels any earlier countdown so that only one timer decrements
                            // loadingTimeCnt at a time.
                            if (fpgaDownloadTimer != null) {
                                fpgaDownloadTimer.cancel();
                                fpgaDownloadTimer = null;
                            }
                            // Gives about 121 seconds. The first tick at 0 s takes 120 to 119, and
                            // at 121 s the count reads -1 and the timeout fires.
                            loadingTimeCnt = 120;
                            fpgaDownloadTimer = new Timer();
                            timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the timer thread. On timeout it posts the dialog to
                                    // the UI thread, then cancels its own timer so the dialog
                                    // appears only once.
                                    if (loadingTimeCnt < 0.0) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                loadinghide();
                                                FixedAlertDialog.showDialog(new AlertDialog.Builder(
                                                        TestParametersActivity.this, R.style.BDAlertDialog)
                                                        .setTitle(R.string.error).setMessage(R.string.changing_port_timeout)
                                                        .setNegativeButton(R.string.ok, null).create(), TestParametersActivity.this);
                                            }
                                        });
                                        fpgaDownloadTimer.cancel();
                                        fpgaDownloadTimer = null;
                                    } else {
                                        loadingTimeCnt--;
                                    }
                                }
                            };
                            // The first tick runs immediately, then once every 1000 ms.
                            fpgaDownloadTimer.schedule(timerTask, 0, 1000);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Handles the port-change reply. A hex parameter of 0 means failure: the countdown stops and
     * an error dialog is shown. Otherwise it waits 10 seconds, then polls the IP status every 200
     * ms until it passes or fails. The countdown keeps running during this wait, so the timeout
     * dialog can still fire.
     */
    private void processethRetHTTPChangeFpgaProto(Intent intent) {
        // While the activity is paused the reply is dropped, and any running countdown is left as
        // it is.
        if(paused) return;

        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg.getHexParamter() == 0) {
            // post failed.
            if (fpgaDownloadTimer != null) {
                fpgaDownloadTimer.cancel();
                fpgaDownloadTimer = null;
            }
            loadinghide();
            FixedAlertDialog.showDialog(new AlertDialog.Builder(TestParametersActivity.this, R.style.BDAlertDialog)
                    .setTitle(R.string.error).setMessage(R.string.changing_port_failed)
                    .setPositiveButton(R.string.ok, null)
                    .create(), TestParametersActivity.this);
        } else {
            // start a thread to check port status.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Gives the port time to come up after the change before its status is polled.
                    ThreadUtil.sleep(10000);
                    // The port type is read again now, 10 seconds later, from the stored setting.
                    NetboxMsgFormat.TestPortId currentCheckPortID = UserSettings.getInstance().allVeTestSettings.currentPortType;
                    if (currentCheckPortID == NetboxMsgFormat.TestPortId.eRJ45_1 ||
                            currentCheckPortID == NetboxMsgFormat.TestPortId.eRJ45_2 ||
                            currentCheckPortID == NetboxMsgFormat.TestPortId.eRJ45_3 ||
                            currentCheckPortID == NetboxMsgFormat.TestPortId.eRJ45_4) {
                        // For RJ45 types, each port numbered from 0 up to the current port's
                        // number must pass in turn. For example, if the current port's number is
                        // 2, ports 0, 1 and 2 are each polled.
                        for (int i = 0; i <= currentCheckPortID.getNumber(); i ++) {
                            // Loops until this port reports pass. A fail status stops the
                            // countdown, shows the IP error on the UI thread, and ends the whole
                            // check.
                            while (PortManager.getInstance().getPortIPStatus(NetboxMsgFormat.TestPortId.forNumber(i)) != NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                                if (PortManager.getInstance().getPortIPStatus(NetboxMsgFormat.TestPortId.forNumber(i)) == NetboxMsgIP.proto_meas_step_type.proto_em_step_fail) {
                                    if (fpgaDownloadTimer != null) {
                                        fpgaDownloadTimer.cancel();
                                        fpgaDownloadTimer = null;
                                    }
                                    runOnUiThread(()->{
                                        loadinghide();
                                        FixedAlertDialog.showDialog(new AlertDialog.Builder(TestParametersActivity.this, R.style.BDAlertDialog)
                                                .setTitle(R.string.error).setMessage(R.string.ip_connect_failed)
                                                .setPositiveButton(R.string.ok, null)
                                                .create(), TestParametersActivity.this);
                                    });
                                    return;
                                }
                                ThreadUtil.sleep(200);
                            }
                        }
                    } else {
                        // Non-RJ45 types poll only the current port, with the same pass and fail
                        // handling.
                        while (PortManager.getInstance().getPortIPStatus(currentCheckPortID) != NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                            if (PortManager.getInstance().getPortIPStatus(currentCheckPortID) == NetboxMsgIP.proto_meas_step_type.proto_em_step_fail) {
                                if (fpgaDownloadTimer != null) {
                                    fpgaDownloadTimer.cancel();
                                    fpgaDownloadTimer = null;
                                }
                                runOnUiThread(()->{
                                    loadinghide();
                                    FixedAlertDialog.showDialog(new AlertDialog.Builder(TestParametersActivity.this, R.style.BDAlertDialog)
                                            .setTitle(R.string.error).setMessage(R.string.ip_connect_failed)
                                            .setPositiveButton(R.string.ok, null)
                                            .create(), TestParametersActivity.this);
                                });
                                return;
                            }
                            ThreadUtil.sleep(200);
                        }
                    }
                    // Every checked port passed, so the timeout is stopped and the HUD is hidden
                    // on the UI thread.
                    if (fpgaDownloadTimer != null) {
                        fpgaDownloadTimer.cancel();
                        fpgaDownloadTimer = null;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadinghide();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Receives the broadcast from saveData when the server-selection mode changed and reconfigures
     * the current port for it. Modes 0 and 1 reconfigure any port except SFP_25, passing false and
     * true for ethSingle. Modes 2 and 3 act only on RJ45_1 and SFP_1G; any other port type is left
     * unchanged.
     */
    private void processEthPortSingleDualTypeChanged(Intent intent) {
        // A missing extra defaults to mode 0.
        int serverSelectionMode = intent.getIntExtra("serverSelectionMode", 0);
        NetboxMsgFormat.TestPortId currentTestport = UserSettings.getInstance().allVeTestSettings.currentPortType;
        //更新当前端口.
        if (serverSelectionMode == 0) {
            //ethernet single.
            if (currentTestport == NetboxMsgFormat.TestPortId.eSFP_25) {
                //sfp+ 不需要改
            } else {
                changePortType(currentTestport, false, false, false);
            }
        } else if (serverSelectionMode == 1) {
            //ethernet dual.
            if (currentTestport == NetboxMsgFormat.TestPortId.eSFP_25) {
                //sfp+ 不需要改
            } else {
                changePortType(currentTestport, true, false, false);
            }
        } else if (serverSelectionMode == 2) {
            if (currentTestport == NetboxMsgFormat.TestPortId.eRJ45_1) {
                changePortType(currentTestport, true, true, false);
            } else if (currentTestport == NetboxMsgFormat.TestPortId.eSFP_1G){
                // With the vPerf flag on SFP_1G, changePortType falls through to the generic
                // command, because its vPerf branch only matches RJ45_1.
                changePortType(NetboxMsgFormat.TestPortId.eSFP_1G, true, true, false);
            }
        } else if (serverSelectionMode == 3){
            if (currentTestport == NetboxMsgFormat.TestPortId.eRJ45_1) {
                changePortType(currentTestport, true, false, true);
            } else if (currentTestport == NetboxMsgFormat.TestPortId.eSFP_1G){
                changePortType(currentTestport, true, false, true);
            }
        }
    }

    /**
     * Handles the Netgauge list reply. It parses the reply string into the stored settings and
     * clears the pending state whether or not parsing succeeded. On success it refreshes the
     * layout and, if the managed list is still empty, requests that list, which sets the pending
     * state back to 1.
     */
    private void processethRetHTTPUpdateNetgaugeProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        boolean loaded = UserSettings.getInstance().allVeTestSettings.loadNetgaugeSettings(msg.getStrParameter());
        loadinghide();
        // Set before the possible follow-up request, so goTestDetail keeps waiting only if that
        // second request is made.
        this.ooklaAutoSrvListLoadStatus = 2;
        if(!loaded) {
            ToastUtil.show(getString(R.string.updating_ookla_server_list_failed_please_try_again));
            return;
        }
        globalTest.updateDatas();
        if (UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.size() == 0) {
            updateServerList(0);
        }
    }

    /**
     * Handles the managed-server list reply in the same way as the Netgauge handler, chaining a
     * Netgauge request when that list is still empty.
     */
    private void processethRetHTTPUpdateListProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        boolean loaded = UserSettings.getInstance().allVeTestSettings.loadVeEXManagedSettings(msg.getStrParameter());
        loadinghide();
        this.ooklaAutoSrvListLoadStatus = 2;
        if(!loaded) {
            ToastUtil.show(getString(R.string.updating_veex_managed_server_list_failed_please_try_again));
            return;
        }
        globalTest.updateDatas();
        if (UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.size() == 0) {
            updateServerList(1);
        }
    }

    /**
     * Applies vPerf throughput thresholds from a broadcast to the layout without saving them.
     * Showing Apply marks them as unsaved until the user applies.
     */
    private void processVperfThrptThreshold(Intent intent) {

        EthVPerfThreshold thresholds = (EthVPerfThreshold) intent.getSerializableExtra("vperf_thrpt_threshold");
        // A broadcast without the threshold extra is ignored.
        if(null == thresholds) return;

        globalTest.updateThrptThreshold(thresholds);
        showApplyBtn(View.VISIBLE);
    }

    /**
     * Apply's visibility is the only record of unsaved edits, which goTestDetail checks after
     * clicking Apply.
     */
    private void showApplyBtn(int visibility){
        applyBtn.setVisibility(visibility);
    }

    private void processVperfRTTThreshold(Intent intent) {
        EthVPerfThreshold thresholds = (EthVPerfThreshold) intent.getSerializableExtra("vperf_rtt_threshold");
        if(null == thresholds) return;

        globalTest.updateRttThreshold(thresholds);
        showApplyBtn(View.VISIBLE);
    }

    /**
     * Single-method callback taking the new server-selection position; showUpdateServerBtn(int)
     * has the same shape and is registered on the layout in initListeners.
     */
    public interface OnServerSelectionModeChangeListener{
        void onChange(int position);
    }
}
