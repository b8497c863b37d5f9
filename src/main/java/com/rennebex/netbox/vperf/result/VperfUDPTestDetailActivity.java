/*
 * Runs the UDP V-Perf test detail screen: one container holds four fragments (a global monitor and
 * a per-stream view for each transfer direction), and exactly one is shown at a time. The start
 * button toggles a test. Start and stop requests go to the device through CommunicationManager on
 * the app executor, never on the UI thread. Local broadcasts handled by dataReceiver drive
 * everything else: result messages end the test or, in both-direction mode, chain a second
 * server-to-client leg. Saving goes through the dialog, then a SaveResult broadcast, then a device
 * request, then folder, block and finish messages that are reassembled into files under
 * ResultFileInfoManager.saveFilePath. The fields runningTesting, isClientToServer,
 * isSerialDirection and the download buffer and counter are shared across these paths.
 */
package com.rennebex.netbox.vperf.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.ycbjie.ycthreadpoollib.callback.AsyncCallback;

import com.google.common.io.Files;
import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseActivity;
import com.rennebex.netbox.CommunicationManager;
import com.rennebex.netbox.Model.CurrentLocation;
import com.rennebex.netbox.Model.PortManager;
import com.rennebex.netbox.Model.SaveResultSettings;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VperfTestSetting;
import com.rennebex.netbox.Model.st_ResultDirectory;
import com.rennebex.netbox.Model.st_ResultFile;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.PlatformManager;
import com.rennebex.netbox.R;
import com.rennebex.netbox.ResultFileInfoManager;
import com.rennebex.netbox.VTest.dialog.SaveResultDialog;
import com.rennebex.netbox.bean.ResultFileInfo;
import com.rennebex.netbox.utils.AlertDialogUtils;
import com.rennebex.netbox.utils.DateUtils;
import com.rennebex.netbox.utils.ThreadUtil;
import com.rennebex.netbox.widget.FixedAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class VperfUDPTestDetailActivity extends BaseActivity {
    /**
     * Fragment tags added in initDatas and looked up by showFragment. Each must be distinct, or
     * findFragmentByTag would return the wrong fragment.
     */
    public static final String Client_To_Server_PERSTREAM_TAG = " com.rennebex.netbox.vperf.result.VperfUdpTestDetailActivity.ClientToServerPerstreamTag";
    public static final String Client_To_Server_GLOBAL_TAG = " com.rennebex.netbox.vperf.result.VperfUdpTestDetailActivity.ClientToServerGlobalTag";
    public static final String Server_To_Client_PERSTREAM_TAG = " com.rennebex.netbox.vperf.result.VperfUdpTestDetailActivity.ServerToClientPerstreamTag";
    public static final String Server_To_Client_GLOBAL_TAG = " com.rennebex.netbox.vperf.result.VperfUdpTestDetailActivity.ServerToClientGlobalTag";

    @Override
    protected int getContentViewId() {
        // The layout must contain every id looked up in initViews, including the container that
        // the four fragments are added to.
        return R.layout.activity_vperf_tcp_test_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the autoStart extra, a background thread waits 1000 ms and then calls
        // testStatusChanged on the UI thread as if start were clicked. runningTesting is still
        // false here, so the call takes the start branch.
        if (getIntent().getBooleanExtra("autoStart", false)) {
            // start the test automatically after a short delay
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ThreadUtil.sleep(1000);
                    runOnUiThread(() -> testStatusChanged(startBtn));
                }
            }).start();
        }
    }

    TextView client_to_server_btn, server_to_client_btn;
    LinearLayout saveResultBtn;
    TextView globalBtn, perstreamBtn;
    FrameLayout container;
    LinearLayout transfer_direction_group;
    Button startBtn;
    private TextView batterTitle;

    /**
     * True from a start press until a stop press or a terminal result. It blocks back navigation
     * and chooses the branch in testStatusChanged.
     */
    private boolean runningTesting;
    private ImageView goBackBtn;

    @Override
    public void initViews() {
        super.initViews();
        batterTitle = findViewById(R.id.batter_title);
        startBtn = findViewById(R.id.start_btn);
        saveResultBtn = findViewById(R.id.save_result_btn);
        server_to_client_btn = findViewById(R.id.server_to_client_btn);
        client_to_server_btn = findViewById(R.id.client_to_server_btn);
        transfer_direction_group = findViewById(R.id.transfer_direction_group);
        globalBtn = findViewById(R.id.global_btn);
        perstreamBtn = findViewById(R.id.perstream_btn);
        container = findViewById(R.id.container);
        goBackBtn = findViewById(R.id.go_back_btn);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        startBtn.setOnClickListener(this::testStatusChanged);
        saveResultBtn.setOnClickListener(this::onSaveResult);
        server_to_client_btn.setOnClickListener(this::showServerToClientView);
        client_to_server_btn.setOnClickListener(this::showClientTOServerView);
        globalBtn.setOnClickListener(this::showGlobalView);
        perstreamBtn.setOnClickListener(this::showPerstreamView);
        goBackBtn.setOnClickListener(this::goBack);
    }

    /**
     * isClientToServer must be set before showGlobalView, because that method reads it to pick the
     * fragment. Switching direction always resets to the global tab.
     */
    private void showClientTOServerView(View v) {
        isClientToServer = true;
        showGlobalView(null);
        server_to_client_btn.setTextColor(getResources().getColor(R.color.black, getTheme()));
        client_to_server_btn.setTextColor(getResources().getColor(R.color.blue, getTheme()));
    }

    /**
     * Mirror of showClientTOServerView. It selects the server-to-client pair and highlights its
     * button.
     */
    private void showServerToClientView(View v) {
        isClientToServer = false;
        showGlobalView(null);
        client_to_server_btn.setTextColor(getResources().getColor(R.color.black, getTheme()));
        server_to_client_btn.setTextColor(getResources().getColor(R.color.blue, getTheme()));
    }

    private void goBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused while a test runs. Only a warning is shown, and the activity stays
        // open.
        if (runningTesting) {//test running
            AlertDialogUtils.showWarning(this, getString(R.string.warn), getString(R.string.Test_is_running_please_stop_first));
            return;
        }
        super.onBackPressed();
    }

    /**
     * Selects which tag pair showGlobalView and showPerstreamView display.
     */
    private boolean isClientToServer = true;
    private boolean showGlobal = true;
    @Override
    public void initDatas() {
        super.initDatas();
        FragmentManager supportFragmentManager = getSupportFragmentManager();

        // In both-direction mode the fragments get instance arguments 2 and 3; otherwise they get
        // 0 and 1. commitNow makes them findable by tag at once, so the showFragment call reached
        // from showCurrentRsvModeTab below finds them instead of returning early.
        if (isSerialDirection) {
            supportFragmentManager.beginTransaction().add(R.id.container, VperfTestUDPPerStreamStatusFragment.getInstance(3), Server_To_Client_PERSTREAM_TAG)
                    .add(R.id.container, VperfTestUDPMonitorFragment.getInstance(3), Server_To_Client_GLOBAL_TAG)
                    .add(R.id.container, VperfTestUDPPerStreamStatusFragment.getInstance(2), Client_To_Server_PERSTREAM_TAG)
                    .add(R.id.container, VperfTestUDPMonitorFragment.getInstance(2), Client_To_Server_GLOBAL_TAG)
                    .commitNow();
        } else {
            supportFragmentManager.beginTransaction().add(R.id.container, VperfTestUDPPerStreamStatusFragment.getInstance(1), Server_To_Client_PERSTREAM_TAG)
                    .add(R.id.container, VperfTestUDPMonitorFragment.getInstance(1), Server_To_Client_GLOBAL_TAG)
                    .add(R.id.container, VperfTestUDPPerStreamStatusFragment.getInstance(0), Client_To_Server_PERSTREAM_TAG)
                    .add(R.id.container, VperfTestUDPMonitorFragment.getInstance(0), Client_To_Server_GLOBAL_TAG)
                    .commitNow();
        }
        batterTitle.setText(R.string.test_detail);
        showCurrentRsvModeTab();
    }

    /**
     * Both-direction mode shows the direction tabs and opens on client-to-server. Otherwise the
     * tabs are hidden and rsvMode picks the view: 1 gives server-to-client, while 0 or any other
     * value gives client-to-server.
     */
    private void showCurrentRsvModeTab() {
        if (isSerialDirection) {
            transfer_direction_group.setVisibility(View.VISIBLE);
            showClientTOServerView(null);
        } else {
            transfer_direction_group.setVisibility(View.GONE);
            if (UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting.rsvMode == 0) {
                showClientTOServerView(null);
            } else if (UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting.rsvMode == 1) {
                showServerToClientView(null);
            } else {
                showClientTOServerView(null);
            }
        }
    }

    /**
     * Shows the global fragment of the current direction and marks the global tab blue, per-stream
     * black.
     */
    private void showGlobalView(View v) {
        if (isClientToServer) {
            showFragment(Client_To_Server_GLOBAL_TAG);
        } else {
            showFragment(Server_To_Client_GLOBAL_TAG);
        }
        globalBtn.setTextColor(getResources().getColor(R.color.blue, getTheme()));
        perstreamBtn.setTextColor(getResources().getColor(R.color.black, getTheme()));
    }

    /**
     * Shows the per-stream fragment of the current direction and swaps the tab colours.
     */
    private void showPerstreamView(View v) {
        if (isClientToServer) {
            showFragment(Client_To_Server_PERSTREAM_TAG);
        } else {
            showFragment(Server_To_Client_PERSTREAM_TAG);
        }
        globalBtn.setTextColor(getResources().getColor(R.color.black, getTheme()));
        perstreamBtn.setTextColor(getResources().getColor(R.color.blue, getTheme()));
    }

    /**
     * An unknown tag does nothing. Otherwise every fragment the manager holds is hidden and the
     * target is shown in the same transaction. For example, Client_To_Server_GLOBAL_TAG leaves the
     * other three hidden.
     */
    private void showFragment(String name) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment targetFragment = supportFragmentManager.findFragmentByTag(name);
        if (targetFragment == null) {
            return;
        }
        List<Fragment> fragments = supportFragmentManager.getFragments();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        for (Fragment fragment : fragments) {
            fragmentTransaction.hide(fragment);
        }
        fragmentTransaction.show(targetFragment);
        fragmentTransaction.commitNow();
    }

    /**
     * The dialog gets the current time formatted as yyyyMMdd_HHmmss. Its callback copies the
     * entered fields and adds the tech id and name from user settings. GPS values are added only
     * when a current location exists. It then broadcasts SaveResult, which this activity's own
     * receiver handles in processSaveResult.
     */
    private void onSaveResult(View v) {
        SaveResultSettings saveSettings = new SaveResultSettings();
        String formate = "yyyyMMdd_HHmmss";
        String date = DateUtils.getDateFormat(formate);
        SaveResultDialog dialog = new SaveResultDialog(this, date, result -> {
            saveSettings.setFileName(result.getFileName());
            saveSettings.setJobId(result.getCuurrentJobId());
            saveSettings.setAccountId(result.getCuurrentAccount());
            saveSettings.setLocation(result.getCuurrentLocation());
            saveSettings.setComment(result.getCuurrentComments());
            UserSettings userSettings = UserSettings.getInstance();
            saveSettings.setTechId(userSettings.rserverSettings.techID);
            saveSettings.setTechName(userSettings.rserverSettings.techName);
            CurrentLocation currentLocation = userSettings.currentLocation;
            if (currentLocation != null) {
                saveSettings.setGpsLat(currentLocation.obtainLatitude());
                saveSettings.setGpsLng(currentLocation.obtainLongitude());
                saveSettings.setGpsAlt(currentLocation.obtainAltitude());
            }
            //notify to save result fie.
            Intent intent = new Intent(SaveResult);
            intent.putExtra("save_settings", saveSettings);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        });
        FixedAlertDialog.showDialog(dialog, this);
    }

    /**
     * The progress HUD is dismissed after a fixed 3 s, whatever branch runs, including the early
     * return on a port error.
     */
    private void testStatusChanged(View v) {
        progressHUD.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ThreadUtil.sleep(1000 * 3);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHUD.dismiss();
                    }
                });

            }
        }).start();
        if (!runningTesting) {
            NetboxMsgFormat.TestPortId currentPort = UserSettings.getInstance().allVeTestSettings.currentPortType;
            // A test starts only when the port's IP setup step has passed; otherwise an error
            // dialog is shown and nothing is sent.
            if (PortManager.getInstance().getPortIPStatus(currentPort) != NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                FixedAlertDialog.showDialog(new AlertDialog.Builder(this, R.style.BDAlertDialog).setTitle(R.string.error)
                        .setMessage(R.string.please_setup_port_ip_first).setNegativeButton("OK", null).create(), this);
                return;
            }
            // The button state is set before the request is queued, so a quick second press takes
            // the stop branch.
            changeStartBtnStatus(true);
            VperfTestSetting setting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
            // In both-direction mode the first leg always uses rsvMode 0 (client-to-server).
            // processEthRetVperfResultProto later switches it to 1 for the second leg.
            if (isSerialDirection) {
                setting.rsvMode = 0;
            }
            showCurrentRsvModeTab();
            App.getSharedInstance().getExecutor().execute(() -> CommunicationManager.getInstance().send_ethVperfTestStartProto(setting, currentPort, isSerialDirection));
        } else {
            stopTest();
            changeStartBtnStatus(false);
        }
    }

    private void notifyTestStarted(boolean started) {
        Intent intent = new Intent("VperfTestStarted");
        intent.putExtra("vperf_test_started", started);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    /**
     * The stop message is sent from a task that another executor task queues, so it runs off the
     * UI thread. The port is read before queuing.
     */
    private void stopTest() {
        NetboxMsgFormat.TestPortId currentPort = UserSettings.getInstance().allVeTestSettings.currentPortType;
        App.getSharedInstance().getExecutor().execute(() -> {
            App.getSharedInstance().getExecutor().execute(() -> {
                CommunicationManager.getInstance().send_ethVperfStopProto(currentPort);
            });
        });
    }

    /**
     * Records the state and broadcasts VperfTestStarted. It also broadcasts UpdateVTestMenuState
     * with the inverse, so the menu is enabled only while no test runs.
     */
    private void changeStartBtnStatus(boolean running) {
        runningTesting = running;
        notifyTestStarted(runningTesting);
        Intent intent = new Intent("UpdateVTestMenuState");
        intent.putExtra("menuState", !runningTesting);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        if (running) {
            startBtn.setText(R.string.stop);
            startBtn.setBackgroundResource(R.mipmap.action_red);
        } else {
            startBtn.setText(R.string.btn_start);
            startBtn.setBackgroundResource(R.mipmap.action_green);
        }
    }

    //<editor-fold desc="Message Handler">
    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    /**
     * Used both as the action sent by the save dialog callback and as a filter action, so the
     * activity receives its own save request.
     */
    private final String SaveResult = "SaveResult";

    @Override
    protected void initNotifications() {
        // VperfTestStarted is registered but not matched in dataReceiver, so it reaches the base
        // receiver. ethRetVperfStopProto is matched and ignored.
        itFilter.addAction(SaveResult);
        itFilter.addAction("ethRetVperfResultProto");
        itFilter.addAction("VperfTestStarted");
        itFilter.addAction("ethRetVperfStopProto");
        itFilter.addAction("eFolderInfo");
        itFilter.addAction("eFileBlock");
        itFilter.addAction("eFileFinish");
        itFilter.addAction("GoingTestDetail");
        itFilter.addAction("TestParametersChanged");
    }

    /**
     * Read once when the activity is built from the current setting's isBoth(). The
     * TestParametersChanged case finishes the activity, so a changed setting is not shown with a
     * stale mode.
     */
    private boolean isSerialDirection = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting.isBoth();

    private final DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "TestParametersChanged":
                    finish();
                    break;
                case "GoingTestDetail":
                    String targetClazz = intent.getStringExtra("class");
                    // Another detail screen is being opened, so this one closes unless it is
                    // itself the target class.
                    if (!VperfUDPTestDetailActivity.class.getName().equals(targetClazz)) {
                        VperfUDPTestDetailActivity.this.finish();
                    }
                    break;
                case "eFileFinish":
                    processEFileFinish(intent);
                    break;
                case "eFileBlock":
                    processEFileBlock(intent);
                    break;
                case "eFolderInfo":
                    processEFolderInfo(intent);
                    break;
                case "ethRetVperfStopProto":
                    // A stop reply changes nothing here. The button is reset by
                    // changeStartBtnStatus when stopping or by a terminal result.
                    break;
                case "SaveResult":
                    processSaveResult(intent);
                    break;
                case "ethRetVperfResultProto":
                    processEthRetVperfResultProto(intent);
                    break;
                default:
                    super.onReceive(context, intent);
                    break;
            }
        }
    };

    /**
     * Number of files completed in the current directory, compared with nFileCount to detect the
     * end of a save.
     */
    private int currentResultFileCount = 0;
    private st_ResultDirectory currentResultDirectory = new st_ResultDirectory();
    /**
     * Payload of the file being received. It is null between files and is allocated on the first
     * block or finish message of each file.
     */
    private ByteBuffer currentDownloadBytes;

    /**
     * Starts a new directory download: it stores the expected file count and name and resets the
     * counter. It must arrive before that directory's file messages.
     */
    private void processEFolderInfo(Intent intent) {
        byte[] msg = intent.getByteArrayExtra("msg");
        currentResultDirectory = st_ResultDirectory.load(msg);
        currentResultFileCount = 0;
    }

    /**
     * Each block starts with an st_ResultFile header of st_ResultFile.size bytes, and only the
     * bytes after it are appended. For example, a 5000-byte message appends 5000 -
     * st_ResultFile.size bytes. The first message of a file creates its folder only if the folder
     * resolves inside the save folder. It then allocates 10 MiB; more payload than that per file
     * makes put throw BufferOverflowException.
     */
    private void processEFileBlock(Intent intent) {
        byte[] msg = intent.getByteArrayExtra("msg");
        if (msg == null) {
            return;
        }
        st_ResultFile resultFile = st_ResultFile.load(msg);
        if (currentDownloadBytes == null) {
            String folderName = ResultFileInfoManager.saveFilePath + resultFile.szFolderName;
            File folder = new File(folderName);
            if (isInsideSaveFolder(folder)) {
                folder.mkdirs();
            }
            currentDownloadBytes = ByteBuffer.allocate(10 * 1024 * 1024);
        }
        if (msg.length > st_ResultFile.size) {
            currentDownloadBytes.put(msg, st_ResultFile.size, msg.length - st_ResultFile.size);
        }
    }

    /**
     * The finish message carries the file's last payload. If it has none, nothing is written for
     * that file, but the counter still advances.
     */
    private void processEFileFinish(Intent intent) {
        byte[] msg = intent.getByteArrayExtra("msg");
        if (msg == null) {
            return;
        }
        st_ResultFile resultFile = st_ResultFile.load(msg);
        if (currentDownloadBytes == null) {
            String folderName = ResultFileInfoManager.saveFilePath + resultFile.szFolderName;
            File folder = new File(folderName);
            if (isInsideSaveFolder(folder)) {
                folder.mkdirs();
            }
            currentDownloadBytes = ByteBuffer.allocate(10 * 1024 * 1024);
        }
        if (msg.length > st_ResultFile.size) {
            currentDownloadBytes.put(msg, st_ResultFile.size, msg.length - st_ResultFile.size);
            String fileName = ResultFileInfoManager.saveFilePath + resultFile.szFolderName + File.separator + resultFile.szFileName;
            try {
                // flip sets the limit to the bytes written and the position to 0. For example,
                // three 4000-byte payloads give a 12000-byte array. Calling flip through Buffer
                // binds to the method that Buffer declares on every Java runtime.
                currentDownloadBytes = (ByteBuffer) ((Buffer) currentDownloadBytes).flip();
                byte[] datas = new byte[currentDownloadBytes.limit() - currentDownloadBytes.position()];
                currentDownloadBytes.get(datas);
                File outFile = new File(fileName);
                // The file is written only when its canonical path lies inside the save folder;
                // otherwise it is skipped silently.
                if (isInsideSaveFolder(outFile)) {
                    Files.write(datas, outFile);
                }
            } catch (IOException e) {
                // On a write error the buffer is dropped, loading is hidden and an error is shown.
                // The early return skips the counter, so this directory never completes.
                currentDownloadBytes = null;
                loadinghide();
                FixedAlertDialog.showDialog(new AlertDialog.Builder(this, R.style.BDAlertDialog).setTitle(R.string.error)
                        .setMessage(R.string.save_result_failed_please_try_again).setNegativeButton("OK", null).create(), this);
                return;

            }
        }
        currentDownloadBytes = null;
        currentResultFileCount += 1;
        // Runs once the last expected file has been handled. The HTML and XML paths stored in the
        // record are relative to the save folder, for example /name/name.html.
        if (currentResultFileCount == currentResultDirectory.nFileCount) {
            String folderName = currentResultDirectory.szDirName;
            //set up record
            ResultFileInfo resultFileInfo = new ResultFileInfo();
            resultFileInfo.setName(folderName);
            resultFileInfo.setPort(UserSettings.getInstance().allVeTestSettings.currentPortType);
            resultFileInfo.setHtmlPath(File.separator + folderName
                    + File.separator + folderName + ".html");

            // The file named after its folder, inside that folder, gets .xml appended, matching
            // the stored XML path. The result of renameTo is not checked.
            String folderPath = ResultFileInfoManager.saveFilePath + resultFile.szFolderName + File.separator + resultFile.szFolderName;
            File itemFile = new File(folderPath);
            File renamedFile = new File(folderPath + ".xml");
            if (isInsideSaveFolder(itemFile) && isInsideSaveFolder(renamedFile)) {
                itemFile.renameTo(renamedFile);
            }

            resultFileInfo.setXmlPath(File.separator + folderName
                    + File.separator + folderName + ".xml");
            // The record date uses the device's default time zone, formatted like 2000-01-31
            // 13:05:09.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String format = sdf.format(date);
            resultFileInfo.setDate(format);
            resultFileInfo.setTest("V-PERF");
            ResultFileInfoManager instance = ResultFileInfoManager.getInstance();
            instance.addResultFileInfo(resultFileInfo);
            // The loading shown by processSaveResult is hidden here, once the directory is
            // complete.
            loadinghide();
        }

    }


    /**
     * Resolves both paths canonically, which removes .. parts and symlinks. It then accepts the
     * base itself or anything under base plus separator. With base /data/res, /data/res/a/b.xml
     * passes, while /data/results/x fails because the prefix includes the separator. An
     * IOException counts as outside.
     */
    private static boolean isInsideSaveFolder(File file) {
        try {
            String base = new File(ResultFileInfoManager.saveFilePath).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A null extra is ignored. The save request runs asynchronously on the executor. On success,
     * loading stays visible until processEFileFinish completes the directory. A false result hides
     * loading and shows an error, and a thrown failure only hides loading.
     */
    private void processSaveResult(Intent intent) {
        SaveResultSettings saveResultSettings = (SaveResultSettings) intent.getSerializableExtra("save_settings");
        if (saveResultSettings == null) {
            return;
        }
        progressHUD.setLabel(getString(R.string.saving));
        loadingShow();
        App.getSharedInstance().getExecutor().async(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PlatformManager.getInstance().send_eSaveVperfResult(saveResultSettings);
            }
        }, new AsyncCallback<Boolean>() {
            @Override
            public void onStart(String taskName) {

            }

            @Override
            public void onSuccess(Boolean success) {
                if (!success) {
                    loadinghide();
                    FixedAlertDialog.showDialog(new AlertDialog.Builder((Activity) VperfUDPTestDetailActivity.this, R.style.BDAlertDialog).setTitle(R.string.error)
                            .setMessage(R.string.save_result_failed_please_try_again).setNegativeButton("OK", null).create(), (Activity) VperfUDPTestDetailActivity.this);
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                loadinghide();
            }
        });
    }

    /**
     * Resets the button when a stop reply with a message arrives.
     */
    private void processEthRetVperfStopProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) {
            return;
        }
        changeStartBtnStatus(false);
    }

    /**
     * Acts only when the result carries the status that getTcpStatus returns, and only for the
     * terminal states TestDone, Aborted and Failed. Other states, such as progress, change
     * nothing.
     */
    private void processEthRetVperfResultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) {
            return;
        }
        NetboxMsgVPerf.proto_stEthVPerfResult result = msg.getVPerfResult();
        if (result.hasTcpStatus()) {
            NetboxMsgVPerf.proto_ethVPerfResultStatus resultStatus = result.getTcpStatus();
            if (resultStatus == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_TestDone ||
                    resultStatus == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Aborted || resultStatus == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Failed) {
                // In both-direction mode, TestDone with result type 0 ends the first leg. rsvMode
                // becomes 1, the start is re-sent after 1 s off the UI thread, and the view flips
                // to server-to-client while the button keeps showing stop. Result type 3 ends the
                // second leg: rsvMode returns to 0 and the button resets. Other result types leave
                // everything unchanged.
                if (isSerialDirection && resultStatus == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_TestDone) {
                    VperfTestSetting setting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
                    if (result.getResultType() == 0) {
                        NetboxMsgFormat.TestPortId currentPort = UserSettings.getInstance().allVeTestSettings.currentPortType;
                        setting.rsvMode = 1;
                        App.getSharedInstance().getExecutor().execute(() -> {
                            ThreadUtil.sleep(1000);
                            CommunicationManager.getInstance().send_ethVperfTestStartProto(setting, currentPort, isSerialDirection);
                        });
                        showServerToClientView(null);
                    } else if (result.getResultType() == 3) {
                        setting.rsvMode = 0;
                        changeStartBtnStatus(false);
                    }
                } else {
                    // Aborted or failed runs, and every terminal result outside both-direction
                    // mode, end the test at once.
                    changeStartBtnStatus(false);
                }
            }
        }
    }
    //</editor-fold>
}
