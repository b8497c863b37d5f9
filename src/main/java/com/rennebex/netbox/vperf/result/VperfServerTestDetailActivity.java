/*
 * Runs a V-Perf server test screen: it starts and stops the test, switches between a summary and a
 * per-stream fragment, and saves results downloaded from the platform. Saving goes from the save
 * dialog to a "SaveResult" broadcast that this screen's filter also takes, then to
 * processSaveResult, which asks the platform to send the result. The platform replies with an
 * eFolderInfo message, then eFileBlock and eFileFinish messages for each file.
 * currentResultDirectory, currentResultFileCount and currentDownloadBytes hold this download state
 * across those receiver calls. When the counted files reach the folder's file count, one
 * ResultFileInfo entry is registered and the loading overlay is hidden.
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

public class VperfServerTestDetailActivity extends BaseActivity {

    /**
     * Fragment tags used both when the fragments are added in initDatas and when they are looked
     * up in showFragment, so the two uses must stay identical.
     */
    public static final String GLOBAL_TAG = " com.rennebex.netbox.vperf.result.VperfTcpTestDetailActivity.GlobalTag";
    public static final String PERSTREAM_TAG = " com.rennebex.netbox.vperf.result.VperfTcpTestDetailActivity.PerstreamTag";

    LinearLayout saveResultBtn;
    TextView globalBtn;
    TextView perstreamBtn;
    FrameLayout container;
    Button startBtn;
    private TextView batterTitle;

    /**
     * True until initDatas shows the summary. After that, true means the per-stream view is
     * visible and false means the summary is visible, so tapping the tab that is already active
     * does nothing.
     */
    private boolean showGlobal = true;

    /**
     * Counts the files finished in the current download. It is compared with nFileCount from the
     * latest eFolderInfo.
     */
    private int currentResultFileCount = 0; //服务器返回结果文件计数
    private st_ResultDirectory currentResultDirectory = new st_ResultDirectory(); //要下载的结果文件信息
    /**
     * Set only through changeStartBtnStatus. It decides whether the start button starts or stops
     * the test, and it blocks back navigation while true.
     */
    public boolean runningTesting;
    /**
     * Set when the user stops the test and cleared on the next start. While set, incoming status
     * messages cannot switch the button back to running.
     */
    private boolean sentStop = false;
    private ImageView goBackBtn;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_vperf_tcp_test_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the "autoStart" extra, a background thread waits one second and then posts a
        // simulated start-button tap to the UI thread, since that tap changes views.
        boolean autoStart = getIntent().getBooleanExtra("autoStart", false);
        if (autoStart)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ThreadUtil.sleep(1000);
                    runOnUiThread(() -> testStatusChanged(startBtn));
                }
            }).start();
    }

    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            // Actions not handled here fall through to the base receiver. "GoingTestDetail" closes
            // this screen unless the broadcast names this class, and "TestParametersChanged"
            // always closes it.
            switch (action) {
                case "GoingTestDetail":
                    String className = intent.getStringExtra("class");
                    if (!VperfServerTestDetailActivity.class.getName().equals(className)) {
                        finish();
                    }
                    break;
                case "SaveResult":
                    processSaveResult(intent);
                    break;
                case "ethRetVperfResultProto":
                    processEthRetVperfResultProto(intent);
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

    @Override
    protected void initNotifications() {
        // Each case in the receiver's switch is reached only for actions added to the filter here.
        itFilter.addAction("SaveResult");
        itFilter.addAction("ethRetVperfResultProto");
        itFilter.addAction("eFolderInfo");
        itFilter.addAction("eFileBlock");
        itFilter.addAction("eFileFinish");
        itFilter.addAction("GoingTestDetail");
        itFilter.addAction("TestParametersChanged");
    }

    @Override
    public void initViews() {
        super.initViews();
        batterTitle = (TextView) findViewById(R.id.batter_title);
        startBtn = findViewById(R.id.start_btn);

        saveResultBtn = findViewById(R.id.save_result_btn);
        globalBtn = findViewById(R.id.global_btn);
        perstreamBtn = findViewById(R.id.perstream_btn);
        container = findViewById(R.id.container);
        goBackBtn = (ImageView) findViewById(R.id.go_back_btn);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        startBtn.setOnClickListener(this::testStatusChanged);
        saveResultBtn.setOnClickListener(this::saveResult);
        globalBtn.setOnClickListener(this::showGlobalView);
        perstreamBtn.setOnClickListener(this::showPerstreamView);
        goBackBtn.setOnClickListener(this::goBack);
    }

    private void goBack(View view){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // While a test runs, back navigation (the hardware key or goBackBtn) shows a warning and
        // stays on the screen.
        if(runningTesting) {
            AlertDialogUtils.showWarning(this, getString(R.string.warn), getString(R.string.Test_is_running_please_stop_first));
            return;
        }
        super.onBackPressed();
    }


    @Override
    public void initDatas() {
        super.initDatas();
        // commitNow adds both fragments synchronously, so showFragment can find them by tag on the
        // very next line. Both start visible until showGlobalView hides every fragment except the
        // summary.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, VperfServerPerStreamFragment.newInstance(), PERSTREAM_TAG)
                .add(R.id.container, VperfServerSummaryFragment.newInstance(), GLOBAL_TAG)
                .commitNow();
        // The handler ignores its View argument, so it can be called with null to select the
        // summary at startup.
        showGlobalView(null);
        batterTitle.setText(R.string.test_detail);
    }

    private void showGlobalView(View v) {
        if (showGlobal) {
            showGlobal = false;
            showFragment(GLOBAL_TAG);
            globalBtn.setTextColor(getResources().getColor(R.color.blue, getTheme()));
            perstreamBtn.setTextColor(getResources().getColor(R.color.black, getTheme()));
        }
    }

    private void showPerstreamView(View v) {
        if (!showGlobal) {
            showGlobal = true;
            showFragment(PERSTREAM_TAG);
            globalBtn.setTextColor(getResources().getColor(R.color.black, getTheme()));
            perstreamBtn.setTextColor(getResources().getColor(R.color.blue, getTheme()));
        }
    }

    /**
     * Hides every fragment the manager holds, then shows only the one with the given tag. An
     * unknown tag returns before any change, and commitNow applies the switch immediately.
     */
    private void showFragment(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment target = manager.findFragmentByTag(tag);
        if (target == null) return;
        List<Fragment> fragments = manager.getFragments();
        FragmentTransaction ft = manager.beginTransaction();

        for (Fragment fragment : fragments) {
            ft.hide(fragment);
        }
        ft.show(target);
        ft.commitNow();
    }

    private void saveResult(View v) {
        // One settings object is built per tap and filled by the dialog callback. It holds the
        // dialog's fields, the technician data from UserSettings, and the GPS values only when a
        // current location exists. The filled object is broadcast as "SaveResult", which reaches
        // processSaveResult.
        SaveResultSettings settings = new SaveResultSettings();
        // The default file name shown in the dialog is the current time in the pattern
        // yyyyMMdd_HHmmss.
        String dateFormat = DateUtils.getDateFormat("yyyyMMdd_HHmmss");
        SaveResultDialog dialog = new SaveResultDialog(this, dateFormat, result -> {
            settings.setFileName(result.getFileName());
            settings.setJobId(result.getCuurrentJobId());
            settings.setAccountId(result.getCuurrentAccount());
            settings.setLocation(result.getCuurrentLocation());
            settings.setComment(result.getCuurrentComments());


            // tech info
            UserSettings setting = UserSettings.getInstance();
            settings.setTechId(setting.rserverSettings.techID);
            settings.setTechName(setting.rserverSettings.techName);

            //gps info
            CurrentLocation currentLocation = setting.currentLocation;
            if (currentLocation != null) {
                settings.setGpsLat(currentLocation.obtainLatitude());
                settings.setGpsLng(currentLocation.obtainLongitude());
                settings.setGpsAlt(currentLocation.obtainAltitude());
            }

            Intent intent = new Intent("SaveResult");
            intent.putExtra("save_settings", settings);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);

        });

        FixedAlertDialog.showDialog(dialog,this);
    }

    private void testStatusChanged(View v) {


        // The progress overlay stays up for a fixed three seconds whether the start or stop
        // succeeds or not. A background thread does the waiting and dismisses it on the UI thread.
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
            sentStop = false;
            NetboxMsgFormat.TestPortId currentPortType = UserSettings.getInstance().allVeTestSettings.currentPortType;
            // A test starts only when the IP setup step for the selected port has passed;
            // otherwise an error dialog asks for port IP setup. The button is marked running
            // before the start message is queued on the executor, so the network send stays off
            // the UI thread.
            if (PortManager.getInstance().getPortIPStatus(currentPortType) == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                changeStartBtnStatus(true);
                VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
                App.getSharedInstance().getExecutor()
                        .execute(() -> CommunicationManager.getInstance().send_ethVperfTestStartProto(vperfSetting, currentPortType, false));
                Intent intent = new Intent("VperfTestStarted");
                intent.putExtra("vperf_test_started", true);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            } else {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.please_setup_port_ip_first)
                        .setNegativeButton("OK", null).create();
                FixedAlertDialog.showDialog(dialog,this);
            }
        } else {
            // sentStop is raised before the stop message is queued, so status messages that arrive
            // afterwards cannot mark the test as running again.
            sentStop = true;
            stopTest();
            changeStartBtnStatus(false);
        }
    }

    private void stopTest() {
        // The port type is read on the calling thread. The stop message is then queued from inside
        // another executor task, so it is sent on a worker thread.
        NetboxMsgFormat.TestPortId currentPortType = UserSettings.getInstance().allVeTestSettings.currentPortType;
        App.getSharedInstance().getExecutor().execute(() -> {
            App.getSharedInstance().getExecutor().execute(() -> CommunicationManager.getInstance().send_ethVperfStopProto(currentPortType));
        });
    }

    private void changeStartBtnStatus(boolean running) {
        // This is the one place that changes runningTesting. It broadcasts the inverse as
        // "menuState", so other menus are enabled only while no test runs, and it swaps the
        // button's label and colour.
        runningTesting = running;
        Intent intent = new Intent("UpdateVTestMenuState");
        intent.putExtra("menuState", !running);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);

        if (running) {
            startBtn.setText(getString(R.string.stop));
            startBtn.setBackgroundResource(R.mipmap.action_red);
        } else {
            startBtn.setText(getString(R.string.btn_start));
            startBtn.setBackgroundResource(R.mipmap.action_green);
        }
    }

    private void processEFolderInfo(Intent intent) {
        // Starts a new download batch: the directory descriptor is parsed from raw bytes and the
        // file counter goes back to zero.
        currentResultDirectory = st_ResultDirectory.load(intent.getByteArrayExtra("msg"));
        currentResultFileCount = 0;
    }

    /**
     * Collects one file's payload across block messages. It is null between files and is allocated
     * on demand with a fixed capacity of 10 * 1024 * 1024 = 10,485,760 bytes. The buffer does not
     * grow, so put throws BufferOverflowException if a file's payload exceeds that capacity.
     */
    private ByteBuffer currentDownloadBytes;

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. It accepts the
     * base itself or anything under it, and adds a separator before the prefix test so that a base
     * "/x/res" does not match "/x/res2/f". A path that cannot be resolved counts as outside.
     */
    private static boolean isInsideResultDir(File file) {
        try {
            String base = new File(String.valueOf(ResultFileInfoManager.saveFilePath)).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void processEFileBlock(Intent intent) {
        // Each message is an st_ResultFile header of st_ResultFile.size bytes followed by payload.
        // With a header of H bytes, a 1000-byte message appends 1000 - H bytes, and a header-only
        // message appends nothing.
        byte[] data = intent.getByteArrayExtra("msg");
        if (data == null) return;
        st_ResultFile resultFile = st_ResultFile.load(data);
        if (currentDownloadBytes == null) {
            // saveFilePath and the folder name are joined directly, with no separator added
            // between them. The folder is created only on a file's first block, when the buffer is
            // also allocated.
            String dirstr = ResultFileInfoManager.saveFilePath + resultFile.szFolderName;
            File folder = new File(dirstr);
            if (isInsideResultDir(folder)) {
                folder.mkdirs();
            }
            currentDownloadBytes = ByteBuffer.allocate(10 * 1024 * 1024);
        }
        if (data.length > st_ResultFile.size) {
            currentDownloadBytes.put(data, st_ResultFile.size, data.length - st_ResultFile.size);
        }
    }

    private void processEFileFinish(Intent intent) {
        byte[] data = intent.getByteArrayExtra("msg");
        if (data == null) return;
        st_ResultFile resultFile = st_ResultFile.load(data);
        // The same setup as in processEFileBlock, so a file that arrives as a single finish
        // message still gets its folder and buffer.
        if (currentDownloadBytes == null) {
            String dirstr = ResultFileInfoManager.saveFilePath + resultFile.szFolderName;
            File folder = new File(dirstr);
            if (isInsideResultDir(folder)) {
                folder.mkdirs();
            }
            currentDownloadBytes = ByteBuffer.allocate(10 * 1024 * 1024);
        }
        // The file is written only when the finish message itself carries payload. Otherwise no
        // file is written, and the buffered blocks are dropped by the reset below.
        if (data.length > st_ResultFile.size) {
            currentDownloadBytes.put(data, st_ResultFile.size, data.length - st_ResultFile.size);
            String pathname = ResultFileInfoManager.saveFilePath + resultFile.szFolderName + File.separator + resultFile.szFileName;
            try {
                // flip sets the limit to the bytes written and the position to 0. For example,
                // after puts totalling 4500 bytes, the limit is 4500 and the copied array holds
                // exactly 4500 bytes.
                currentDownloadBytes.flip();
                byte[] result = new byte[currentDownloadBytes.limit() - currentDownloadBytes.position()];
                currentDownloadBytes.get(result);
                File target = new File(pathname);
                // A target outside the result directory is skipped without an error, yet the file
                // is still counted below.
                if (isInsideResultDir(target)) {
                    Files.write(result, target);
                }
            } catch (IOException e) {
                // The buffer is dropped so the next file starts with a fresh one, and the early
                // return skips the counter.
                currentDownloadBytes = null;
                loadinghide();
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.save_result_failed_please_try_again)
                        .setNegativeButton(R.string.ok, null)
                        .create();
                FixedAlertDialog.showDialog(dialog, this);
                return;
            }
        }
        // Resetting here makes the next file's first message allocate a new buffer and create its
        // folder.
        currentDownloadBytes = null;

        // Completion is found by count. A file that failed to write is not counted. The counter
        // resets only in processEFolderInfo, and the == test fires once when it reaches
        // nFileCount.
        currentResultFileCount++;
        if (currentResultFileCount == currentResultDirectory.nFileCount) {
            String name = currentResultDirectory.szDirName;
            ResultFileInfo resultFileInfo = new ResultFileInfo();
            resultFileInfo.setName(name);
            resultFileInfo.setPort(UserSettings.getInstance().allVeTestSettings.currentPortType);
            resultFileInfo.setHtmlPath(File.separator + name + File.separator + name + ".html");
            // The file named after its own folder gets ".xml" appended: for folder R1, "R1/R1"
            // under saveFilePath becomes "R1/R1.xml". The rename uses the folder name from the
            // last file's header, while the stored paths use szDirName from eFolderInfo, and the
            // rename's result is not checked.
            String oldName = ResultFileInfoManager.saveFilePath + resultFile.szFolderName + File.separator + resultFile.szFolderName;
            File oldFile = new File(oldName);
            String newName = oldName + ".xml";
            File newFile = new File(newName);
            if (isInsideResultDir(oldFile) && isInsideResultDir(newFile)) {
                oldFile.renameTo(newFile);
            }
            resultFileInfo.setXmlPath(File.separator + name + File.separator + name + ".xml");
            // The entry is stamped with the device time at completion, in the default locale.
            resultFileInfo.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            resultFileInfo.setTest("V-PERF");
            ResultFileInfoManager.getInstance().addResultFileInfo(resultFileInfo);
            loadinghide();
        }

    }

    /**
     * Asks the platform on the executor to send the saved result. When the call returns true the
     * overlay stays up, and processEFileFinish hides it after the last file. A false result hides
     * the overlay and shows an error dialog, while an exception only hides the overlay.
     */
    private void processSaveResult(Intent intent) {
        SaveResultSettings saveResultSettings = (SaveResultSettings) intent.getSerializableExtra("save_settings");
        if (saveResultSettings == null) return;
        progressHUD.setLabel(getString(R.string.saving));
        loadingShow();
        App.getSharedInstance().getExecutor().async(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PlatformManager.getInstance().send_eSaveVperfResult(saveResultSettings);
            }
        }, new AsyncCallback<Boolean>() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(Boolean result) {
                if (!result) {
                    loadinghide();
                    AlertDialog dialog = new AlertDialog.Builder(VperfServerTestDetailActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(R.string.save_result_failed_please_try_again)
                            .setNegativeButton(R.string.ok, null)
                            .create();
                    FixedAlertDialog.showDialog(dialog,VperfServerTestDetailActivity.this);
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                loadinghide();
            }
        });
    }

    /**
     * Status updates from the device: Waiting, Inprogress and Complete each mark the test as
     * running unless the user already sent a stop. Other statuses change nothing, and nothing here
     * marks the test as stopped.
     */
    private void processEthRetVperfResultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) return;
        NetboxMsgVPerf.proto_stEthVPerfResult vperfResult = msg.getVPerfResult();
        if ((vperfResult.getStatus() == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Waiting ||
                vperfResult.getStatus() == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress ||
                vperfResult.getStatus() == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Complete) && !sentStop)
            changeStartBtnStatus(true);
    }
}
