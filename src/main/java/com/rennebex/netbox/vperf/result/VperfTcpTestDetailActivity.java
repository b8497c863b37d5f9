/*
 * Shows the live results of a TCP throughput test and drives that test: it starts and stops runs,
 * switches between result views and saves finished results to disk. A local broadcast receiver
 * sends each incoming action to a handler; button clicks send start and stop requests through
 * CommunicationManager on the app executor. When both directions are set, a finished
 * client-to-server run starts the server-to-client run on its own. Saving is a round trip: the
 * dialog broadcasts "SaveResult", the platform is asked to save, and the folder and file messages
 * it sends back are written to disk and registered.
 */
package com.rennebex.netbox.vperf.result;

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
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Four fragments share one container, one per direction and view (global or per-stream), each
 * found by one of the tags below; only one is visible at a time.
 */
public class VperfTcpTestDetailActivity extends BaseActivity {

    public static final String Client_To_Server_PERSTREAM_TAG = " com.rennebex.netbox.vperf.result.VperfTcpTestDetailActivity.ClientToServerPerstreamTag";
    public static final String Client_To_Server_GLOBAL_TAG = " com.rennebex.netbox.vperf.result.VperfTcpTestDetailActivity.ClientToServerGlobalTag";
    public static final String Server_To_Client_PERSTREAM_TAG = " com.rennebex.netbox.vperf.result.VperfTcpTestDetailActivity.ServerToClientPerstreamTag";

    public static final String Server_To_Client_GLOBAL_TAG = " com.rennebex.netbox.vperf.result.VperfTcpTestDetailActivity.ServerToClientGlobalTag";

    TextView client_to_server_btn;
    TextView server_to_client_btn;
    LinearLayout transfer_direction_group;
    TextView globalBtn;
    TextView perstreamBtn;
    FrameLayout container;
    private TextView batterTitle;
    Button startBtn;
    /**
     * Picks which direction's pair of fragments the global and per-stream tabs show.
     */
    private boolean isClientToServer = true;
    private boolean showGlobal = true;
    /**
     * Counts eFileFinish messages since the last eFolderInfo and is compared with the directory's
     * nFileCount to tell when a save is complete.
     */
    private int currentResultFileCount = 0;
    /**
     * Holds the directory header from the last eFolderInfo; its szDirName becomes the registered
     * result name.
     */
    private st_ResultDirectory currentResultDirectory = new st_ResultDirectory();
    /**
     * Collects the payload bytes of the file being received; it is null between files, and the
     * next block or finish message allocates a new buffer.
     */
    private ByteBuffer currentDownloadBytes;
    /**
     * Set when a file write throws; it is checked and cleared once the last file of the directory
     * has arrived.
     */
    private boolean currentResultWriteFailed;
    LinearLayout saveResultBtn;
    /**
     * True from a successful start until a stop or a final result; while it is true, back
     * navigation is blocked and the start button reads stop.
     */
    private boolean runningTesting;
    private ImageView goBackBtn;

    /**
     * Read once when the activity is created, so later setting changes do not reach this instance;
     * a TestParametersChanged broadcast closes the activity instead.
     */
    private boolean isSerialDirection = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting.isBoth();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With autoStart the test starts as if the start button were pressed, after a one second
        // delay on a background thread that waits before posting to the UI thread.
        boolean autoStart = getIntent().getBooleanExtra("autoStart", false);
        if (autoStart) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ThreadUtil.sleep(1000);
                    runOnUiThread(() -> testStatusChanged(startBtn));
                }
            }).start();
        }
    }

    /**
     * Each action registered in initNotifications arrives here; actions without a case, such as
     * VperfTestStarted, go to the base receiver.
     */
    private BaseActivity.DataReceiver dataReceiver = new BaseActivity.DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "SaveResult":
                    processSaveResult(intent);
                    break;
                case "ethRetVperfResultProto":
                    processEthRetVperfResultProto(intent);
                    break;
                case "ethRetVperfStopProto":
                    break;
                case "eFolderInfo":
                    processEFolderInfo(intent);
                    break;
                case "eFileBlock":
                    processEFileBlock(intent);
                    break;
                case "eFileFinish":
                    processEFileFinish(intent);
                    break;
                // Another detail screen is opening; this one closes unless the broadcast names
                // this class.
                case "GoingTestDetail":
                    String aClass = intent.getStringExtra("class");
                    if (!VperfTcpTestDetailActivity.class.getName().equals(aClass)) {
                        finish();
                    }
                    break;
                case "TestParametersChanged":
                    finish();
                    break;
                default:
                    super.onReceive(context, intent);
                    break;
            }
        }
    };

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    /**
     * The filter has to list an action before the receiver above can see it.
     */
    @Override
    protected void initNotifications() {
        itFilter.addAction("SaveResult");
        itFilter.addAction("ethRetVperfResultProto");
        itFilter.addAction("VperfTestStarted");
        itFilter.addAction("ethRetVperfStopProto");
        itFilter.addAction("eFolderInfo");
        itFilter.addAction("eFileBlock");
        itFilter.addAction("eFileFinish");
        itFilter.addAction("GoingTestDetail");
        itFilter.addAction("TestParametersChanged");
    }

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
        saveResultBtn.setOnClickListener(this::saveResult);
        server_to_client_btn.setOnClickListener(this::showServerToClientView);
        client_to_server_btn.setOnClickListener(this::showClientTOServerView);
        globalBtn.setOnClickListener(this::showGlobalView);
        perstreamBtn.setOnClickListener(this::showPerstreamView);
        goBackBtn.setOnClickListener(this::goBack);
    }

    private void showClientTOServerView(View view) {
        isClientToServer = true;
        showGlobalView(null);
        server_to_client_btn.setTextColor(getResources().getColor(R.color.black, getTheme()));
        client_to_server_btn.setTextColor(getResources().getColor(R.color.blue, getTheme()));
    }

    private void showServerToClientView(View view) {
        isClientToServer = false;
        showGlobalView(null);
        client_to_server_btn.setTextColor(getResources().getColor(R.color.black, getTheme()));
        server_to_client_btn.setTextColor(getResources().getColor(R.color.blue, getTheme()));
    }

    private void goBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (runningTesting) {
            AlertDialogUtils.showWarning(this,
                    getString(R.string.warn), getString(R.string.Test_is_running_please_stop_first));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Adds all four fragments in one transaction; serial mode passes instance values 2 and 3 and
     * single mode 0 and 1, with the even value going to the client-to-server tags.
     */
    @Override
    public void initDatas() {
        super.initDatas();
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (isSerialDirection) {
            supportFragmentManager.beginTransaction().add(R.id.container, VperfTestTCPPerStreamFragment.getInstance(3), Server_To_Client_PERSTREAM_TAG)
                    .add(R.id.container, VperfTestMonitorTCPFragment.getInstance(3), Server_To_Client_GLOBAL_TAG)
                    .add(R.id.container, VperfTestTCPPerStreamFragment.getInstance(2), Client_To_Server_PERSTREAM_TAG)
                    .add(R.id.container, VperfTestMonitorTCPFragment.getInstance(2), Client_To_Server_GLOBAL_TAG).commit();
        } else {
            supportFragmentManager.beginTransaction().add(R.id.container, VperfTestTCPPerStreamFragment.getInstance(1), Server_To_Client_PERSTREAM_TAG)
                    .add(R.id.container, VperfTestMonitorTCPFragment.getInstance(1), Server_To_Client_GLOBAL_TAG)
                    .add(R.id.container, VperfTestTCPPerStreamFragment.getInstance(0), Client_To_Server_PERSTREAM_TAG)
                    .add(R.id.container, VperfTestMonitorTCPFragment.getInstance(0), Client_To_Server_GLOBAL_TAG).commit();
        }
        batterTitle.setText(R.string.test_detail);
        // Runs after the fragments are added, because showFragment does nothing for a tag it
        // cannot find.
        showCurrentRsvModeTab();
    }

    /**
     * 标记当前是server to client，还是 client to server 标记，
     */
    private void showCurrentRsvModeTab() {
        // Serial mode shows the direction tabs and always begins on client-to-server, the order
        // the runs take; single mode hides them and follows rsvMode, where 1 means
        // server-to-client and 0 or any other value means client-to-server.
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
     * Switching direction always comes through here, so a direction change resets the view to
     * global.
     */
    private void showGlobalView(View view) {
        if (isClientToServer) {
            showFragment(Client_To_Server_GLOBAL_TAG);
        } else {
            showFragment(Server_To_Client_GLOBAL_TAG);
        }
        globalBtn.setTextColor(getResources().getColor(R.color.blue, getTheme()));
        perstreamBtn.setTextColor(getResources().getColor(R.color.black, getTheme()));
    }

    private void showPerstreamView(View view) {
        if (isClientToServer) {
            showFragment(Client_To_Server_PERSTREAM_TAG);
        } else {
            showFragment(Server_To_Client_PERSTREAM_TAG);
        }
        globalBtn.setTextColor(getResources().getColor(R.color.black, getTheme()));
        perstreamBtn.setTextColor(getResources().getColor(R.color.blue, getTheme()));
    }

    /**
     * Hides every fragment the manager holds and shows the one with the given tag; commitNow
     * applies this at once, so the tab colours set after the call match what is on screen.
     */
    private void showFragment(String tag) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment fragment = supportFragmentManager.findFragmentByTag(tag);
        if (null == fragment) {
            //没有创建fragment
            return;
        }
        List<Fragment> fragments = supportFragmentManager.getFragments();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        for (Fragment fm : fragments) {
            fragmentTransaction.hide(fm);
        }
        fragmentTransaction.show(fragment);
        fragmentTransaction.commitNow();
    }

    /**
     * The default file name is the current time, for example 20240102_150405; the dialog callback
     * fills the settings from the dialog, the user settings and, when a location is known, GPS
     * latitude, longitude and altitude.
     */
    private void saveResult(View view) {
        SaveResultSettings settings = new SaveResultSettings();
        String defaultName = DateUtils.getDateFormat("yyyyMMdd_HHmmss");
        SaveResultDialog dialog = new SaveResultDialog(this, defaultName, saveSettings -> {
            settings.setFileName(saveSettings.getFileName());
            settings.setJobId(saveSettings.getCuurrentJobId());
            settings.setAccountId(saveSettings.getCuurrentAccount());
            settings.setLocation(saveSettings.getCuurrentLocation());
            settings.setComment(saveSettings.getCuurrentComments());
            UserSettings userSettings = UserSettings.getInstance();
            settings.setTechId(userSettings.rserverSettings.techID);
            settings.setTechName(userSettings.rserverSettings.techName);
            CurrentLocation currentLocation = userSettings.currentLocation;
            if (null != currentLocation) {
                settings.setGpsLat(currentLocation.obtainLatitude());
                settings.setGpsLng(currentLocation.obtainLongitude());
                settings.setGpsAlt(currentLocation.obtainAltitude());
            }
            // Sent as a broadcast instead of a direct call, so processSaveResult picks it up
            // through this activity's own receiver.
            Intent it = new Intent("SaveResult");
            it.putExtra("save_settings", settings);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
        });
        FixedAlertDialog.showDialog(dialog, VperfTcpTestDetailActivity.this);
    }

    /**
     * Toggles the test: it starts a run when none is running and otherwise stops the current one.
     */
    private void testStatusChanged(View view) {
        // The progress overlay is dismissed after a fixed three seconds, whatever the device
        // replies.
        progressHUD.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ThreadUtil.sleep(3000);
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
            NetboxMsgIP.proto_meas_step_type stepType = PortManager.getInstance().getPortIPStatus(currentPort);
            // A run starts only when the current port's IP step has passed; any other status shows
            // an error and leaves the button unchanged.
            if (stepType == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                changeStartBtnStatus(true);
                VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
                // Serial mode always starts with the client-to-server run (rsvMode 0);
                // processEthRetVperfResultProto then switches to rsvMode 1 for the second run.
                if (isSerialDirection) {
                    vperfSetting.rsvMode = 0;
                }
                showCurrentRsvModeTab();
                App.getSharedInstance().getExecutor().execute(() -> {
                    CommunicationManager.getInstance().send_ethVperfTestStartProto(vperfSetting, currentPort, isSerialDirection);
                });

            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(VperfTcpTestDetailActivity.this, R.style.BDAlertDialog)
                        .setTitle(R.string.error)
                        .setMessage(R.string.please_setup_port_ip_first)
                        .setNegativeButton(R.string.ok, null)
                        .create();
                FixedAlertDialog.showDialog(alertDialog, VperfTcpTestDetailActivity.this);

            }
        } else {
            // The button goes back to start right after the stop request is queued, without
            // waiting for a reply.
            stopTest();
            changeStartBtnStatus(false);
        }
    }

    private void notifyTestStarted(boolean started) {
        Intent intent = new Intent("VperfTestStarted");
        intent.putExtra("vperf_test_started", started);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void stopTest() {
        // 停止
        NetboxMsgFormat.TestPortId currentPort = UserSettings.getInstance().allVeTestSettings.currentPortType;
        App.getSharedInstance().getExecutor().execute(() -> {
            App.getSharedInstance().getExecutor().execute(() -> {
                CommunicationManager.getInstance().send_ethVperfStopProto(currentPort);
            });
        });
    }

    /**
     * Keeps runningTesting, the button face and two broadcasts in step; menuState is the opposite
     * of running, so other menus are turned off while a test runs.
     */
    private void changeStartBtnStatus(boolean running) {
        runningTesting = running;
        notifyTestStarted(running);
        Intent updateVTestMenuState = new Intent("UpdateVTestMenuState");
        updateVTestMenuState.putExtra("menuState", !running);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(updateVTestMenuState);
        if (running) {
            startBtn.setText(R.string.stop);
            startBtn.setBackgroundResource(R.mipmap.action_red);
        } else {
            startBtn.setText(R.string.btn_start);
            startBtn.setBackgroundResource(R.mipmap.action_green);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_vperf_tcp_test_detail;
    }

    /**
     * Starts a new save: it replaces the directory header and resets the file counter and the
     * failure flag, so it has to arrive before any file messages.
     */
    private void processEFolderInfo(Intent intent) {
        byte[] bytes = intent.getByteArrayExtra("msg");
        st_ResultDirectory resultDirectory = st_ResultDirectory.load(bytes);
        currentResultDirectory = resultDirectory;
        currentResultFileCount = 0;
        currentResultWriteFailed = false;
    }

    /**
     * Accepts only a name that cannot leave the save folder: it rejects null, "..", and any name
     * containing a slash, a backslash or a NUL character.
     */
    private static boolean isSinglePathName(String name) {
        return name != null && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Adds one block of a file to the buffer; each message begins with an st_ResultFile header of
     * st_ResultFile.size bytes, and only the bytes after it are data.
     */
    private void processEFileBlock(Intent intent) {
        byte[] msg = intent.getByteArrayExtra("msg");
        if (msg == null) return;
        st_ResultFile st_resultFile = st_ResultFile.load(msg);
        // The first message of each file creates its folder, but only for a single-component name,
        // and allocates a 10 MiB buffer; a put past that size throws BufferOverflowException.
        if (currentDownloadBytes == null) {
            if (isSinglePathName(st_resultFile.szFolderName)) {
                String filePath = ResultFileInfoManager.saveFilePath + st_resultFile.szFolderName;
                File dir = new File(filePath);
                dir.mkdirs();
            }
            currentDownloadBytes = ByteBuffer.allocate(1024 * 1024 * 10);
        }
        // For example, with a header of H bytes, a message of H + 500 bytes adds 500 bytes; a
        // message that is only a header adds nothing.
        if (msg.length > st_ResultFile.size) {
            currentDownloadBytes.put(msg, st_ResultFile.size, msg.length - st_ResultFile.size);
        }
    }

    /**
     * Ends one file: it adds the last block, writes the whole buffer to saveFilePath/folder/file,
     * and when the count reaches nFileCount it registers the result.
     */
    private void processEFileFinish(Intent intent) {
        byte[] msg = intent.getByteArrayExtra("msg");
        if (msg == null) return;
        st_ResultFile st_resultFile = st_ResultFile.load(msg);
        // The folder name is checked once because it is used both to write the file and to rename
        // the XML file at the end.
        boolean validFolderName = isSinglePathName(st_resultFile.szFolderName);
        if (currentDownloadBytes == null) {
            if (validFolderName) {
                String filePath = ResultFileInfoManager.saveFilePath + st_resultFile.szFolderName;
                File dir = new File(filePath);
                dir.mkdirs();
            }
            currentDownloadBytes = ByteBuffer.allocate(1024 * 1024 * 10);
        }
        if (msg.length > st_ResultFile.size) {
            currentDownloadBytes.put(msg, st_ResultFile.size, msg.length - st_ResultFile.size);
            String filePath = ResultFileInfoManager.saveFilePath + st_resultFile.szFolderName + File.separator + st_resultFile.szFileName;
            // If either name fails the check, nothing is written and no failure is flagged, but
            // the file is still counted below.
            if (validFolderName && isSinglePathName(st_resultFile.szFileName)) try {
                // flip sets the limit to the bytes written and the position to zero, so fileData
                // gets exactly the received payload.
                currentDownloadBytes.flip();
                byte[] fileData = new byte[currentDownloadBytes.limit() - currentDownloadBytes.position()];
                currentDownloadBytes.get(fileData);
                File saveFile = new File(filePath);
                Files.write(fileData, saveFile);
            } catch (IOException e) {
                currentResultWriteFailed = true;
            }
        }
        // Cleared even when nothing was written, so the next file gets a new buffer.
        currentDownloadBytes = null;
        currentResultFileCount++;
        // For example, a directory with nFileCount 3 completes on the third eFileFinish after its
        // eFolderInfo; a count that goes past it never matches again until the next eFolderInfo.
        if (currentResultFileCount == currentResultDirectory.nFileCount) {
            // A failed write anywhere in the directory cancels registration; the flag is cleared
            // so the next save begins clean.
            if (currentResultWriteFailed) {
                currentResultWriteFailed = false;
                loadinghide();
                FixedAlertDialog.showDialog(new AlertDialog.Builder(this, R.style.BDAlertDialog)
                        .setTitle(R.string.error)
                        .setMessage(R.string.save_result_failed_please_try_again)
                        .setNegativeButton("OK", null).create(), this);
                return;
            }
            String folderName = currentResultDirectory.szDirName;
            ResultFileInfo resultFileInfo = new ResultFileInfo();
            resultFileInfo.setName(folderName);
            resultFileInfo.setPort(UserSettings.getInstance().allVeTestSettings.currentPortType);
            // Paths are stored relative to the save folder, as /name/name.html and /name/name.xml.
            resultFileInfo.setHtmlPath(File.separator + folderName + File.separator + folderName + ".html");
            // The device sends a file named after its folder with no extension; it is renamed here
            // to the .xml path that is stored below.
            String preXmlPath = ResultFileInfoManager.saveFilePath + st_resultFile.szFolderName + File.separator + st_resultFile.szFolderName;
            if (validFolderName) {
                File preXmlFile = new File(preXmlPath);
                File finalXmlFile = new File(preXmlPath + ".xml");
                preXmlFile.renameTo(finalXmlFile);
            }
            resultFileInfo.setXmlPath(File.separator + folderName + File.separator + folderName + ".xml");
            // currentDateTime
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String format = dateFormat.format(new Date());
            resultFileInfo.setDate(format);
            resultFileInfo.setTest("V-PERF");
            ResultFileInfoManager.getInstance().addResultFileInfo(resultFileInfo);
            loadinghide();
        }
    }


    /**
     * Shows the saving overlay and asks the platform to save on the executor; on success the
     * overlay stays up until processEFileFinish finishes the last file and hides it.
     */
    private void processSaveResult(Intent intent) {
        SaveResultSettings saveResultSettings = (SaveResultSettings) intent.getSerializableExtra("save_settings");
        if (saveResultSettings == null) return;
        progressHUD.setLabel(getString(R.string.saving));
        loadingShow();
        VperfTcpTestDetailActivity that = this;
        App.getSharedInstance().getExecutor().async(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PlatformManager.getInstance().send_eSaveVperfResult(saveResultSettings);
            }
        }, new AsyncCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // A false result means the request was not accepted, so no files will come and the
                // overlay is hidden here.
                if (!result) {
                    loadinghide();
                    FixedAlertDialog.showDialog(new AlertDialog.Builder(that, R.style.BDAlertDialog)
                            .setTitle(R.string.error)
                            .setMessage(R.string.save_result_failed_please_try_again)
                            .setNegativeButton("OK", null).create(), that);
                }
            }

            @Override
            public void onStart(String taskName) {
            }

            // An exception in the call only hides the overlay and shows no message.
            @Override
            public void onFailed(Throwable ex) {
                loadinghide();
            }
        });
    }

    private void processEthRetVperfStopProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf netBoxMsgBuf = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (netBoxMsgBuf == null) {
            return;
        }
        // 修改按钮状态
        changeStartBtnStatus(false);
    }

    /**
     * Reacts only to final TCP statuses (done, aborted or failed); interim results do nothing
     * here.
     */
    private void processEthRetVperfResultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf netBoxMsgBuf = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (netBoxMsgBuf == null) {
            return;
        }
        NetboxMsgVPerf.proto_stEthVPerfResult vPerfResult = netBoxMsgBuf.getVPerfResult();
        if (vPerfResult.hasTcpStatus()) {
            NetboxMsgVPerf.proto_ethVPerfResultStatus tcpStatus = vPerfResult.getTcpStatus();
            if (tcpStatus == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_TestDone
                    || tcpStatus == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Aborted
                    || tcpStatus == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Failed) {
                // In serial mode only a successful finish moves on to the next run; an aborted or
                // failed run, or any finish in single mode, ends the test.
                if (isSerialDirection && tcpStatus == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_TestDone) {
                    VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
                    //验证是第一次还是第二次
                    if (vPerfResult.getResultType() == 0) {
                        NetboxMsgFormat.TestPortId currentPort = UserSettings.getInstance().allVeTestSettings.currentPortType;
                        // The client-to-server run is done, so the setting changes to
                        // server-to-client and the second run starts after a one second pause on
                        // the executor, while the view switches at once.
                        vperfSetting.rsvMode = 1;
                        App.getSharedInstance().getExecutor().execute(() -> {
                            ThreadUtil.sleep(1000);
                            CommunicationManager.getInstance().send_ethVperfTestStartProto(vperfSetting, currentPort, isSerialDirection);
                        });
                        showServerToClientView(null);
                    } else if (vPerfResult.getResultType() == 3) {
                        // Result type 3 marks the end of the second run; rsvMode goes back to 0 so
                        // the next start begins with client-to-server again.
                        vperfSetting.rsvMode = 0;
                        changeStartBtnStatus(false);
                    }
                } else {
                    changeStartBtnStatus(false);
                }
            }
        }

    }

}
