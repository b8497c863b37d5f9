/*
 * Runs the speed-test detail screen. A start press checks that the selected port has a passing IP
 * setup, then sends device commands for ping, HTTP download and HTTP upload; in most modes each
 * step is started by the broadcast handler that receives the previous step's final status. Status
 * messages arrive as local broadcasts on dataReceiver, which updates the two gauges, the speed
 * labels and the ping text, and copies stream 0's final figures into currentTestResult. The
 * runningTesting flag, written only through changeStartBtnStatus, decides whether a finished step
 * starts the next one. Saving turns that result, the port settings and OEM data into an HTML
 * report through JNIHelper, plus an XML summary, logo copies and screenshots, and registers the
 * files with ResultFileInfoManager.
 */
package com.rennebex.netbox.VTest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.collect.Lists;
import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.CommunicationManager;
import com.rennebex.netbox.Model.AllVeTestSettings;
import com.rennebex.netbox.Model.OoklaServerInfo;
import com.rennebex.netbox.Model.PortManager;
import com.rennebex.netbox.Model.PortSetupSetting;
import com.rennebex.netbox.Model.STV300ResultADVInfo;
import com.rennebex.netbox.Model.SaveResultSettings;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.Model.eEthAutoNego;
import com.rennebex.netbox.Model.eEthDuplexMode;
import com.rennebex.netbox.Model.eEthFlowControl_1G;
import com.rennebex.netbox.Model.eEthLineRate;
import com.rennebex.netbox.Model.eEthMDIMode;
import com.rennebex.netbox.Model.eEthPartnerStat;
import com.rennebex.netbox.Model.eEthPortMode;
import com.rennebex.netbox.Model.eEthPortType;
import com.rennebex.netbox.Model.stEthPortConfig;
import com.rennebex.netbox.Model.stEthPortConfig1GPort;
import com.rennebex.netbox.Model.stEthPortStatus;
import com.rennebex.netbox.Model.stIPC_SPEEDTEST_setup;
import com.rennebex.netbox.Model.stV300_OEMINFO_setting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgPort;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVTest;
import com.rennebex.netbox.R;
import com.rennebex.netbox.ResultFileInfoManager;
import com.rennebex.netbox.VTest.dialog.SaveResultDialog;
import com.rennebex.netbox.VTest.view.GradientCircleView;
import com.rennebex.netbox.bean.ResultFileInfo;
import com.rennebex.netbox.result.IPCSpeedTestResult;
import com.rennebex.netbox.result.MeasStepType;
import com.rennebex.netbox.result.V300FpgaDnStatus;
import com.rennebex.netbox.result.V300FpgaUpStatus;
import com.rennebex.netbox.utils.DateUtils;
import com.rennebex.netbox.utils.FormatUtil;
import com.rennebex.netbox.utils.IPUtil;
import com.rennebex.netbox.utils.JNIHelper;
import com.rennebex.netbox.utils.ThreadUtil;
import com.rennebex.netbox.widget.FixedAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VTestDetailMainFragment extends BaseFragment {
    static {
        // Runs once, when the class is first initialized; if the library cannot be found,
        // UnsatisfiedLinkError is thrown at that point, before any fragment instance exists.
        System.loadLibrary("native-lib");
    }

    /**
     * Pause in milliseconds placed between an init command and its start command, and between the
     * two stop commands in stopTest. ThreadUtil.sleep blocks the calling thread, which for the
     * broadcast handlers and button clicks is the main thread.
     */
    public static final int DELAY_MILLIS = 10;

    private ImageView mBack;
    private TextView pingStatusLabel;
    private TextView pingSpeedLabel;
    private Button startBtn;

    /**
     * Stays invisible during a run and is shown when the last step of stream 0 ends or the auto
     * test stops; resetDownloadUploadDatas hides it again.
     */
    private TextView completeHintLabel;

    /**
     * Visible only while stream 0 is on display, because only stream 0's figures reach
     * currentTestResult and the saved report.
     */
    private LinearLayout mSaveResult;

    private TextView downloadSpeedLabel;

    private TextView mDownloadSpeedMin;

    private TextView downloadMaxLabel;
    private TextView downloadSpeedMaxLabel;

    private TextView uploadSpeedLabel;

    private TextView mUploadSpeedMin;

    private TextView uploadMaxLabel;
    private TextView uploadSpeedMaxLabel;

    /**
     * Both gauges take a fraction of full scale, computed as the displayed rate divided by divisor
     * × 1000 in the status handlers.
     */
    private GradientCircleView uploadSpeedView;
    private GradientCircleView downloadSpeedView;

    /**
     * Index of the stream drawn on the gauges, changed by the VTestStreamIndexChanged broadcast.
     * Status messages for other streams are stored but drawn only after this index switches to
     * them.
     */
    private int currentStreamID = 0;
    /**
     * Five slots holding the latest download status message per stream id. They are prefilled with
     * default instances, so a stream that has sent nothing reads as zero rates; messages with
     * stream id 5 or above are dropped.
     */
    private List<NetboxMsgFormat.NetBoxMsgBuf> currentDnResults;
    private List<NetboxMsgFormat.NetBoxMsgBuf> currentUpResults;

    private AllVeTestSettings veTestSettings;
    /**
     * True from a successful start until stop or completion. Handlers check it before chaining the
     * next test step, so a status that arrives after the test was stopped does not start a
     * download or an upload.
     */
    private boolean runningTesting = false;

    private ImageView speedtest_logo_imageView;

    /**
     * Ping result with the lowest positive average seen since the last reset. It is null until the
     * first finished device ping, cleared by resetDatas, and overwritten when the auto test
     * reports the server it chose.
     */
    private NetboxMsgIP.proto_stIPC_PING_result fastNetgaugeServer;

    /**
     * Collects ping, download and upload figures for the current run; processSaveResult hands it
     * to the native report writer.
     */
    private IPCSpeedTestResult currentTestResult = new IPCSpeedTestResult();

    /**
     * Last server named by an OoklaPingServerChanged broadcast. processSaveResult reports its
     * name, host, port and sponsor when the auto test mode is selected.
     */
    private VeTestSetting currentOoklaAutoPingServer = new VeTestSetting();

    /**
     * Set by the constructor; when true, onCreateView presses start once, about a second after the
     * view is built.
     */
    private boolean autoStart = false;

    /**
     * Routes each broadcast action to its handler. Every action this class adds in
     * initNotifications has a case here, and any other action falls through to the base receiver.
     * Handlers run on the main thread, so they update views directly.
     */
    private BaseFragment.DataReceiver dataReceiver = new BaseFragment.DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The string switch throws NullPointerException on a null action; broadcasts matched
            // through an action filter always carry one.
            String action = intent.getAction();
            switch (action) {
                case "StartTesting":
                    resetDatas();
                    break;
                case "eRetCommonIppingProto":
                    processRetCommonIppingProto((NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg"));
                    break;
                case "SaveResult":
                    processSaveResult((SaveResultSettings) intent.getSerializableExtra("save_settings"));
                    break;
                case "OoklaPingServerChanged":
                    processOoklaPingServerChanged(intent);
                    break;
                case "ethRetNetgaugeAutoTestStatusProto":
                    processEthRetNetgaugeAutoTestStatusProto((NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg"));
                    break;
                case "ethRetHTTPDownloadStatusProto":
                    processEthRetHTTPDownloadStatusProto((NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg"));
                    break;
                case "VTestStreamIndexChanged":
                    processVTestStreamIndexChanged(intent.getIntExtra("currentStreamID", 0));
                    break;
                case "ShowFastOoklaPingValue":
                    processShowFastOoklaPingValue(intent);
                    break;
                case "ethRetHTTPUploadStatusProto":
                    processEthRetHTTPUploadStatusProto((NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg"));
                    break;
                case "ethRetFpgaPingProto":
                    processEthRetFpgaPingProto((NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg"));
                    break;
                default:
                    super.onReceive(context, intent);
                    break;
            }
        }
    };

    /**
     * Package-private constructor; the caller decides whether the test starts by itself once the
     * view exists.
     */
    VTestDetailMainFragment(boolean ats) {
        autoStart = ats;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vtest_detail_main;
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    /**
     * Adds this screen's actions to the base class's filter. StartTesting, OoklaPingServerChanged,
     * ShowFastOoklaPingValue and SaveResult are also sent by this class, so its own broadcasts
     * come back through dataReceiver.
     */
    @Override
    protected void initNotifications() {
        itFilter.addAction("eRetCommonIppingProto");
        itFilter.addAction("ethRetFpgaPingProto");
        itFilter.addAction("ethRetHTTPDownloadStatusProto");
        itFilter.addAction("ethRetHTTPUploadStatusProto");
        itFilter.addAction("SaveResult");
        itFilter.addAction("VTestStreamIndexChanged");
        itFilter.addAction("ethRetNetgaugeAutoTestStatusProto");
        itFilter.addAction("StartTesting");
        itFilter.addAction("OoklaPingServerChanged");
        itFilter.addAction("ShowFastOoklaPingValue");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The settings reference is taken before delegating to the base class, so any view setup
        // done there can read veTestSettings.currentPortType.
        veTestSettings = UserSettings.getInstance().allVeTestSettings;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (autoStart == true) {
            // The one-second wait runs off the main thread. The button press itself is posted back
            // to the main thread, and it is skipped if the fragment was detached in the meantime,
            // when getActivity() returns null.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ThreadUtil.sleep(1000);
                    FragmentActivity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(() -> testStatusChanged(startBtn));
                }
            }).start();
        }

        return view;
    }

    @Override
    public void initDatas() {
        super.initDatas();
        // The result lists must exist before the first status message arrives, because the
        // download and upload handlers index into them.
        resetResult();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The logo shows only for server selection mode 1 with test mode index 0, the auto-test
        // path. The max labels are refreshed because the port type may have changed while the
        // screen was away.
        if (veTestSettings.currentSetting.serverSelectionMode == 1 &&
                veTestSettings.currentSetting.netguageTestModeIndex == 0) {
            speedtest_logo_imageView.setVisibility(View.VISIBLE);
        } else {
            speedtest_logo_imageView.setVisibility(View.GONE);
        }

        updateSpeedMax(veTestSettings.currentPortType);
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        initComponents(view);

        updateSpeedMax(veTestSettings.currentPortType);
    }

    private void resetResult() {
        initDownloadResult();
        initUploadResult();
    }

    private void initDownloadResult() {
        // Five default instances, one for each stream id from 0 to 4. Lists.newArrayList returns a
        // mutable ArrayList, so the handlers can replace slots with set().
        currentDnResults = Lists.newArrayList(NetboxMsgFormat.NetBoxMsgBuf.getDefaultInstance(),
                NetboxMsgFormat.NetBoxMsgBuf.getDefaultInstance(),
                NetboxMsgFormat.NetBoxMsgBuf.getDefaultInstance(),
                NetboxMsgFormat.NetBoxMsgBuf.getDefaultInstance(),
                NetboxMsgFormat.NetBoxMsgBuf.getDefaultInstance());
    }

    private void initUploadResult() {
        currentUpResults = Lists.newArrayList(NetboxMsgFormat.NetBoxMsgBuf.getDefaultInstance(),
                NetboxMsgFormat.NetBoxMsgBuf.getDefaultInstance(),
                NetboxMsgFormat.NetBoxMsgBuf.getDefaultInstance(),
                NetboxMsgFormat.NetBoxMsgBuf.getDefaultInstance(),
                NetboxMsgFormat.NetBoxMsgBuf.getDefaultInstance());
    }

    /**
     * The labels show the port maximum times 1000, as String.valueOf renders a double: eSFP_25
     * gives 2.5 × 1000 = "2500.0", and eRJ45_3 gives "3000.0".
     */
    private void updateSpeedMax(NetboxMsgFormat.TestPortId type) {
        double speedMax = getMaxSpeed(type);
        String speedMaxString = String.valueOf(speedMax * 1000);
        downloadSpeedMaxLabel.setText(speedMaxString);
        uploadSpeedMaxLabel.setText(speedMaxString);
    }

    private void initComponents(final View view) {
        // The view ids must match those in fragment_vtest_detail_main, or the casts and later
        // setText calls fail.
        mBack = (ImageView) view.findViewById(R.id.back);
        pingStatusLabel = (TextView) view.findViewById(R.id.ping_text_view);
        pingSpeedLabel = (TextView) view.findViewById(R.id.speed_text_view);
        startBtn = (Button) view.findViewById(R.id.start_btn);

        mSaveResult = (LinearLayout) view.findViewById(R.id.save_result);

        downloadSpeedLabel = (TextView) view.findViewById(R.id.download_speed);
        mDownloadSpeedMin = (TextView) view.findViewById(R.id.download_speed_min);
        downloadSpeedMaxLabel = (TextView) view.findViewById(R.id.download_speed_max);

        uploadSpeedLabel = (TextView) view.findViewById(R.id.upload_speed);
        mUploadSpeedMin = (TextView) view.findViewById(R.id.upload_speed_min);
        uploadSpeedMaxLabel = (TextView) view.findViewById(R.id.upload_speed_max);

        completeHintLabel = (TextView) view.findViewById(R.id.complete_hint);
        completeHintLabel.setVisibility(View.INVISIBLE);

        uploadSpeedView = (GradientCircleView) view.findViewById(R.id.upload_percent);
        downloadSpeedView = (GradientCircleView) view.findViewById(R.id.download_percent);

        downloadMaxLabel = (TextView) view.findViewById(R.id.downloadMaxLabel);
        uploadMaxLabel = (TextView) view.findViewById(R.id.uploadMaxLabel);

        speedtest_logo_imageView = (ImageView) view.findViewById(R.id.speedtest_logo_imageView);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        mBack.setOnClickListener(this::onBack);
        startBtn.setOnClickListener(this::testStatusChanged);
        mSaveResult.setOnClickListener(this::onSaveResult);
    }

    // notification handler

    private void processRetCommonIppingProto(NetboxMsgFormat.NetBoxMsgBuf msg) {
        // Handles the plain ping used for server selection mode 0. A final pass or fail copies the
        // whole result into currentTestResult.pinginfo, and a running test then moves on to the
        // download whichever way the ping ended.
        if (msg == null) {
            return;
        }
        NetboxMsgIP.proto_stIPC_PING_result rtp_result = msg.getIpPingResult();
        NetboxMsgIP.proto_meas_step_type overall_step = rtp_result.getOverallStep();
        switch (overall_step) {
            case proto_em_step_inprogress:
                // The raw round-trip value is divided by 1000 before two-place formatting; a value
                // of 12345, for example, becomes 12.345 before formatting.
                String rtpCurString = FormatUtil.formatDouble((double) rtp_result.getRtpCur() * 1.0 / 1000,
                        2);
                pingSpeedLabel.setText(rtpCurString);
                break;
            case proto_em_step_pass:
            case proto_em_step_fail:
                String rtpAvgString = FormatUtil.formatDouble((double) rtp_result.getRtpAvg() * 1.0 / 1000,
                        2);
                pingSpeedLabel.setText(rtpAvgString);

                // Any final step other than fail is recorded as pass; this branch is only reached
                // for pass or fail.
                if (overall_step == NetboxMsgIP.proto_meas_step_type.proto_em_step_fail) {
                    currentTestResult.pinginfo.overall_step = MeasStepType.em_step_fail;
                } else {
                    currentTestResult.pinginfo.overall_step = MeasStepType.em_step_pass;
                }
                currentTestResult.pinginfo.use_inet6 = rtp_result.getUseInet6();
                currentTestResult.pinginfo.dst_addr4 = IPUtil.getIPV4ByName(rtp_result.getDstAddr4());
                currentTestResult.pinginfo.dst_addr6 = IPUtil.getIPV6ByName(rtp_result.getDstAddr6());

                currentTestResult.pinginfo.pkt_sent = rtp_result.getPktSent();
                currentTestResult.pinginfo.pkt_recv = rtp_result.getPktRecv();
                currentTestResult.pinginfo.pkt_unreach_net = rtp_result.getPktUnreachNet();
                currentTestResult.pinginfo.pkt_unreach_host = rtp_result.getPktUnreachHost();
                currentTestResult.pinginfo.pkt_unreach_port = rtp_result.getPktUnreachPort();
                currentTestResult.pinginfo.pkt_miss = rtp_result.getPktMiss();
                currentTestResult.pinginfo.rtp_avg = rtp_result.getRtpAvg();
                currentTestResult.pinginfo.rtp_cur = rtp_result.getRtpCur();
                currentTestResult.pinginfo.rtp_max = rtp_result.getRtpMax();
                currentTestResult.pinginfo.rtp_min= rtp_result.getRtpMin();

                if (runningTesting == true) {
                    startDownload();
                }
                break;
        }
    }

    /**
     * Handles the device ping used when serverSelectionMode is 1. It shows the current or average
     * round trip and keeps fastNetgaugeServer as the best result so far, copying that result into
     * the saved ping info. The download starts only when the test is running and the mode index is
     * not 0; otherwise goNextPing is raised.
     */
    private void processEthRetFpgaPingProto(NetboxMsgFormat.NetBoxMsgBuf msg) {
        if (msg == null) {
            return;
        }
        NetboxMsgIP.proto_stIPC_PING_result rtp_result = msg.getIpPingResult();

        NetboxMsgIP.proto_meas_step_type overall_step = rtp_result.getOverallStep();
        switch (overall_step) {
            case proto_em_step_inprogress:
                String rtpCurString = FormatUtil.formatDouble((double) rtp_result.getRtpCur()* 1.0 / 1000,
                        2);
                pingSpeedLabel.setText(rtpCurString);
                break;
            case proto_em_step_pass:
            case proto_em_step_fail:
                String rtpAvgString = FormatUtil.formatDouble((double) rtp_result.getRtpAvg()* 1.0 / 1000,
                        2);
                pingSpeedLabel.setText(rtpAvgString);
                // The first final result seeds the best-server record even if it failed, so the
                // comparison below always has a stored value to compare against.
                if (fastNetgaugeServer == null) {
                    fastNetgaugeServer = rtp_result;
                    updatePingServerInfo(rtp_result);
                }

                if (overall_step == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                    // A later pass replaces the record only with a strictly smaller positive
                    // average. For example, 8000 beats a stored 9500, while 0 or another 9500
                    // keeps the old record.
                    if (rtp_result.getRtpAvg() > 0 && rtp_result.getRtpAvg() < fastNetgaugeServer.getRtpAvg()) {
                        fastNetgaugeServer = rtp_result;

                        updatePingServerInfo(rtp_result);
                    }
                }

                if (runningTesting == true) {
                    if (veTestSettings.currentSetting.netguageTestModeIndex != 0) {
                        startDownload();
                    } else {
                        goNextPing = true;
                    }
                } else {
                    goNextPing = true;
                }
                break;
        }
    }

    /**
     * Copies every ping field into currentTestResult.pinginfo. The step is recorded as pass unless
     * it is exactly fail, so an in-progress result counts as pass. Addresses are converted through
     * IPUtil by name. It is called for the best device-ping server, while
     * processRetCommonIppingProto performs the same copy inline.
     */
    private void updatePingServerInfo(NetboxMsgIP.proto_stIPC_PING_result rtp_result)
    {
        if (rtp_result.getOverallStep() == NetboxMsgIP.proto_meas_step_type.proto_em_step_fail) {
            currentTestResult.pinginfo.overall_step = MeasStepType.em_step_fail;
        } else {
            currentTestResult.pinginfo.overall_step = MeasStepType.em_step_pass;
        }
        currentTestResult.pinginfo.use_inet6 = rtp_result.getUseInet6();
        currentTestResult.pinginfo.dst_addr4 = IPUtil.getIPV4ByName(rtp_result.getDstAddr4());
        currentTestResult.pinginfo.dst_addr6 = IPUtil.getIPV6ByName(rtp_result.getDstAddr6());

        currentTestResult.pinginfo.pkt_sent = rtp_result.getPktSent();
        currentTestResult.pinginfo.pkt_recv = rtp_result.getPktRecv();
        currentTestResult.pinginfo.pkt_unreach_net = rtp_result.getPktUnreachNet();
        currentTestResult.pinginfo.pkt_unreach_host = rtp_result.getPktUnreachHost();
        currentTestResult.pinginfo.pkt_unreach_port = rtp_result.getPktUnreachPort();
        currentTestResult.pinginfo.pkt_miss = rtp_result.getPktMiss();
        currentTestResult.pinginfo.rtp_avg = rtp_result.getRtpAvg();
        currentTestResult.pinginfo.rtp_cur = rtp_result.getRtpCur();
        currentTestResult.pinginfo.rtp_max = rtp_result.getRtpMax();
        currentTestResult.pinginfo.rtp_min= rtp_result.getRtpMin();
    }

    /**
     * Zeroes both gauges and labels and replaces the five-slot lists with defaults. A stream view
     * switched to later then shows 0.00 instead of figures from the previous server. It runs at
     * each new auto-test server step as well as on a full reset.
     */
    private void resetDownloadUploadDatas() {
        downloadSpeedLabel.setText("0.0");
        downloadMaxLabel.setText(String.format("%s: 0.0", getString(R.string.max)));
        downloadSpeedView.setPercent(0.0f);
        uploadSpeedLabel.setText("0.0");
        uploadMaxLabel.setText(String.format("%s: 0.0", getString(R.string.max)));
        uploadSpeedView.setPercent(0.0f);
        completeHintLabel.setVisibility(View.INVISIBLE);
        resetResult();
    }

    /**
     * Runs on the StartTesting broadcast sent by testStatusChanged. Besides the download and
     * upload reset, it clears the ping text and forgets the best device-ping server, so the next
     * run chooses afresh.
     */
    private void resetDatas() {
        pingStatusLabel.setText("PING");
        pingSpeedLabel.setText("0.0");
        fastNetgaugeServer = null;
        resetDownloadUploadDatas();
    }


    /**
     * Stores every download status in its stream's slot and redraws the gauge when that stream is
     * on display. For stream 0 only, it also reacts to the end of the download: it may start the
     * upload, and it copies the final figures into currentTestResult.downinfo.
     */
    private void processEthRetHTTPDownloadStatusProto(NetboxMsgFormat.NetBoxMsgBuf msg) {
        if (msg == null) {
            return;
        }

        NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO test_result = msg.getHttpDnResult();

        // Stream ids of 5 and above have no slot and are dropped here, before set() could throw
        // IndexOutOfBoundsException.
        if (test_result.getStreamId() >= currentDnResults.size()) {
            return;
        }

        int stream_id = test_result.getStreamId();
        currentDnResults.set(stream_id, msg);

        if (stream_id == currentStreamID) {
            NetboxMsgFormat.TestPortId currentPortType = veTestSettings.currentPortType;
            // Full scale of the gauge, in thousands: stream 0 uses the port maximum from
            // getMaxSpeed (eRJ45_2 gives 2), and other streams use 2.5 on eSFP_25 and 1 otherwise.
            double divisor = 1.0;
            if (stream_id == 0) {
                divisor = getMaxSpeed(currentPortType);
            } else {
                if (currentPortType == NetboxMsgFormat.TestPortId.eSFP_25) {
                    divisor = 2.5;
                } else {
                    divisor = 1.0;
                }
            }
            NetboxMsgVTest.proto_V300_FPGA_DN_STATUS status = test_result.getStatus();
            switch (status) {
                case V300_FPGA_DN_STATUS_DOWNLOADING_proto:
                    // The rate times 8, divided by one million, gives the displayed figure;
                    // dividing that by divisor × 1000 gives the gauge fraction. With divisor 1 and
                    // an average of 62,500,000, the label shows 500.00 and the gauge reaches 0.5.
                    double percent = (test_result.getRxLinerateAvg() * 8.0 / 1000 / 1000) / (divisor * 1000);
                    downloadSpeedView.setPercent(percent);

                    String rxLinerateString = FormatUtil.formatDouble(test_result.getRxLinerateAvg() * 8.0 / 1000 / 1000, 2);
                    downloadSpeedLabel.setText(rxLinerateString);

                    String maxLinerateString = FormatUtil.formatDouble(test_result.getRxLinerateMax() * 8.0 / 1000 / 1000, 2);
                    downloadMaxLabel.setText(String.format("%s: %s", getString(R.string.max), maxLinerateString));
                    break;
                case V300_FPGA_DN_STATUS_RESOLVE_FAILED_proto:
                case V300_FPGA_DN_STATUS_CONECT_FAILED_proto:
                case V300_FPGA_DN_STATUS_GET_RESPONSE_FAILED_proto:
                case V300_FPGA_DN_STATUS_DOWNLOAD_FAILED_proto:
                // Failure and done statuses draw the same final numbers as an in-progress update.
                // A status in neither list leaves the view untouched.
                case V300_FPGA_DN_STATUS_DOWNLOAD_DONE_proto:
                    double percent1 = (test_result.getRxLinerateAvg() * 8.0 / 1000 / 1000) / (divisor * 1000);
                    downloadSpeedView.setPercent(percent1);

                    downloadSpeedLabel.setText(FormatUtil.formatDouble(test_result.getRxLinerateAvg() * 8.0 / 1000 / 1000, 2));

                    downloadMaxLabel.setText(String.format("%s: %s", getString(R.string.max), FormatUtil.formatDouble(test_result.getRxLinerateMax() * 8.0 / 1000 / 1000, 2)));
                    break;
            }
        }

        // Only stream 0 drives control flow and fills the saved result; the other streams affect
        // the display alone.
        if (stream_id == 0) {
            NetboxMsgVTest.proto_V300_FPGA_DN_STATUS status = test_result.getStatus();
            switch (status) {
                case V300_FPGA_DN_STATUS_DOWNLOADING_proto:
                    break;
                case V300_FPGA_DN_STATUS_RESOLVE_FAILED_proto:
                case V300_FPGA_DN_STATUS_CONECT_FAILED_proto:
                case V300_FPGA_DN_STATUS_GET_RESPONSE_FAILED_proto:
                case V300_FPGA_DN_STATUS_DOWNLOAD_FAILED_proto:
                case V300_FPGA_DN_STATUS_DOWNLOAD_DONE_proto:
                    VeTestSetting currentVeTestSetting = veTestSettings.currentSetting;
                    NetboxMsgFormat.TestPortId currentPortType = veTestSettings.currentPortType;
                    // the netgauge auto test runs its own upload
                    if (runningTesting == true &&
                            (currentVeTestSetting.netguageTestModeIndex != 0 || currentVeTestSetting.serverSelectionMode == 0)) {
                        // The address family comes from the port's IP mode, where 1 means IPv6.
                        // When the ping left no address of that family, the server address from
                        // this status fills it, because startUpload reuses the ping address as the
                        // upload target.
                        boolean isIpv6 = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(currentPortType).currentSetting.mode == 1;

                        if (isIpv6 == true) {
                            if (currentTestResult.pinginfo.dst_addr6 == null) {
                                currentTestResult.pinginfo.dst_addr6 = IPUtil.getIPV6ByName(test_result.getServerStrIp());
                            }
                        } else {
                            if (currentTestResult.pinginfo.dst_addr4 == null) {
                                currentTestResult.pinginfo.dst_addr4 = IPUtil.getIPV4ByName(test_result.getServerStrIp());
                            }
                        }

                        startUpload();
                    }

                    // Recorded even when the test was stopped or no upload was started, so a later
                    // save holds the last final download of stream 0. The status is carried into
                    // V300FpgaDnStatus by its numeric value.
                    currentTestResult.downinfo.status = V300FpgaDnStatus.forNumber(status.getNumber());
                    currentTestResult.downinfo.addr_resolve_time = test_result.getAddrResolveTime();
                    currentTestResult.downinfo.connection_time = test_result.getConnectionTime();
                    currentTestResult.downinfo.data_trans_time = test_result.getDataTransTime();
                    currentTestResult.downinfo.downloaded_bytes = test_result.getDownloadedBytes();
                    currentTestResult.downinfo.pause_frame = test_result.getPauseFrame();
                    currentTestResult.downinfo.instant_v_cur = test_result.getInstantVCur();
                    currentTestResult.downinfo.instant_v_max = test_result.getInstantVMax();
                    currentTestResult.downinfo.instant_v_min = test_result.getInstantVMin();
                    currentTestResult.downinfo.average_v = test_result.getAverageV();
                    currentTestResult.downinfo.rx_linerate_cur = test_result.getRxLinerateCur();
                    currentTestResult.downinfo.rx_linerate_min = test_result.getRxLinerateMin();
                    currentTestResult.downinfo.rx_linerate_max = test_result.getRxLinerateMax();
                    currentTestResult.downinfo.rx_linerate_avg = test_result.getRxLinerateAvg();
                    break;
            }
        }
    }


    /**
     * Mirrors the download handler for upload statuses. It stores each status in its slot and
     * redraws the gauge for the displayed stream. For stream 0 it handles the end of the test and
     * copies the figures into currentTestResult.upinfo.
     */
    private void processEthRetHTTPUploadStatusProto(NetboxMsgFormat.NetBoxMsgBuf msg) {
        if (msg == null) {
            return;
        }

        NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO test_result = msg.getHttpUpResult();

        if (test_result.getStreamId() >= currentUpResults.size()) {
            return;
        }

        NetboxMsgFormat.TestPortId currentPortType = veTestSettings.currentPortType;

        int stream_id = test_result.getStreamId();
        currentUpResults.set(stream_id, msg);

        if (stream_id == currentStreamID) {
            // Uses the same full-scale rule as the download gauge, so both gauges of one stream
            // share a scale.
            double divisor = 1.0;
            if (stream_id == 0) {
                divisor = getMaxSpeed(currentPortType);
            } else {
                if (currentPortType == NetboxMsgFormat.TestPortId.eSFP_25) {
                    divisor = 2.5;
                } else {
                    divisor = 1.0;
                }
            }
            NetboxMsgVTest.proto_V300_FPGA_UP_STATUS status = test_result.getStatus();
            switch (status) {
                case V300_FPGA_UP_STATUS_UPLOADING_proto:
                    double percent = (test_result.getTxLinerateAvg() * 8.0 / 1000 / 1000) / (divisor * 1000);
                    uploadSpeedView.setPercent(percent);
                    uploadSpeedLabel.setText(FormatUtil.formatDouble(test_result.getTxLinerateAvg() * 8.0 / 1000 / 1000, 2));

                    uploadMaxLabel.setText(
                            String.format("%s: %s", getString(R.string.max),
                                    FormatUtil.formatDouble(test_result.getTxLinerateMax() * 8.0 / 1000 / 1000, 2)));
                    break;
                case V300_FPGA_UP_STATUS_RESOLVE_FAILED_proto:
                case V300_FPGA_UP_STATUS_CONECT_FAILED_proto:
                case V300_FPGA_UP_STATUS_GET_RESPONSE_FAILED_proto:
                case V300_FPGA_UP_STATUS_UPLOAD_FAILED_proto:
                case V300_FPGA_UP_STATUS_UPLOAD_DONE_proto:
                    double percent1 = (test_result.getTxLinerateAvg() * 8.0 / 1000 / 1000) / (divisor * 1000);
                    uploadSpeedView.setPercent(percent1);

                    uploadSpeedLabel.setText(FormatUtil.formatDouble(test_result.getTxLinerateAvg() * 8.0 / 1000 / 1000, 2));

                    uploadMaxLabel.setText(
                            String.format("%s: %s", getString(R.string.max),
                                    FormatUtil.formatDouble(test_result.getTxLinerateMax() * 8.0 / 1000 / 1000, 2)));
                    break;
            }
        }
        // There is no uploading case here, so an in-progress status on stream 0 does nothing
        // beyond the redraw above.
        if (stream_id == 0) {
            NetboxMsgVTest.proto_V300_FPGA_UP_STATUS status = test_result.getStatus();
            switch (status) {
                case V300_FPGA_UP_STATUS_RESOLVE_FAILED_proto:
                case V300_FPGA_UP_STATUS_CONECT_FAILED_proto:
                case V300_FPGA_UP_STATUS_GET_RESPONSE_FAILED_proto:
                case V300_FPGA_UP_STATUS_UPLOAD_FAILED_proto:
                case V300_FPGA_UP_STATUS_UPLOAD_DONE_proto:
                    // the test is complete unless the netgauge auto test is running
                    if (UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode != 1 ||
                            UserSettings.getInstance().allVeTestSettings.currentSetting.netguageTestModeIndex != 0) {
                        completeHintLabel.setVisibility(View.VISIBLE);
                        changeStartBtnStatus(false);
                    }

                    // Filled whether or not the completion hint was shown, as on the download
                    // side. The status number maps into V300FpgaUpStatus by value.
                    currentTestResult.upinfo.status = V300FpgaUpStatus.forNumber(status.getNumber());
                    currentTestResult.upinfo.connection_time = test_result.getConnectionTime();
                    currentTestResult.upinfo.data_trans_time = test_result.getDataTransTime();
                    currentTestResult.upinfo.uploaded_bytes = test_result.getUploadedBytes();
                    currentTestResult.upinfo.pause_frame = test_result.getPauseFrame();
                    currentTestResult.upinfo.instant_v_cur = test_result.getInstantVCur();
                    currentTestResult.upinfo.instant_v_min = test_result.getInstantVMin();
                    currentTestResult.upinfo.instant_v_max = test_result.getInstantVMax();
                    currentTestResult.upinfo.average_v = test_result.getAverageV();
                    currentTestResult.upinfo.tx_linerate_cur = test_result.getTxLinerateCur();
                    currentTestResult.upinfo.tx_linerate_min = test_result.getTxLinerateMin();
                    currentTestResult.upinfo.tx_linerate_max = test_result.getTxLinerateMax();
                    currentTestResult.upinfo.tx_linerate_avg = test_result.getTxLinerateAvg();
                    break;
            }
        }
    }

    /**
     * Follows the auto test that the device runs. On ping or download progress, it looks up the
     * configured server whose numeric id matches the reported one, resets the gauges, and
     * broadcasts that server as current. When the download starts, it also adopts the reported
     * ping as the best result and broadcasts its value. A stop or a list failure ends the run.
     */
    private void processEthRetNetgaugeAutoTestStatusProto(NetboxMsgFormat.NetBoxMsgBuf msg) {
        if (msg == null) {
            return;
        }

        NetboxMsgVTest.proto_NETGAUGE_AUTOTEST_STATUS status = msg.getNetgaugeAutoTestResult().getStatus();
        VeTestSetting autoTestVeTestSetting = null;
        switch (status) {
            case NETGAUGE_AUTOTEST_PING_INPROGESS_proto:
                for (VeTestSetting groupVeTestSetting : veTestSettings.netgaugeSettingGroups) {
                    // Server ids are stored as strings; a non-numeric id makes parseInt throw
                    // NumberFormatException out of the receiver.
                    int groupSeverID = Integer.parseInt(groupVeTestSetting.netguageTestServerID);
                    if (groupSeverID == msg.getNetgaugeAutoTestResult().getServerId()) {
                        autoTestVeTestSetting = groupVeTestSetting;
                        break;
                    }
                }

                // An id with no configured group ends the handler before anything is reset, so the
                // display keeps the previous server.
                if (autoTestVeTestSetting == null) {
                    return;
                }

                // Each new server step starts from zeroed gauges, so figures from the previous
                // server are not shown against the new one.
                resetDownloadUploadDatas();

                Intent intent1 = new Intent("OoklaPingServerChanged");
                intent1.putExtra("RESULT_OOKLA_PING_SERVER_CHANGED", autoTestVeTestSetting);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent1);
                break;
            case NETGAUGE_AUTOTEST_DOWNLOAD_INPROGESS_proto:
                for (VeTestSetting groupVeTestSetting : veTestSettings.netgaugeSettingGroups) {
                    int groupSeverID = Integer.parseInt(groupVeTestSetting.netguageTestServerID);
                    if (groupSeverID == msg.getNetgaugeAutoTestResult().getServerId()) {
                        autoTestVeTestSetting = groupVeTestSetting;
                        break;
                    }
                }

                if (autoTestVeTestSetting == null) {
                    return;
                }

                resetDownloadUploadDatas();

                // The ping carried with the download step replaces any best server chosen locally,
                // so the saved ping info names the server the device is testing.
                fastNetgaugeServer = msg.getNetgaugeAutoTestResult().getPingResult();
                updatePingServerInfo(fastNetgaugeServer);

                // Received back by this fragment in processShowFastOoklaPingValue, which shows the
                // pass state and the average round trip.
                Intent ipingintent = new Intent("ShowFastOoklaPingValue");
                ipingintent.putExtra("msg", msg.getNetgaugeAutoTestResult().getPingResult());
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(ipingintent);

                Intent intent = new Intent("OoklaPingServerChanged");
                intent.putExtra("RESULT_OOKLA_PING_SERVER_CHANGED", autoTestVeTestSetting);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                break;
            case NETGAUGE_AUTOTEST_STOP_proto:
            case NETGAUGE_AUTOTEST_GET_LIST_FAILED_proto:
                // No result is copied here. The run ends, the hint appears and the button returns
                // to start.
                completeHintLabel.setVisibility(View.VISIBLE);
                changeStartBtnStatus(false);
                break;
        }
    }

    /**
     * Redraws both gauges from the stored slots for the chosen stream; only stream 0 offers
     * saving. The index must be between 0 and 4, or get() throws IndexOutOfBoundsException.
     */
    private void processVTestStreamIndexChanged(int index) {
        currentStreamID = index;

        NetboxMsgFormat.TestPortId currentPortType = veTestSettings.currentPortType;
        double divisor = 1.0;
        NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO test_result = currentDnResults.get(index).getHttpDnResult();
        if (index == 0) {
            divisor = getMaxSpeed(currentPortType);
            mSaveResult.setVisibility(View.VISIBLE);
        } else {
            mSaveResult.setVisibility(View.INVISIBLE);
            if (currentPortType == NetboxMsgFormat.TestPortId.eSFP_25) {
                divisor = 2.5;
            } else {
                divisor = 1;
            }
        }

        // A slot that has never been filled holds a default instance, so its rates read 0 and the
        // gauges show zero.
        int rx_linerate_avg = test_result.getRxLinerateAvg();
        int rx_linerate_max = test_result.getRxLinerateMax();
        double percent = (rx_linerate_avg * 8.0 / 1000 / 1000) / (divisor * 1000);

        downloadSpeedView.setPercent(percent);
        downloadSpeedLabel.setText(FormatUtil.formatDouble(rx_linerate_avg * 8.0 / 1000 / 1000, 2));

        downloadMaxLabel.setText(String.format("MAX: %s", FormatUtil.formatDouble(rx_linerate_max * 8.0 / 1000 / 1000, 2)));

        NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO up_result = currentUpResults.get(index).getHttpUpResult();
        int tx_linerate_avg = up_result.getTxLinerateAvg();
        int tx_linerate_max = up_result.getTxLinerateMax();
        percent = (tx_linerate_avg * 8.0 / 1000 / 1000) / (divisor * 1000);

        uploadSpeedView.setPercent(percent);

        uploadSpeedLabel.setText(FormatUtil.formatDouble(tx_linerate_avg * 8.0 / 1000 / 1000, 2));
        uploadMaxLabel.setText(String.format("MAX: %s", FormatUtil.formatDouble(tx_linerate_max * 8.0 / 1000 / 1000, 2)));

        // The full-scale labels follow the stream: on eSFP_25, stream 2 shows "2500.0", and on any
        // RJ45 port it shows "1000.0".
        String speedMaxString = String.valueOf(divisor * 1000);
        downloadSpeedMaxLabel.setText(speedMaxString);
        uploadSpeedMaxLabel.setText(speedMaxString);
    }

    /**
     * Runs on the SaveResult broadcast from onSaveResult's dialog. It fills OEM info, per-port
     * configuration and link status, and the server setup, then writes the HTML report through
     * JNIHelper. After that it copies the logos, renders the gauge and chart images, writes the
     * XML summary and records the file set with ResultFileInfoManager. A null settings object ends
     * it before any file is touched.
     */
    private void processSaveResult(SaveResultSettings settings) {
        if (settings == null) {
            return;
        }
        stV300_OEMINFO_setting oeminfoSetting = new stV300_OEMINFO_setting();

        // OEM fields are copied only once OEM info exists. The MAC string is read as six hex
        // groups joined by "-": for example, "00-1A-2B-3C-4D-5E" gives bytes 0x00 through 0x5E.
        // Any other group count leaves mac_address as created, and a non-hex group makes parseInt
        // throw NumberFormatException.
        if (UserSettings.getInstance().oemInfo != null) {
            oeminfoSetting.b_macaddress = UserSettings.getInstance().oemInfo.getBMacaddress();
            oeminfoSetting.b_platformsoftwareversion = UserSettings.getInstance().oemInfo.getBPlatformsoftwareversion();
            oeminfoSetting.b_savetime = 1;
            oeminfoSetting.b_specialmark = UserSettings.getInstance().oemInfo.getBSpecialmark();
            oeminfoSetting.b_serialnumber = UserSettings.getInstance().oemInfo.getBSerialnumber();
            oeminfoSetting.b_softwareversion = UserSettings.getInstance().oemInfo.getBSoftwareversion();

            String mMacAddress = UserSettings.getInstance().oemInfo.getMacAddress();
            String[] macs =mMacAddress.split("-");
            if(macs.length == 6){

                oeminfoSetting.mac_address[0] = (byte)Integer.parseInt(macs[0],16);
                oeminfoSetting.mac_address[1] = (byte)Integer.parseInt(macs[1],16);
                oeminfoSetting.mac_address[2] = (byte)Integer.parseInt(macs[2],16);
                oeminfoSetting.mac_address[3] = (byte)Integer.parseInt(macs[3],16);
                oeminfoSetting.mac_address[4] = (byte)Integer.parseInt(macs[4],16);
                oeminfoSetting.mac_address[5] = (byte)Integer.parseInt(macs[5],16);
            }

            oeminfoSetting.serial_number = UserSettings.getInstance().oemInfo.getSerialNumber();
            oeminfoSetting.software_version = UserSettings.getInstance().oemInfo.getSoftwareVersion();
            oeminfoSetting.platform_software_version = UserSettings.getInstance().oemInfo.getPlatformSoftwareVersion();
            // Seconds since the epoch, from the millisecond clock divided by 1000.
            oeminfoSetting.save_time = new Date().getTime() / 1000;
        }
        STV300ResultADVInfo advInfoSetting = settings.getAdvInfo();

        stIPC_SPEEDTEST_setup setup = new stIPC_SPEEDTEST_setup();
        ArrayList<stEthPortConfig> ethPortConfigs = new ArrayList<>();
        ArrayList<stEthPortStatus> ethPortStatuses = new ArrayList<>();
        OoklaServerInfo currentOoklaServerInfo = new OoklaServerInfo();

        // Only the RJ45 and SFP port types add entries; any other type saves an empty port list
        // with count 0.
        NetboxMsgFormat.TestPortId currentPortType = UserSettings.getInstance().allVeTestSettings.currentPortType;
        if (currentPortType == NetboxMsgFormat.TestPortId.eRJ45_1 ||
                currentPortType == NetboxMsgFormat.TestPortId.eRJ45_2 ||
                currentPortType == NetboxMsgFormat.TestPortId.eRJ45_3 ||
                currentPortType == NetboxMsgFormat.TestPortId.eRJ45_4) {
            // For RJ45, every port from index 0 up to the selected port's number, inclusive, is
            // saved, so portSetupSettings and portStatus must hold at least that many entries.
            final int endIndex = UserSettings.getInstance().allVeTestSettings.currentPortType.getNumber();
            for (int i = 0; i < (endIndex + 1); i++) {
                // save all ports
                stEthPortConfig portConfig = new stEthPortConfig();

                PortSetupSetting currentPortSetupSetting = UserSettings.getInstance().allPortSetupSettings.portSetupSettings[i].currentSetting;
                portConfig.type = eEthPortType.eEthPORTTYPE_1G;
                portConfig.portid = i;
                portConfig._1GPort = new stEthPortConfig1GPort();
                portConfig._1GPort.mode_1G = eEthPortMode.eEth_PORTMODE_BT;
                portConfig._1GPort.autoNego = currentPortSetupSetting.autoNegotiation == true ?
                        eEthAutoNego.eEthAN_ENABLE : eEthAutoNego.eEthAN_DISABLE;
                // Flow control codes map 0 to Tx, 1 to Rx, 2 to both and 3 to none; any other
                // value falls back to Tx.
                if (currentPortSetupSetting.flowControl == 0) {
                    portConfig._1GPort.flowCtr_1G = eEthFlowControl_1G.eEthTx_FlowCtrl;
                } else if (currentPortSetupSetting.flowControl == 1) {
                    portConfig._1GPort.flowCtr_1G = eEthFlowControl_1G.eEthRx_FlowCtrl;
                } else if (currentPortSetupSetting.flowControl == 2) {
                    portConfig._1GPort.flowCtr_1G = eEthFlowControl_1G.eEthBoth_FlowCtrl;
                } else if (currentPortSetupSetting.flowControl == 3) {
                    portConfig._1GPort.flowCtr_1G = eEthFlowControl_1G.eEthNone_FlowCtrl;
                } else {
                    portConfig._1GPort.flowCtr_1G = eEthFlowControl_1G.eEthTx_FlowCtrl;
                }
                portConfig._1GPort.speedAdv.H_10M = currentPortSetupSetting._10m_half == true ? (char) 1 : (char) 0;
                portConfig._1GPort.speedAdv.F_10M = currentPortSetupSetting._10m_full == true ? (char) 1 : (char) 0;
                portConfig._1GPort.speedAdv.H_100M = currentPortSetupSetting._100m_half == true ? (char) 1 : (char) 0;
                portConfig._1GPort.speedAdv.F_100M = currentPortSetupSetting._100m_full == true ? (char) 1 : (char) 0;
                portConfig._1GPort.speedAdv.F_1000M = currentPortSetupSetting._1000m_full == true ? (char) 1 : (char) 0;
                // Only the listed codes are distinguished: speed 0 gives 10BT and anything else
                // 100BT; duplex 0 gives half and anything else full.
                portConfig._1GPort.speed = currentPortSetupSetting.speed == 0 ?
                        eEthLineRate.eETH_LINERATE_10BT : eEthLineRate.eETH_LINERATE_100BT;
                portConfig._1GPort.duplex = currentPortSetupSetting.duplex == 0 ?
                        eEthDuplexMode.eEth_DUPMODE_Half : eEthDuplexMode.eEth_DUPMODE_Full;
                // MDI codes 0, 1 and 2 select manual MDI, manual MDIX and auto MDIX; any other
                // value falls back to manual MDI.
                if (currentPortSetupSetting.mdix == 0) {
                    portConfig._1GPort.MDI = eEthMDIMode.eEth_MANUAL_MDI;
                } else if (currentPortSetupSetting.mdix == 1) {
                    portConfig._1GPort.MDI = eEthMDIMode.eEth_MANUAL_MDIX;
                } else if (currentPortSetupSetting.mdix == 2) {
                    portConfig._1GPort.MDI = eEthMDIMode.eEth_AUTO_MDIX;
                } else {
                    portConfig._1GPort.MDI = eEthMDIMode.eEth_MANUAL_MDI;
                }

                stEthPortStatus portStatus = new stEthPortStatus();

                NetboxMsgPort.proto_stEthPortStatus protoStEthPortStatus = PortManager.getInstance().portStatus[i];

                // Booleans become the chars 1 or 0 for the native structs. The partner-ack and
                // speed enums are looked up by using the proto number as an index into values(),
                // so the two enum orders must line up; a number past the end throws
                // ArrayIndexOutOfBoundsException.
                portStatus.linkStatus.LOS = protoStEthPortStatus.getLOS() == true ? (char) 1 : (char) 0;
                portStatus.linkStatus.phy_recv_status = protoStEthPortStatus.getFrame() == true ? (char) 1 : (char) 0;
                portStatus.linkStatus.sync_status = protoStEthPortStatus.getFrame() == true ? (char) 15 : (char) 0;
                portStatus.linkStatus.tx_ready = protoStEthPortStatus.getFrame() == true ? (char) 1 : (char) 0;
                portStatus.Partner.H_10M = protoStEthPortStatus.getPartner().getH10M() == true ? (char) 1 : (char) 0;
                portStatus.Partner.F_10M = protoStEthPortStatus.getPartner().getF10M() == true ? (char) 1 : (char) 0;
                portStatus.Partner.H_100M = protoStEthPortStatus.getPartner().getH100M() == true ? (char) 1 : (char) 0;
                portStatus.Partner.F_100M = protoStEthPortStatus.getPartner().getF100M() == true ? (char) 1 : (char) 0;
                portStatus.Partner.H_1000M = protoStEthPortStatus.getPartner().getH1000M() == true ? (char) 1 : (char) 0;
                portStatus.Partner.F_1000M = protoStEthPortStatus.getPartner().getF1000M() == true ? (char) 1 : (char) 0;
                portStatus.Partner.PartnerAck = eEthPartnerStat.values()[protoStEthPortStatus.getPartner().getPartnerAck().getNumber()];
                portStatus.Partner.RemoteFault = protoStEthPortStatus.getPartner().getRemoteFault() == true ? (char) 1 : (char) 0;
                portStatus.port_id = i;
                portStatus.speed = eEthLineRate.values()[protoStEthPortStatus.getSpeed().getNumber()];
                // The status entry refers to the same config object that is added to
                // ethPortConfigs, not a copy.
                portStatus.status = portConfig;

                ethPortConfigs.add(portConfig);
                ethPortStatuses.add(portStatus);
            }
        } else if (currentPortType == NetboxMsgFormat.TestPortId.eSFP_1G ||
                currentPortType == NetboxMsgFormat.TestPortId.eSFP_25) {
            // For SFP, only the selected port is saved. Its type and port id both come from the
            // port number, and its rate is fixed at 1000 for eSFP_1G or 2500 for eSFP_25 instead
            // of coming from the speed code.
            stEthPortConfig portConfig = new stEthPortConfig();

            NetboxMsgFormat.TestPortId portId = currentPortType;
            PortSetupSetting currentPortSetupSetting = UserSettings.getInstance().allPortSetupSettings.portSetupSettings[portId.getNumber()].currentSetting;

            portConfig.type = eEthPortType.values()[portId.getNumber()];
            portConfig.portid = portId.getNumber();
            portConfig._1GPort = new stEthPortConfig1GPort();
            portConfig._1GPort.mode_1G = eEthPortMode.eEth_PORTMODE_FX;
            portConfig._1GPort.autoNego = currentPortSetupSetting.autoNegotiation == true ? eEthAutoNego.eEthAN_ENABLE :
                    eEthAutoNego.eEthAN_DISABLE;

            if (currentPortSetupSetting.flowControl == 0) {
                portConfig._1GPort.flowCtr_1G = eEthFlowControl_1G.eEthTx_FlowCtrl;
            } else if (currentPortSetupSetting.flowControl == 1) {
                portConfig._1GPort.flowCtr_1G = eEthFlowControl_1G.eEthRx_FlowCtrl;
            } else if (currentPortSetupSetting.flowControl == 2) {
                portConfig._1GPort.flowCtr_1G = eEthFlowControl_1G.eEthBoth_FlowCtrl;
            } else if (currentPortSetupSetting.flowControl == 3) {
                portConfig._1GPort.flowCtr_1G = eEthFlowControl_1G.eEthNone_FlowCtrl;
            } else {
                portConfig._1GPort.flowCtr_1G = eEthFlowControl_1G.eEthTx_FlowCtrl;
            }

            portConfig._1GPort.speedAdv.H_10M = currentPortSetupSetting._10m_half == true ? (char) 1 : (char) 0;
            portConfig._1GPort.speedAdv.F_10M = currentPortSetupSetting._10m_full == true ? (char) 1 : (char) 0;
            portConfig._1GPort.speedAdv.H_100M = currentPortSetupSetting._100m_half == true ? (char) 1 : (char) 0;
            portConfig._1GPort.speedAdv.F_100M = currentPortSetupSetting._100m_full == true ? (char) 1 : (char) 0;
            portConfig._1GPort.speedAdv.F_1000M = currentPortSetupSetting._1000m_full == true ? (char) 1 : (char) 0;

            if (currentPortType == NetboxMsgFormat.TestPortId.eSFP_1G) {
                portConfig._1GPort.speed = eEthLineRate.eETH_LINERATE_1000;
            } else {
                portConfig._1GPort.speed = eEthLineRate.eETH_LINERATE_2500;
            }

            portConfig._1GPort.duplex = currentPortSetupSetting.duplex == 0 ?
                    eEthDuplexMode.eEth_DUPMODE_Half : eEthDuplexMode.eEth_DUPMODE_Full;
            if (currentPortSetupSetting.mdix == 0) {
                portConfig._1GPort.MDI = eEthMDIMode.eEth_MANUAL_MDI;
            } else if (currentPortSetupSetting.mdix == 1) {
                portConfig._1GPort.MDI = eEthMDIMode.eEth_MANUAL_MDIX;
            } else if (currentPortSetupSetting.mdix == 2) {
                portConfig._1GPort.MDI = eEthMDIMode.eEth_AUTO_MDIX;
            } else {
                portConfig._1GPort.MDI = eEthMDIMode.eEth_MANUAL_MDI;
            }

            stEthPortStatus portStatus = new stEthPortStatus();

            NetboxMsgPort.proto_stEthPortStatus protoStEthPortStatus = PortManager.getInstance().portStatus[portId.getNumber()];

            portStatus.linkStatus.LOS = protoStEthPortStatus.getLOS() == true ? (char) 1 : (char) 0;
            portStatus.linkStatus.phy_recv_status = protoStEthPortStatus.getFrame() == true ? (char) 1 : (char) 0;
            portStatus.linkStatus.sync_status = protoStEthPortStatus.getFrame() == true ? (char) 15 : (char) 0;
            portStatus.linkStatus.tx_ready = protoStEthPortStatus.getFrame() == true ? (char) 1 : (char) 0;
            portStatus.Partner.H_10M = protoStEthPortStatus.getPartner().getH10M() == true ? (char) 1 : (char) 0;
            portStatus.Partner.F_10M = protoStEthPortStatus.getPartner().getF10M() == true ? (char) 1 : (char) 0;
            portStatus.Partner.H_100M = protoStEthPortStatus.getPartner().getH100M() == true ? (char) 1 : (char) 0;
            portStatus.Partner.F_100M = protoStEthPortStatus.getPartner().getF100M() == true ? (char) 1 : (char) 0;
            portStatus.Partner.H_1000M = protoStEthPortStatus.getPartner().getH1000M() == true ? (char) 1 : (char) 0;
            portStatus.Partner.F_1000M = protoStEthPortStatus.getPartner().getF1000M() == true ? (char) 1 : (char) 0;
            portStatus.Partner.PartnerAck = eEthPartnerStat.values()[protoStEthPortStatus.getPartner().getPartnerAck().getNumber()];
            portStatus.Partner.RemoteFault = protoStEthPortStatus.getPartner().getRemoteFault() == true ? (char) 1 : (char) 0;
            portStatus.port_id = portId.getNumber();
            portStatus.speed = eEthLineRate.values()[protoStEthPortStatus.getSpeed().getNumber()];
            portStatus.status = portConfig;

            ethPortConfigs.add(portConfig);
            ethPortStatuses.add(portStatus);
        }

        // Server description for the report. Mode 0 takes group and server names from the managed
        // provider lists when the managed test mode index is 0, and otherwise uses the manual
        // setting's own name and port. Mode 1 sets ntg_mode and fills the server fields according
        // to the test mode index.
        VeTestSetting currentVeTestSetting = UserSettings.getInstance().allVeTestSettings.currentSetting;

        if (currentVeTestSetting.serverSelectionMode == 0) {
            setup.svr_mode = 0;
            if (currentVeTestSetting.veexManagedTestModeIndex == 0) {
                // veex managed server
                String providerName = UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.get(currentVeTestSetting
                        .veexManagedProviderIndex).name;
                String veTestServerName = UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.get(currentVeTestSetting.veexManagedProviderIndex).savedVeTestSettings
                        .get(currentVeTestSetting.veexManagedVeTestServerIndex).name;
                int tcpport = UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.get(currentVeTestSetting.veexManagedProviderIndex).savedVeTestSettings
                        .get(currentVeTestSetting.veexManagedVeTestServerIndex).tcpport;

                setup.url_path = currentVeTestSetting.ip; // networkhostname or ip
                setup.url_group = providerName;
                setup.url_server = veTestServerName;
                setup.url_port = tcpport;
            } else { // manual
                setup.url_path = currentVeTestSetting.ip; // networkhostname or ip
                setup.url_group = currentVeTestSetting.name;
                setup.url_server = currentVeTestSetting.name;
                setup.url_port = currentVeTestSetting.tcpport;
            }
        } else if (currentVeTestSetting.serverSelectionMode == 1) {
            setup.svr_mode = 1;

            if (currentVeTestSetting.netguageTestModeIndex == 0) {
                setup.ntg_mode = 0;

                // The size check guards only the list index. The reported server itself is
                // currentOoklaAutoPingServer, the last server broadcast during the auto test. If
                // the check fails, currentOoklaServerInfo stays the empty object created above.
                if (UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.size() > currentVeTestSetting.netguageTestServerIDIndex) {
                    VeTestSetting fastNetgaugeSetting = currentOoklaAutoPingServer;
                    String isp = fastNetgaugeSetting.isp;
                    String serverId = fastNetgaugeSetting.netguageTestServerID;
                    String host = fastNetgaugeSetting.host;
                    String name = fastNetgaugeSetting.name;
                    String country = fastNetgaugeSetting.country;
                    String sponsor = fastNetgaugeSetting.sponsor;
                    int tcpport = fastNetgaugeSetting.tcpport;

                    setup.url_group = isp;
                    setup.url_server = name; // server name

                    setup.url_port = tcpport;


                    currentOoklaServerInfo = new OoklaServerInfo();
                    currentOoklaServerInfo.isp = isp;
                    currentOoklaServerInfo.serverID = serverId;
                    currentOoklaServerInfo.host = host;
                    currentOoklaServerInfo.name = name;
                    currentOoklaServerInfo.country = country;
                    currentOoklaServerInfo.sponsor = sponsor;
                }
                setup.url_path = currentVeTestSetting.ip; // networkhostname or ip

            } else if (currentVeTestSetting.netguageTestModeIndex == 1) {
                setup.ntg_mode = 0;

                // Test mode index 1 reads the server picked by netguageTestServerIDIndex from the
                // configured groups. Any higher index uses the setting's own name and port, with
                // ntg_mode 1.
                if (UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.size() > currentVeTestSetting.netguageTestServerIDIndex) {
                    String isp = UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.get(currentVeTestSetting.netguageTestServerIDIndex).isp;
                    String serverId = UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.get(currentVeTestSetting.netguageTestServerIDIndex).netguageTestServerID;
                    String host = UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.get(currentVeTestSetting.netguageTestServerIDIndex).host;
                    String name = UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.get(currentVeTestSetting.netguageTestServerIDIndex).name;
                    String country = UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.get(currentVeTestSetting.netguageTestServerIDIndex).country;
                    String sponsor = UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.get(currentVeTestSetting.netguageTestServerIDIndex).sponsor;
                    int tcpport = UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.get(currentVeTestSetting.netguageTestServerIDIndex).tcpport;

                    setup.url_group = isp;
                    setup.url_server = name; // server name

                    setup.url_port = tcpport;


                    currentOoklaServerInfo = new OoklaServerInfo();
                    currentOoklaServerInfo.isp = isp;
                    currentOoklaServerInfo.serverID = serverId;
                    currentOoklaServerInfo.host = host;
                    currentOoklaServerInfo.name = name;
                    currentOoklaServerInfo.country = country;
                    currentOoklaServerInfo.sponsor = sponsor;
                }

                setup.url_path = currentVeTestSetting.ip; // networkhostname or ip
            } else {
                setup.ntg_mode = 1;
                setup.url_path = currentVeTestSetting.ip; // networkhostname or ip
                setup.url_group = currentVeTestSetting.name;
                setup.url_server = currentVeTestSetting.name;
                setup.url_port = currentVeTestSetting.tcpport;
            }
        }

        // toArray fills the presized arrays in the order the ports were added, which is also the
        // order passed to the report writer.
        stEthPortStatus[] portStatusesArray = new stEthPortStatus[ethPortStatuses.size()];
        ethPortStatuses.toArray(portStatusesArray);

        stEthPortConfig[] portConfigsArray = new stEthPortConfig[ethPortConfigs.size()];
        ethPortConfigs.toArray(portConfigsArray);

        String saveFilePath = ResultFileInfoManager.saveFilePath;

        // Create directories
        File rootDir = new File(saveFilePath);
        // mkdirs returns false when the folder already exists; the result is ignored because only
        // the folder's existence matters.
        rootDir.mkdirs();

        String htmlFilePath = saveFilePath + "/" + settings.getFileName() + ".html";

        // Stays empty if the package lookup fails, and the report is still written. For example,
        // version name 2.1 with code 45 gives "Android App Ver 2.1 Build 45".
        String timeDescString = "";
        try {
            PackageInfo pInfo = App.getSharedInstance().getPackageManager().getPackageInfo(App.getSharedInstance().getPackageName(), 0);
            timeDescString = String.format(Locale.getDefault(), "Android App Ver %s Build %d", pInfo.versionName, pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Language "zh" selects onDumpImpl_chs; "en" and every other language use onDumpImpl with
        // the same arguments.
        if (Locale.getDefault().getLanguage().equals("en")) {
            JNIHelper.onDumpImpl(htmlFilePath,
                    "",
                    settings.getFileName(),
                    ethPortConfigs.size(),
                    oeminfoSetting,
                    advInfoSetting,
                    setup,
                    portConfigsArray,
                    portStatusesArray,
                    currentTestResult,
                    UserSettings.getInstance().connectionType.ordinal(),
                    currentOoklaServerInfo,
                    timeDescString);
        } else if (Locale.getDefault().getLanguage().equals("zh")) {
            JNIHelper.onDumpImpl_chs(htmlFilePath,
                    "",
                    settings.getFileName(),
                    ethPortConfigs.size(),
                    oeminfoSetting,
                    advInfoSetting,
                    setup,
                    portConfigsArray,
                    portStatusesArray,
                    currentTestResult,
                    UserSettings.getInstance().connectionType.ordinal(),
                    currentOoklaServerInfo,
                    timeDescString);
        } else {
            JNIHelper.onDumpImpl(htmlFilePath,
                    "",
                    settings.getFileName(),
                    ethPortConfigs.size(),
                    oeminfoSetting,
                    advInfoSetting,
                    setup,
                    portConfigsArray,
                    portStatusesArray,
                    currentTestResult,
                    UserSettings.getInstance().connectionType.ordinal(),
                    currentOoklaServerInfo,
                    timeDescString);
        }

        String folderPath = saveFilePath + settings.getFileName() + "_files";
        File folderFiles = new File(folderPath);
        folderFiles.mkdirs();

        // png generate
        try {
            // The bundled asset is copied in 1024-byte chunks until read returns -1. A failed copy
            // prints the stack trace and saving goes on.
            InputStream is = getActivity().getAssets().open("logo_veex.png");

            File picFile = new File(folderFiles, "logo_veex.png");
            FileOutputStream fos = new FileOutputStream(picFile);
            byte[] buffer = new byte[1024];
            int r = 0;
            while (-1 != (r = is.read(buffer))) {
                fos.write(buffer, 0, r);
            }
            is.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The customized logo is optional: when it is absent from the external files folder,
        // FileInputStream throws FileNotFoundException, which is caught as an IOException, and
        // saving continues without it.
        try {
            File sdcard = App.getSharedInstance().getExternalFilesDir(null);
            File file = new File(sdcard.getAbsolutePath() + "/NetBox/CustomizedLogo.png");
            InputStream is = new FileInputStream(file);
            File picFile = new File(folderFiles, "CustomizedLogo.png");
            FileOutputStream fos = new FileOutputStream(picFile);
            byte[] buffer = new byte[1024];
            int r = 0;
            while (-1 != (r = is.read(buffer))) {
                fos.write(buffer, 0, r);
            }
            is.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        View vt = this.getView();
        // The fragment's root view is drawn into an RGB_565 bitmap of its current size, shifted by
        // its scroll offset, and then halved in each dimension; 1080×1920, for example, becomes
        // 540×960. The view must be laid out, because a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bm = Bitmap.createBitmap(vt.getWidth(), vt.getHeight(),
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bm);
        canvas.translate(-vt.getScrollX(), -vt.getScrollY());
        vt.draw(canvas);
        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f);

        Bitmap bitmapgauges = Bitmap.createBitmap(bm, 0, 0,bm.getWidth(), bm.getHeight(), matrix, true);
        File gaugespic = new File(folderFiles, "gauges.png");
        try {
            FileOutputStream fos = new FileOutputStream(gaugespic);
            bitmapgauges.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The cast requires this fragment to be hosted by VTestTestDetailActivity, whose line
        // fragment owns the chart view.
        VTestTestDetailActivity testDetailActivity = (VTestTestDetailActivity)this.getActivity();

        // evaluateJavascript is asynchronous, so histogram.png is written after this method
        // returns, and after the XML and the file record below. The callback reuses the same
        // half-size matrix, so both images share a scale.
        testDetailActivity.vTestDetailLineFragment.chartView.evaluateJavascript("getFullCanvasDataURL()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The data-URL prefix is stripped and the rest is Base64-decoded into PNG bytes,
                // which BitmapFactory turns back into a bitmap.
                String imageDataBytes = value.replace("data:image/png;base64,", "");
                byte[] imageBytes = Base64.decode(imageDataBytes, Base64.DEFAULT);
                Bitmap chartBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                Bitmap scaledBitmap = Bitmap.createBitmap(chartBitmap, 0, 0,
                        chartBitmap.getWidth(), chartBitmap.getHeight(), matrix, true);

                File histogrampic = new File(folderFiles, "histogram.png");
                try {
                    FileOutputStream fos = new FileOutputStream(histogrampic);
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });


        // xml generate

        String xmlFilePath = htmlFilePath.substring(0, htmlFilePath.length() - 5);
        // Drops the five characters of ".html" and appends ".xml": "/x/run1.html" becomes
        // "/x/run1.xml", so both files share a base name.
        xmlFilePath += ".xml";
        // One timestamp, in year-month-day:hour-minute-second form, serves as both save_time and
        // save_date.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss");
        String currentDateTime = simpleDateFormat.format(new Date());
        String oemInfoSaveTime = currentDateTime;
        String oemInfoSerialNumber = UserSettings.getInstance().oemInfo.getSerialNumber();
        String oemInfoMacAddr = UserSettings.getInstance().oemInfo.getMacAddress();
        String oemInfoSoftwareVersion = UserSettings.getInstance().oemInfo.getSoftwareVersion();
        String oemInfoSaveDate = currentDateTime;

        String xmlAdvInfoNodeId = "";
        String advInfoAdvtype = "";
        String advInfoLocator = "";

        // The result status is fixed: TestResult is always PASS and IsNA is always true, whatever
        // the measured outcome.
        String resultStatusTestResult = "PASS";
        String resultStatusIsNA = "true";

        String typeString = "";
        String portString = "";
        // Each port type gets one identifier, used for both the port and type attributes; any
        // other port type leaves both empty.
        switch (UserSettings.getInstance().allVeTestSettings.currentPortType) {
            case eRJ45_1:
                typeString = "V-TEST_1GC1";
                portString = typeString;
                break;
            case eRJ45_2:
                typeString = "V-TEST_1GC2";
                portString = typeString;
                break;
            case eRJ45_3:
                typeString = "V-TEST_1GC3";
                portString = typeString;
                break;
            case eRJ45_4:
                typeString = "V-TEST_1GC4";
                portString = typeString;
                break;
            case eSFP_1G:
                typeString = "V-TEST_1GF1";
                portString = typeString;
                break;
            case eSFP_25:
                typeString = "V-TEST_2G5F1";
                portString = typeString;
                break;
        }

        String xmlContent = "<?xml version=\"1.0\"?>" + "\r\n";
        xmlContent += "<data port=\"" + portString + "\" type=\"" + typeString + "\" version=\"1.0\">";
        xmlContent += "\r\n";
        xmlContent += "<v300_oeminfo save_time=\"" + oemInfoSaveTime + "\" ";
        xmlContent += "serial_number=\"" + oemInfoSerialNumber + "\" ";
        xmlContent += "mac_addr=\"" + oemInfoMacAddr + "\" ";
        xmlContent += "software_version=\"" + oemInfoSoftwareVersion + "\" ";
        xmlContent += "save_date=\"" + oemInfoSaveDate + "\" />";
        xmlContent += "\r\n";
        // User-entered text goes through escapeXml so that quotes or angle brackets cannot end the
        // attribute early; node_id, advtype and locator are written as empty strings.
        xmlContent += "<v300_advinfo node_id=\"" + xmlAdvInfoNodeId + "\" tech_name=\"" + escapeXml(advInfoSetting.getTechName()) +
                    "\" tech_id=\"" + escapeXml(advInfoSetting.getTechId()) + "\" account_id=\"" + escapeXml(advInfoSetting.getAccountId()) +
                "\" advtype=\"" + advInfoAdvtype + "\" locator=\"" + advInfoLocator +
                "\" comment=\"" + escapeXml(advInfoSetting.getComment()) + "\" location=\"" + escapeXml(advInfoSetting.getLocation()) +
                "\" job_id=\"" + escapeXml(advInfoSetting.getJobId()) + "\" />";
        xmlContent += "\r\n";

        // The GPS element appears only when a location is known; its numbers are appended with
        // Java's default double formatting.
        if (UserSettings.getInstance().currentLocation != null) {
            xmlContent += "<v300_gpsData Latitude=\"" + UserSettings.getInstance().currentLocation.getLatitude() +
                    "\" Longitude=\"" + UserSettings.getInstance().currentLocation.getLongitude() +
                    "\" Altitude=\"" + UserSettings.getInstance().currentLocation.getAltitude() + "\"/>";
        }

        xmlContent += "<result_status TestResult=\"" + resultStatusTestResult + "\" IsNA=\"" + resultStatusIsNA + "\" />";

        xmlContent += "</data>";

        // A write failure prints the stack trace, but the file record below is still added.
        try {
            FileWriter xmlWriter = new FileWriter(xmlFilePath);
            xmlWriter.write(xmlContent);
            xmlWriter.flush();
            xmlWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Paths are stored relative to the save folder with a leading slash, such as "/run1.html"
        // and "/run1_files/gauges.png". The date uses a second, space-separated timestamp format.
        ResultFileInfo resultFileInfo = new ResultFileInfo();
        resultFileInfo.setName(settings.getFileName());
        resultFileInfo.setPort(UserSettings.getInstance().allVeTestSettings.currentPortType);
        String htmlPath = "/" + settings.getFileName() + ".html";
        String xmlPath = "/" + settings.getFileName() + ".xml";
        String gaugesPath = "/" + settings.getFileName() + "_files/gauges.png";
        resultFileInfo.setHtmlPath(htmlPath);
        resultFileInfo.setXmlPath(xmlPath);
        resultFileInfo.setGaugesPicPath(gaugesPath);
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateTime2 = simpleDateFormat2.format(new Date());
        resultFileInfo.setDate(currentDateTime2);
        ResultFileInfoManager.getInstance().addResultFileInfo(resultFileInfo);
    }

    // escapes user entered text for an XML attribute value
    private static String escapeXml(Object value) {
        // Ampersands are replaced first, so the entities added afterwards are not escaped twice:
        // A&B "x" becomes A&amp;B &quot;x&quot;. A null value becomes the text "null" through
        // String.valueOf.
        String text = String.valueOf(value);
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Raised by processEthRetFpgaPingProto whenever a finished ping does not start a download.
     */
    private boolean goNextPing = false;

    /**
     * Records the broadcast server for the report and shows it on the ping status line; a
     * broadcast without the extra is ignored. An empty sponsor is passed as an empty string into
     * the ping_to_sponsor_in format.
     */
    private void processOoklaPingServerChanged(Intent intent) {
        VeTestSetting pingServer = (VeTestSetting) intent.getSerializableExtra("RESULT_OOKLA_PING_SERVER_CHANGED");
        if (pingServer == null) {
            return;
        }
        currentOoklaAutoPingServer = pingServer;

        String pingingString = String.format(getString(R.string.ping_to_sponsor_in),
                pingServer.name,
                pingServer.sponsor.length() > 0 ? pingServer.sponsor : "");

        pingStatusLabel.setText(pingingString);
    }

    /**
     * Sent by the auto-test handler when the device reports the chosen server's ping. The status
     * reads pass, and the average round trip divided by 1000 is shown with two decimals.
     */
    private void processShowFastOoklaPingValue(Intent intent) {
        NetboxMsgIP.proto_stIPC_PING_result rtp_result = (NetboxMsgIP.proto_stIPC_PING_result) intent.getSerializableExtra("msg");
        if (rtp_result == null) {
            return;
        }
        pingStatusLabel.setText(R.string.pass);
        String rtpAvgString = FormatUtil.formatDouble((double) rtp_result.getRtpAvg()* 1.0 / 1000,
                2);
        pingSpeedLabel.setText(rtpAvgString);
    }

    /**
     * Toggles the run. The progress overlay is shown, and a background thread dismisses it on the
     * main thread three seconds later, whatever the test does. Starting requires a passing IP
     * setup on the selected port; otherwise an error dialog appears and the button stays at start.
     * A press while running stops the test.
     */
    private void testStatusChanged(View view) {

        progressHUD.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ThreadUtil.sleep(3000);
                FragmentActivity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHUD.dismiss();
                    }
                });
            }
        }).start();

        if (runningTesting == false) {
            NetboxMsgFormat.TestPortId currentSetupType = veTestSettings.currentPortType;
            if (PortManager.getInstance().getPortIPStatus(currentSetupType) == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                changeStartBtnStatus(true);

                // Received back by this fragment, where resetDatas clears the previous run before
                // any status for the new run arrives.
                Intent starttestingintent = new Intent("StartTesting");
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(starttestingintent);

                VeTestSetting currentVeTestSetting = veTestSettings.currentSetting;
                if (currentVeTestSetting.serverSelectionMode == 0) {
                    // With ping enabled, the server is broadcast and the plain ping is sent; its
                    // final result in processRetCommonIppingProto starts the download. With ping
                    // disabled, the download starts at once.
                    if (currentVeTestSetting.ping == true) {
                        Intent intent = new Intent("OoklaPingServerChanged");
                        intent.putExtra("RESULT_OOKLA_PING_SERVER_CHANGED", currentVeTestSetting);
                        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);

                        NetboxMsgFormat.TestPortId currentSetupType2 = veTestSettings.currentPortType;
                        int portType = currentSetupType2.getNumber();

                        boolean isIpv6 = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(currentSetupType2).currentSetting.mode == 1;

                        // Port numbers below eSFP_1G's are pinged through eRJ45_1; other ports use
                        // their own id. The same rule applies to the device ping in mode 1.
                        if (portType < NetboxMsgFormat.TestPortId.eSFP_1G.getNumber()) {
                            CommunicationManager.getInstance().send_eCmdCommonIppingProto(currentVeTestSetting, NetboxMsgFormat.TestPortId.eRJ45_1, isIpv6);
                        } else {
                            CommunicationManager.getInstance().send_eCmdCommonIppingProto(currentVeTestSetting, currentSetupType2, isIpv6);
                        }
                    } else {
                        startDownload();
                    }
                } else if (currentVeTestSetting.serverSelectionMode == 1) {
                    if (currentVeTestSetting.netguageTestModeIndex == 0) {
                        // start ping
                        pingStatusLabel.setText(R.string.start_to_auto_ping);

                        // IPv6 unless the auto failed index is 1. The device then runs ping,
                        // download and upload itself, and reports through
                        // ethRetNetgaugeAutoTestStatusProto.
                        boolean isIpv6 = true;
                        if (currentVeTestSetting.netguageAutoFailedIndex == 1) {
                            isIpv6 = false;
                        }

                        // start auto test
                        CommunicationManager.getInstance().send_ethNetgaugeAutoTestProto(currentSetupType, isIpv6);
                    } else {

                        // Fixed server in mode 1: the server is announced, the download is
                        // initialized, and then the server is pinged; processEthRetFpgaPingProto
                        // starts the download when the ping ends.
                        Intent intent = new Intent("OoklaPingServerChanged");
                        intent.putExtra("RESULT_OOKLA_PING_SERVER_CHANGED", currentVeTestSetting);
                        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);

                        CommunicationManager.getInstance().send_ethHTTPDownloadInitNetgaugeProto(currentSetupType);

                        boolean isIpv6 = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(currentSetupType).currentSetting.mode == 1;

                        int portType = currentSetupType.getNumber();
                        if (portType < NetboxMsgFormat.TestPortId.eSFP_1G.getNumber()) {
                            CommunicationManager.getInstance().send_ethFpgaPingNetgaugeProto(currentVeTestSetting, NetboxMsgFormat.TestPortId.eRJ45_1, isIpv6);
                        } else {
                            CommunicationManager.getInstance().send_ethFpgaPingNetgaugeProto(currentVeTestSetting, currentSetupType, isIpv6);
                        }
                    }
                }
            } else {
                // Resets the flag and button even though nothing was started, so the screen stays
                // in its idle state.
                changeStartBtnStatus(false);
                AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.BDAlertDialog).setTitle(R.string.error).setMessage(R.string.please_setup_port_ip_first).setPositiveButton(R.string.ok, null).create();
                FixedAlertDialog.showDialog(dialog, getActivity());
            }
        } else {
            stopTest();
            changeStartBtnStatus(false);
        }
    }

    /**
     * The only place runningTesting changes. The menu-state broadcast carries the opposite flag,
     * so its listeners receive false while a test runs. The button text and background then switch
     * between stop (red) and start (green).
     */
    private void changeStartBtnStatus(boolean status) {
        runningTesting = status;

        Intent intent = new Intent("UpdateVTestMenuState");
        intent.putExtra("menuState", !status);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);

        if (status) {
            startBtn.setText(R.string.stop);
            startBtn.setBackgroundResource(R.mipmap.action_red);
        } else {
            startBtn.setText(R.string.btn_start);
            startBtn.setBackgroundResource(R.mipmap.action_green);
        }
    }

    /**
     * Sends the upload init and then, DELAY_MILLIS later, the start command for the current FPGA
     * type. Before the start command, it overwrites the shared current setting's ip with the
     * ping's address of the port's family when one exists, so the upload goes to the server the
     * ping or download resolved. FPGA types outside 0 to 3 send nothing.
     */
    private void startUpload() {
        VeTestSetting currentVoTestSetting = veTestSettings.currentSetting;
        NetboxMsgFormat.TestPortId currentPortType = veTestSettings.currentPortType;

        int fpgaType = UserSettings.getInstance().FPGAType;

        boolean isIpv6 = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(currentPortType).currentSetting.mode == 1;

        // Type 0 always uses the HTTP upload start; types 1 to 3 use the HTTP start for server
        // mode 0 and the netgauge start for mode 1.
        if (fpgaType == 0) {
            CommunicationManager.getInstance().send_ethHTTPUploadInitProto();
            ThreadUtil.sleep(DELAY_MILLIS);

            // Without a resolved address, the setting keeps whatever ip it already held, because
            // this method writes to the shared setting object.
            if (isIpv6) {
                if (currentTestResult.pinginfo.dst_addr6 != null) {
                    currentVoTestSetting.ip = currentTestResult.pinginfo.dst_addr6.getHostAddress();
                }
            } else {
                if (currentTestResult.pinginfo.dst_addr4 != null) {
                    currentVoTestSetting.ip = currentTestResult.pinginfo.dst_addr4.getHostAddress();
                }
            }

            CommunicationManager.getInstance().send_ethHTTPUploadStartProto(currentVoTestSetting, currentPortType, isIpv6);
        } else if (fpgaType == 1 || fpgaType == 2 || fpgaType == 3) {
            CommunicationManager.getInstance().send_ethHTTPUploadInitNetgaugeProto(currentPortType);
            ThreadUtil.sleep(DELAY_MILLIS);

            int serverSelectionMode = currentVoTestSetting.serverSelectionMode;

            if (isIpv6) {
                if (currentTestResult.pinginfo.dst_addr6 != null) {
                    currentVoTestSetting.ip = currentTestResult.pinginfo.dst_addr6.getHostAddress();
                }
            } else {
                if (currentTestResult.pinginfo.dst_addr4 != null) {
                    currentVoTestSetting.ip = currentTestResult.pinginfo.dst_addr4.getHostAddress();
                }
            }

            if (serverSelectionMode == 0) {
                CommunicationManager.getInstance().send_ethHTTPUploadStartProto(currentVoTestSetting, currentPortType, isIpv6);
            } else if (serverSelectionMode == 1) {
                if (isIpv6) {
                    if (currentTestResult.pinginfo.dst_addr6 != null) {
                        currentVoTestSetting.ip = currentTestResult.pinginfo.dst_addr6.getHostAddress();
                    }
                } else {
                    if (currentTestResult.pinginfo.dst_addr4 != null) {
                        currentVoTestSetting.ip = currentTestResult.pinginfo.dst_addr4.getHostAddress();
                    }
                }

                CommunicationManager.getInstance().send_ethNetgaugeUploadStartProto(currentVoTestSetting, currentPortType, isIpv6);
            }
        }
    }

    /**
     * Uses the same init-then-start pattern as startUpload, but with no address substitution: the
     * download targets the setting as configured. FPGA type 0 ignores the server mode and always
     * uses the HTTP start, and types outside 1 to 3 send nothing.
     */
    private void startDownload() {
        VeTestSetting currentVoTestSetting = veTestSettings.currentSetting;
        NetboxMsgFormat.TestPortId currentPortType = veTestSettings.currentPortType;

        boolean isIpv6 = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(currentPortType).currentSetting.mode == 1;

        int fpgaType = UserSettings.getInstance().FPGAType;

        if (fpgaType == 0) {
            CommunicationManager.getInstance().send_ethHTTPDownloadInitProto();
            ThreadUtil.sleep(DELAY_MILLIS);
            CommunicationManager.getInstance().send_ethHTTPDownloadStartProto(currentVoTestSetting, currentPortType, isIpv6);
        } else if (fpgaType == 1 || fpgaType == 2 || fpgaType == 3) {
            CommunicationManager.getInstance().send_ethHTTPDownloadInitNetgaugeProto(currentPortType);
            ThreadUtil.sleep(DELAY_MILLIS);

            int serverSelectionMode = currentVoTestSetting.serverSelectionMode;
            // Server modes other than 0 or 1 send only the init, so no download status follows and
            // the test does not advance.
            if (serverSelectionMode == 0) {
                CommunicationManager.getInstance().send_ethHTTPDownloadStartProto(currentVoTestSetting, currentPortType, isIpv6);
            } else if (serverSelectionMode == 1) {
                CommunicationManager.getInstance().send_ethNetgaugeDownloadStartProto(currentVoTestSetting, currentPortType, isIpv6);
            }
        }
    }

    /**
     * Sends the stop commands for the active mode; the caller resets runningTesting afterwards.
     * Mode 0 stops the plain ping and then, after DELAY_MILLIS, the HTTP transfer. Mode 1 stops
     * the HTTP transfer, or the auto test when the mode index is 0. Any other server mode sends
     * nothing.
     */
    private void stopTest() {
        VeTestSetting currentVeTestSetting = veTestSettings.currentSetting;
        NetboxMsgFormat.TestPortId currentPortType = veTestSettings.currentPortType;

        int serverSelectionMode = currentVeTestSetting.serverSelectionMode;
        if (serverSelectionMode == 0) {
            CommunicationManager.getInstance().send_eCmdCommonStopIppingProto(currentVeTestSetting, currentPortType);
            ThreadUtil.sleep(DELAY_MILLIS);

            // stop fpga
            CommunicationManager.getInstance().send_ethHTTPStopProto();
        } else if (serverSelectionMode == 1) {
            if (currentVeTestSetting.netguageTestModeIndex != 0) {
                CommunicationManager.getInstance().send_ethHTTPStopProto();
            } else {
                CommunicationManager.getInstance().send_ethNetgaugeAutoTestStopProto();
            }
        }
    }

    /**
     * Offers a file name built from the current date and time. The dialog callback gathers job,
     * account, location, comments, technician fields and GPS, then broadcasts SaveResult, which
     * processSaveResult turns into files.
     */
    private void onSaveResult(View view) {
        SaveResultSettings saveResultSettings = new SaveResultSettings();

        String baseName = DateUtils.getDateFormat("yyyyMMdd_HHmmss");

        FixedAlertDialog.showDialog(new SaveResultDialog(getContext(), baseName, saveResultDialog -> {
            saveResultSettings.setFileName(saveResultDialog.getFileName());
            saveResultSettings.setJobId(saveResultDialog.getCuurrentJobId());
            saveResultSettings.setAccountId(saveResultDialog.getCuurrentAccount());
            saveResultSettings.setLocation(saveResultDialog.getCuurrentLocation());
            saveResultSettings.setComment(saveResultDialog.getCuurrentComments());

            UserSettings userSettings = UserSettings.getInstance();
            saveResultSettings.setTechId(userSettings.rserverSettings.techID);
            saveResultSettings.setTechName(userSettings.rserverSettings.techName);
            // GPS values are set only when a location is known; otherwise the settings keep their
            // defaults.
            if (userSettings.currentLocation != null) {
                saveResultSettings.setGpsLat(userSettings.currentLocation.obtainLatitude());
                saveResultSettings.setGpsLng(userSettings.currentLocation.obtainLongitude());
                saveResultSettings.setGpsAlt(userSettings.currentLocation.obtainAltitude());
            }

            Intent intent = new Intent("SaveResult");
            intent.putExtra("save_settings", saveResultSettings);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        }), getActivity());
    }

    private void onBack(View view) {
        FragmentActivity activity = getActivity();

        // Leaving is refused while a test runs; the warning dialog offers only an OK button, and
        // nothing else changes.
        if (runningTesting == true) {
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.BDAlertDialog).setTitle(R.string.warn).setMessage(getString(R.string.Test_is_running_please_stop_first)).setNegativeButton(R.string.ok, null).create();
            FixedAlertDialog.showDialog(dialog, activity);
            return;
        }
        // With no test running, the screen's close request goes out as the ClosingVTestDetail
        // broadcast.
        Intent intent = new Intent("ClosingVTestDetail");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }


    // helper method

    private String getTitleByPortType(NetboxMsgFormat.TestPortId type) {
        // RJ45 port 1 and both SFP ports use the detail title, and RJ45 ports 2 to 4 use the
        // summary title; any other type yields an empty string.
        String detailTitle = "";
        switch (type) {
            case eRJ45_1:
            case eSFP_1G:
            case eSFP_25:
                detailTitle = getString(R.string.test_detail);
                break;
            case eRJ45_2:
            case eRJ45_3:
            case eRJ45_4:
                detailTitle = getString(R.string.test_detail_summary);
                break;
        }

        return detailTitle;
    }


    /**
     * Full-scale value per port type, used by both gauges and the max labels: RJ45 ports 1 to 4
     * give 1 to 4, eSFP_1G gives 1, eSFP_25 gives 2.5, and any other type gives 0.
     */
    private double getMaxSpeed(NetboxMsgFormat.TestPortId type) {
        double speedMax = 1.0;
        switch (type) {
            case eRJ45_1:
                speedMax = 1;
                break;
            case eRJ45_2:
                speedMax = 2;
                break;
            case eRJ45_3:
                speedMax = 3;
                break;
            case eRJ45_4:
                speedMax = 4;
                break;
            case eSFP_1G:
                speedMax = 1;
                break;
            case eSFP_25:
                speedMax = 2.5;
                break;
            default:
                speedMax = 0;
                break;
        }

        return speedMax;
    }

}
