/*
 * Drives one loopback test screen: a start/stop button sends loop-up or loop-down requests for the
 * current port, local broadcasts report remote starts and stops, and seven tabbed fragments show
 * the results. Saving runs as a chain of broadcasts. The save dialog broadcasts
 * LoopbackSaveResult, and this activity asks the platform to save. eFolderInfo then announces how
 * many files follow, and each file arrives as eFileBlock messages closed by an eFileFinish. Blocks
 * accumulate in one shared buffer that is written to disk and cleared on each finish. Once the
 * finished count matches the folder's file count, the result is registered and the loading
 * indicator is hidden.
 */
package com.rennebex.netbox.loopback;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import cn.ycbjie.ycthreadpoollib.callback.AsyncCallback;

import com.google.android.material.tabs.TabLayout;
import com.google.common.io.Files;
import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseActivity;
import com.rennebex.netbox.CommunicationManager;
import com.rennebex.netbox.Model.CurrentLocation;
import com.rennebex.netbox.Model.LoopbackSettings;
import com.rennebex.netbox.Model.SaveResultSettings;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.st_ResultDirectory;
import com.rennebex.netbox.Model.st_ResultFile;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgLoopBack;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class LoopbackTestDetailActivity extends BaseActivity {
    /**
     * True between a start (local or remote) and a stop; it decides whether the button starts or
     * stops the test and whether back navigation is allowed.
     */
    private boolean runningTesting;
    private Button startBtn;

    private LinearLayout saveResultBtn;
    private TabLayout tabLayout;
    private ViewPager2 viewPager2;
    private ImageView goBackBtn;

    private TextView stLabel;
    private TextView etLabel;

    /**
     * Same object as the loopback settings held by UserSettings, so writing its layer here changes
     * what the summary fragment reads on resume.
     */
    private LoopbackSettings currentSetting;

    /**
     * Files finished since the last eFolderInfo; compared with the directory's file count to
     * detect the end of a save.
     */
    private int currentResultFileCount = 0;
    private st_ResultDirectory currentResultDirectory = new st_ResultDirectory();
    /**
     * Payload of the file currently being downloaded; null between files, and created by the first
     * block or finish of a file.
     */
    private ByteBuffer currentDownloadBytes;

    private NetboxMsgLoopBack.proto_stEthLoopBackResult_events currentEvents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With autoStart set, waits about one second off the UI thread, then toggles the test on
        // the UI thread exactly as a tap on Start would.
        if (getIntent().getBooleanExtra("autoStart", false)) {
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
     * Routes each broadcast by action. Null actions are dropped, and unlisted actions,
     * LoopbackTestStarted among them, go to the base receiver.
     */
    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "ethRetLbresultProto":
                    processEthRetLbresultProto(intent);
                    break;
                case "RefreshRemoteLoopBackStart":
                    NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
                    if (msg == null) {
                        return;
                    }
                    int layer = msg.getHexParamter();
                    // A remote start carries the layer in its hex parameter; it is stored into the
                    // shared settings before the button switches to the running state.
                    currentSetting.layer = layer;
                    resetDatas();
                    changeStartBtnStatus(true);
                    // Sends the same LoopbackTestStarted broadcast that a local start sends.
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(new Intent("LoopbackTestStarted"));
                    break;
                // Both a remote stop and a loop-down reply return the button to its idle state
                // without sending any request.
                case "ethRetRemoteLoopBackStopProto":
                case "ethRetJdsuloopDownProto":
                    changeStartBtnStatus(false);
                    break;
                case "LoopbackSaveResult": // 开始保存结果的广播
                    processSaveResult(intent);
                    break;
                case "eFolderInfo": // 查询结果目录下结果文件
                    processEFolderInfo(intent);
                    break;
                case "eFileBlock":
                    processEFileBlock(intent);
                    break;
                case "eFileFinish":
                    processEFileFinish(intent);
                    break;
                // Another test detail screen is opening; this one closes unless the broadcast
                // names this class.
                case "GoingTestDetail":
                    String className = intent.getStringExtra("class");
                    if (!LoopbackTestDetailActivity.class.getName().equals(className)) {
                        finish();
                    }
                    break;
                default:
                    super.onReceive(context, intent);
            }
        }
    };

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        // Registers every action the receiver switches on, plus LoopbackTestStarted, which this
        // activity also sends.
        itFilter.addAction("LoopbackSaveResult");
        itFilter.addAction("ethRetLbresultProto");
        itFilter.addAction("LoopbackTestStarted");
        itFilter.addAction("eFolderInfo");
        itFilter.addAction("eFileBlock");
        itFilter.addAction("eFileFinish");
        itFilter.addAction("GoingTestDetail"); // 某些情况下结束正在进行的测试到其他界面，需要关闭当前界面
        itFilter.addAction("RefreshRemoteLoopBackStart");
        itFilter.addAction("ethRetRemoteLoopBackStopProto");
        itFilter.addAction("ethRetJdsuloopDownProto");
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_loopback_test_detail;
    }

    @Override
    public void initViews() {
        super.initViews();
        startBtn = findViewById(R.id.start_btn);
        saveResultBtn = findViewById(R.id.save_result_btn);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager2 = findViewById(R.id.view_pager2);
        goBackBtn = findViewById(R.id.go_back_btn);

        stLabel = findViewById(R.id.stLabel);
        etLabel = findViewById(R.id.etLabel);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        startBtn.setOnClickListener(this::testStatusChanged);
        saveResultBtn.setOnClickListener(this::saveResult);
        goBackBtn.setOnClickListener(this::goBack);

        // The two listeners keep tab and page in step: swiping selects the matching tab, and
        // choosing a tab moves the pager to its position.
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabLayout.selectTab(tabLayout.getTabAt(position));
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager2.setCurrentItem(tabLayout.getSelectedTabPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void goBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // While a test runs, leaving is refused with a warning, so the user must stop the test
        // first.
        if (runningTesting) {
            AlertDialogUtils.showWarning(this, getString(R.string.warn), getString(R.string.Test_is_running_please_stop_first));
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void initDatas() {
        super.initDatas();
        // The order of this list is the page order, so tab positions map onto it by index.
        currentSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.loopBackSetting;
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new LoopbackSummaryFragment());
        fragments.add(new LoopbackErrorsFragment());
        fragments.add(new LoopbackAlarmsFragment());
        fragments.add(new LoopbackEventsFragment());
        fragments.add(new LoopbackTrafficFragment());
        fragments.add(new LoopbackDelayFragment());
        fragments.add(new LoopbackRatesFragment());

        // A limit of 7 equals the page count, so every page is kept created rather than only those
        // near the current one.
        viewPager2.setOffscreenPageLimit(7);
        viewPager2.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                // Returns the prebuilt instance for the position instead of creating a new one.
                return fragments.get(position);
            }

            @Override
            public int getItemCount() {
                return fragments.size();
            }
        });
    }

    private void saveResult(View v) {
        SaveResultSettings saveResultSettings = new SaveResultSettings();
        // The dialog's default file name is the current time in yyyyMMdd_HHmmss form.
        String name = DateUtils.getDateFormat("yyyyMMdd_HHmmss");
        // Runs when the dialog confirms. It copies the user's entries, adds the technician and
        // optional GPS data, and broadcasts LoopbackSaveResult, which this activity's own receiver
        // handles in processSaveResult.
        SaveResultDialog saveResultDialog = new SaveResultDialog(this, name, settings -> {
            saveResultSettings.setFileName(settings.getFileName());
            saveResultSettings.setJobId(settings.getCuurrentJobId());
            saveResultSettings.setAccountId(settings.getCuurrentAccount());
            saveResultSettings.setLocation(settings.getCuurrentLocation());
            saveResultSettings.setComment(settings.getCuurrentComments());

            UserSettings us = UserSettings.getInstance();
            saveResultSettings.setTechId(us.rserverSettings.techID);
            saveResultSettings.setTechName(us.rserverSettings.techName);

            // GPS fields are set only when a location is known; otherwise they keep the values of
            // a new SaveResultSettings.
            CurrentLocation currentLocation = us.currentLocation;
            if (currentLocation != null) {
                saveResultSettings.setGpsLat(currentLocation.obtainLatitude());
                saveResultSettings.setGpsLng(currentLocation.obtainLongitude());
                saveResultSettings.setGpsAlt(currentLocation.obtainAltitude());
            }

            Intent intent = new Intent("LoopbackSaveResult");
            intent.putExtra("save_settings", saveResultSettings);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        });
        FixedAlertDialog.showDialog(saveResultDialog, this);
    }

    private void testStatusChanged(View v) {
        // The progress indicator is shown on every tap and dismissed after three seconds, whatever
        // happens to the request.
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
        // Starting marks the test running before the loop-up request is sent on the executor, so
        // the button shows Stop immediately.
        if (!runningTesting) {
            NetboxMsgFormat.TestPortId testPortId = UserSettings.getInstance().allVeTestSettings.currentPortType;
            resetDatas();
            changeStartBtnStatus(true);
            App.getSharedInstance().getExecutor().execute(() -> CommunicationManager.getInstance()
                    .send_ethLoopUpProto(currentSetting, testPortId));
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(new Intent("LoopbackTestStarted"));
        } else {
            // Stopping sends loop-down in the background and resets the button right away, without
            // waiting for a reply.
            stopTest();
            changeStartBtnStatus(false);
        }
    }

    private void stopTest() {
        // The port is read on the calling thread, before any executor task runs.
        NetboxMsgFormat.TestPortId testPortId = UserSettings.getInstance().allVeTestSettings.currentPortType;
        App.getSharedInstance().getExecutor().execute(() -> {
            App.getSharedInstance().getExecutor().execute(() -> CommunicationManager.getInstance()
                    .send_ethLoopDownProto(testPortId));
        });
    }

    private void resetDatas() {
    }

    private void changeStartBtnStatus(boolean running) {
        // Also broadcasts UpdateVTestMenuState with the inverse flag, so menuState is true only
        // while no test runs.
        runningTesting = running;
        Intent it = new Intent("UpdateVTestMenuState");
        it.putExtra("menuState", !running);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
        if (running) {
            startBtn.setText(R.string.stop);
            startBtn.setBackgroundResource(R.mipmap.action_red);
        } else {
            startBtn.setText(R.string.btn_start);
            startBtn.setBackgroundResource(R.mipmap.action_green);
        }
    }

    private void processEFolderInfo(Intent intent) {
        // A new directory listing starts a new save: the expected file count comes from it, and
        // the finished count restarts at zero.
        currentResultDirectory = st_ResultDirectory.load(intent.getByteArrayExtra("msg"));
        currentResultFileCount = 0;
    }

    /**
     * Handles one intermediate chunk of a file; the first chunk of a file also creates its folder
     * under the save path and allocates the buffer.
     */
    private void processEFileBlock(Intent it) {
        byte[] msg = it.getByteArrayExtra("msg");
        if (msg == null) return;

        st_ResultFile file = st_ResultFile.load(msg);
        if (currentDownloadBytes == null) {
            String saveDir = ResultFileInfoManager.saveFilePath + file.szFolderName;
            File saveDirFile = new File(saveDir);
            // The folder is created only if its canonical path lies under the save directory.
            if (isInsideSaveDir(saveDirFile)) {
                saveDirFile.mkdirs();
            }
            // One 10 MiB buffer holds a whole file, so all chunks of one file together must fit in
            // that total.
            currentDownloadBytes = ByteBuffer.allocate(10 * 1024 * 1024);
        }
        // Each message starts with an st_ResultFile header of st_ResultFile.size bytes, and only
        // the bytes after it are payload; with a 200-byte header, a 1,000-byte message appends 800
        // bytes.
        if (msg.length > st_ResultFile.size) {
            int length = msg.length - st_ResultFile.size;
            currentDownloadBytes.put(msg, st_ResultFile.size, length);
        }
    }

    /**
     * Works like a block but also closes the file: any payload is appended, the buffer is written
     * to saveFilePath/folder/fileName, and the file is counted toward the directory total.
     */
    private void processEFileFinish(Intent it) {
        byte[] msg = it.getByteArrayExtra("msg");
        if (msg == null) return;

        st_ResultFile file = st_ResultFile.load(msg);
        if (currentDownloadBytes == null) {
            String saveDir = ResultFileInfoManager.saveFilePath + file.szFolderName;
            File saveDirFile = new File(saveDir);
            if (isInsideSaveDir(saveDirFile)) {
                saveDirFile.mkdirs();
            }
            currentDownloadBytes = ByteBuffer.allocate(10 * 1024 * 1024);
        }
        if (msg.length > st_ResultFile.size) {
            int length = msg.length - st_ResultFile.size;
            currentDownloadBytes.put(msg, st_ResultFile.size, length);
            String localPath = ResultFileInfoManager.saveFilePath + file.szFolderName + File.separator + file.szFileName;
            try {
                ((Buffer) currentDownloadBytes).flip();
                // flip set the limit to the bytes written and the position to zero, so after
                // chunks of 800 and 300 bytes readBytes is 1,100 bytes long.
                byte[] readBytes = new byte[currentDownloadBytes.limit() - currentDownloadBytes.position()];
                currentDownloadBytes.get(readBytes);
                File localFile = new File(localPath);
                if (isInsideSaveDir(localFile)) {
                    Files.write(readBytes, localFile);
                }
            } catch (IOException e) {
                currentDownloadBytes = null;
                loadinghide();
                AlertDialogUtils.showWarning(this, getString(R.string.error), getString(R.string.save_result_failed_please_try_again));
                return;
            }
        }

        // Cleared even when the finish carried no payload, so the next file starts a fresh buffer
        // and every finish whose file was written is counted.
        currentDownloadBytes = null;
        currentResultFileCount++;
        // Only an exact match with the directory's nFileCount completes the save. The result is
        // then recorded with paths relative to the save directory, such as "/R1/R1.html" and
        // "/R1/R1.xml" for a directory named R1.
        if (currentResultFileCount == currentResultDirectory.nFileCount) {
            String name = currentResultDirectory.szDirName;
            ResultFileInfo resultFileInfo = new ResultFileInfo();
            resultFileInfo.setName(name);
            NetboxMsgFormat.TestPortId currentPort = UserSettings.getInstance().allVeTestSettings.currentPortType;
            resultFileInfo.setPort(currentPort);

            resultFileInfo.setHtmlPath(File.separator + name + File.separator + name + ".html");
            //将与目录同名的结果文件重命名为.xml
            String path = ResultFileInfoManager.saveFilePath + file.szFolderName + File.separator + file.szFolderName;
            File currentPathFile = new File(path);
            File xmlPathFile = new File(path + ".xml");
            // For a folder R1, renames saveFilePath/R1/R1 to R1.xml, but only when both paths
            // resolve under the save directory.
            if (isInsideSaveDir(currentPathFile) && isInsideSaveDir(xmlPathFile)) {
                currentPathFile.renameTo(xmlPathFile);
            }

            resultFileInfo.setXmlPath(File.separator + name + File.separator + name + ".xml");

            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            resultFileInfo.setDate(f.format(new Date()));
            resultFileInfo.setTest(getString(R.string.loopback));
            ResultFileInfoManager.getInstance().addResultFileInfo(resultFileInfo);

            // Hides the indicator shown by processSaveResult, which stays visible until this point
            // across all downloads.
            loadinghide();
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. With a base of /s,
     * "/s/a/../b" becomes /s/b and passes, while "/s/../t" becomes /t and fails.
     */
    private static boolean isInsideSaveDir(File target) {
        try {
            String base = new File(ResultFileInfoManager.saveFilePath).getCanonicalPath();
            String path = target.getCanonicalPath();
            // The trailing separator stops a sibling such as /sx from matching a base of /s.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    private void processSaveResult(Intent it) {
        SaveResultSettings settings = (SaveResultSettings) it.getSerializableExtra("save_settings");
        if (settings == null) {
            return;
        }

        // The indicator stays up after a successful request. It is hidden only when the download
        // completes, on a write error, or on a failed or false request.
        progressHUD.setLabel(getString(R.string.saving));
        loadingShow();
        LoopbackTestDetailActivity activity = this;
        App.getSharedInstance().getExecutor().async(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return PlatformManager.getInstance().send_eSaveLoopbackResult(settings);
                    }
                }, new AsyncCallback<Boolean>() {
                    @Override
                    public void onStart(String threadName) {
                    }

                    @Override
                    public void onSuccess(Boolean result) {
                        // A false result hides the indicator and shows an error dialog; a true
                        // result leaves the eFolderInfo and file broadcasts to finish the save.
                        if (!result) {
                            loadinghide();
                            AlertDialog dialog = new AlertDialog.Builder(activity, R.style.BDAlertDialog)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.save_result_failed_please_try_again)
                                    .setNegativeButton(R.string.ok, null).create();
                            FixedAlertDialog.showDialog(dialog, activity);
                        }
                    }

                    @Override
                    public void onFailed(Throwable e) {
                        loadinghide();
                    }
                }
        );
    }

    /**
     * Shows the start and end values from each result message as "label: value" lines; the tab
     * fragments display the other result fields.
     */
    private void processEthRetLbresultProto(Intent it) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) it.getSerializableExtra("msg");
        if (msg == null) {
            return;
        }

        NetboxMsgLoopBack.proto_stEthLoopBackResult lbResult = msg.getLoopbackresult();
        String st = lbResult.getSt();
        stLabel.setText(String.format("%s: %s", getString(R.string.st), st));
        String et = lbResult.getEt();
        etLabel.setText(String.format("%s: %s", getString(R.string.et), et));
    }
}
