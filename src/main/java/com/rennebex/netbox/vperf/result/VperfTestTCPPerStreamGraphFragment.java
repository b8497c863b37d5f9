/*
 * Shows per-stream TCP throughput charts for a vperf test. Protobuf result messages arrive by
 * local broadcast and are turned into per-client lists of actual and expected rate points, keyed
 * by window size. The lists are wrapped in a VperfResultPerStreamResult and broadcast again. This
 * fragment also listens for that broadcast, and its handler draws the selected stream in a
 * web-view chart. In manual stream mode the stream count comes from user settings; in auto mode it
 * is derived from the measured RTT, the bandwidth setting and the port speed. The prev/next
 * buttons also work by broadcast, so the index changes in the receiver. Before lines are added,
 * the chart must get its series names from restoreChart: series 0 is Expected, then window sizes
 * in ascending order.
 */
package com.rennebex.netbox.vperf.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.collect.Lists;
import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.Model.EthVPerfWinFrame;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VperfTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfClientResult;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfClientResultArray;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfResultStatus;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_stEthVPerfResult;
import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.NumberUtil;
import com.rennebex.netbox.utils.PortKit;
import com.rennebex.netbox.utils.StringUtil;
import com.rennebex.netbox.vperf.result.model.Expected;
import com.rennebex.netbox.vperf.result.model.Expecteds;
import com.rennebex.netbox.vperf.result.model.GraphData;
import com.rennebex.netbox.vperf.result.model.StreamButtonEvent;
import com.rennebex.netbox.vperf.result.model.StreamGraph;
import com.rennebex.netbox.vperf.result.model.StreamGraphs;
import com.rennebex.netbox.vperf.result.model.TCPWinsize;
import com.rennebex.netbox.vperf.result.model.VperfResultPerStreamResult;
import com.rennebex.netbox.vperf.result.model.WinSizeColors;
import com.rennebex.netbox.vperf.result.widget.ChartWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Also acts as the page-load listener of its ChartWebView, so the chart stays hidden behind a
 * loading view until its page is ready.
 */
public class VperfTestTCPPerStreamGraphFragment extends BaseFragment implements ChartWebView.OnPageFinishdListener {
    private EditText streamEt;
    private TextView streamInfoTv;
    private TextView prevBtn;
    private TextView nextBtn;
    private View loadingBg;
    private ChartWebView chartView;
    /**
     * One-based index of the stream on screen; each lookup into the per-stream lists subtracts 1.
     */
    private int streamIndex = 1;// show the target stream result. (stream.result)
    /**
     * Set only from a rebroadcast result. It bounds streamIndex, and while it is 0 the navigation
     * controls are disabled.
     */
    private int streamCount = 0;// Obtain the number of streams in the return result (stream count)
    /**
     * Numeric window size given to the single auto legend entry, so it can be ordered alongside
     * numeric entries in restoreChart.
     */
    private final int autoWinsize = 8;
    /**
     * Upper limit on the streams computed for one window slot in auto stream mode.
     */
    private final int maxStreamNum = 64;
    /**
     * Point-count threshold for a series. Trimming starts only once a list holds more than this,
     * so a list settles at maxHistory + 1 = 5001 points.
     */
    private final int maxHistory = 5000;

    /**
     * One StreamGraph per stream, indexed by the client position in the result message. Keys are
     * window sizes as strings; values are actual-rate point lists.
     */
    private List<StreamGraph> perStreamsGraphs = Lists.newArrayList();
    /**
     * Parallel to perStreamsGraphs but holds expected rates, plus the "All" series built by
     * createExpectedAllData.
     */
    private List<StreamGraph> perStreamsExpecteds = Lists.newArrayList();
    /**
     * Stream count computed locally from settings and used to size the lists. streamCount is the
     * count received back by broadcast.
     */
    private int streamNum = 0;
    /**
     * Legend entries that restoreChart turns into chart series after the Expected series.
     */
    private List<TCPWinsize> winsizes = new ArrayList<>();
    /**
     * Raw per-client result arrays from the latest message; they are forwarded in the broadcast
     * along with the graphs.
     */
    private List<NetboxMsgVPerf.proto_ethVPerfClientResultArray> perResults;
    /**
     * Per stream, the window-size key that started that stream's "All" expected series.
     */
    private List<Expected> hasExpecteds;
    /**
     * -1 until set. Result-type filtering in processEthRetVperfResultProto applies only when this
     * is above 1.
     */
    private int currentRsvMode = -1;// current test app resource mode

    /**
     * The mode goes both into the field and into the arguments bundle. initViews reads it back
     * from the arguments, which the framework keeps when it re-creates the fragment.
     */
    public static VperfTestTCPPerStreamGraphFragment newInstance(int currentRsvMode) {
        VperfTestTCPPerStreamGraphFragment fragment = new VperfTestTCPPerStreamGraphFragment();
        fragment.currentRsvMode = currentRsvMode;
        Bundle args = new Bundle();
        args.putInt("currentRsvMode", currentRsvMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        // Each action must match a case in dataReceiver. The per-stream index and result actions
        // are also sent by this class itself.
        itFilter.addAction("VperfResultWinsizeStateChanged");
        itFilter.addAction("VperfPerStreamIndexChanged");
        itFilter.addAction("VperfPerStreamResultChanged");
        itFilter.addAction("ethRetVperfResultProto");
        itFilter.addAction("VperfTestStarted");
    }

    @Override
    public void initDatas() {
        super.initDatas();
        // The lists are sized before the legend is built, because createWinsizeForAuto reads
        // perStreamsGraphs.
        streamNum = getStreamNum();
        updateData();

        VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
        winsizes = new ArrayList<>();
        // Manual window sizes get one legend entry per valid slot. The colour is picked by slot
        // index, not by position among valid slots: if only slots 0 and 2 are valid, they get
        // colors[0] and colors[2].
        if (vperfSetting.winsizeIsManual()) {
            EthVPerfWinFrame windowFrame = vperfSetting.windowFrame;
            for (int i = 0, len = windowFrame.winsize.length; i < len; i++) {
                if (windowFrame.isValid[i]) {
                    Integer value = windowFrame.winsize[i];
                    winsizes.add(new TCPWinsize(value, value.toString(), value + " kB", WinSizeColors.colors[i], i));
                }
            }
        } else {
            // Auto window size gets a single legend entry taken from the current stream's first
            // key, or an Auto entry if there are no graphs yet.
            createWinsizeForAuto(streamIndex);
        }
    }

    /**
     * A false or missing flag is ignored.
     */
    private void processVperfTestStarted(Intent intent) {
        boolean started = intent.getBooleanExtra("vperf_test_started", false);
        if (!started) {
            return;
        }
        // Data is reset only when the stream count is already known. Otherwise sizing waits for
        // the RTT result in processEthRetVperfResultProto.
        if (streamNum > 0) {// This data has been initialized
            updateData();
            // The emptied graphs are broadcast so the receiving handler clears its view, then the
            // series names are declared again.
            postPerStreamGraphs();
            restoreChart();
        }
    }

    /**
     * Does not touch the chart itself; drawing happens when the broadcast comes back through
     * processVperfPerStreamResultChanged.
     */
    private void postPerStreamGraphs() {
        VperfResultPerStreamResult perStreamGraph = new VperfResultPerStreamResult(perStreamsGraphs, perStreamsExpecteds,
                streamNum, perResults);
        Intent in = new Intent("VperfPerStreamResultChanged");
        in.putExtra("vperf_perstream_graphs", perStreamGraph);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(in);
    }

    private void processEthRetVperfResultProto(Intent intent) {
        // A message without a payload is dropped before anything changes.
        NetboxMsgFormat.NetBoxMsgBuf netBoxMsgBuf = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (netBoxMsgBuf == null)
            return;
        proto_stEthVPerfResult vPerfResult = netBoxMsgBuf.getVPerfResult();
        // analysis by app resource mode
        if (currentRsvMode > 1) {
            if (vPerfResult.getResultType() == 0 && currentRsvMode != 2) {
                return;
            }
            if (vPerfResult.getResultType() == 3 && currentRsvMode != 3) {
                return;
            }
        }
        VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
        // Only the client side sizes the lists or derives a stream count from RTT.
        if (vperfSetting.isClient()) {
            if (vPerfResult.getRttStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_TestDone
                    && vperfSetting.streamModeIsAuto()) {
                // The average is scaled by 1000 × 1e-6, that is by 0.001: an average of 20000
                // gives 20.0.
                Double rttAverage = vPerfResult.getRttInfo().getAvg() * 1000.0 * 1e-06;
                // The auto stream count is derived only once, from the first finished RTT; later
                // results reuse it.
                if (streamNum <= 0) {
                    initVperfAutoStreamNum(rttAverage);
                    streamNum = getStreamNum();
                }

                if (perStreamsGraphs.isEmpty()) {
                    updateData();
                }
            }
            // Covers manual stream mode and results that arrive before the RTT is done. Lists are
            // rebuilt only when empty, so history already gathered is kept.
            if (perStreamsGraphs.isEmpty()) {
                updateData();
            }
        }
        // Stored after the lists are sized, so it is kept even when graphing is skipped.
        perResults = vPerfResult.getClientPerResultsList();

        // Once TCP status reports TCPDone, no more points are added and nothing is broadcast.
        if (vPerfResult.getTcpStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_TCPDone) {
            return;
        }
        // Graph generation indexes the lists by client position, so it runs only after a stream
        // count has been set.
        if (streamNum > 0) {
            generatePerstreamGraphs(vPerfResult);
            postPerStreamGraphs();
        }
    }

    /**
     * Auto mode returns the largest per-slot count filled in by initVperfAutoStreamNum. It is 0
     * until that has run, since that method sets every slot.
     */
    private int getStreamNum() {
        VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
        int streamNum = vperfSetting.streamNum;// manual mode
        if (vperfSetting.streamModeIsAuto()) {// auto mode
            streamNum = getAutoStreamNum();
        }
        return streamNum;
    }

    /**
     * Does nothing when window size is auto, stream mode is manual or RTT is off. Otherwise it
     * fills linkStreamNum with the streams each valid window slot needs to reach the target rate.
     */
    private void initVperfAutoStreamNum(Double rtt) {
        VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
        boolean auto = vperfSetting.winsizeIsAuto();
        boolean manual = vperfSetting.streamModeIsManual();
        boolean off = vperfSetting.rttOff();
        if (auto || manual || off) {
            return;
        }
        int speed = PortKit.getPortSpeed();
        // Example: bandwidthValue 100 and port speed 1000 give 100 × 1000 × 1000 / 100000 = 1000.
        double fullTargetBps = vperfSetting.bandwidthValue * 1000.0 * speed / 100000.0;
        // Continuing the example: with rtt 0.02 and fullTargetBps 1000, the result is 0.02 × 1e6 ×
        // 1000 / 8 / 1024 ≈ 2441.4, which is then compared with each window size.
        double targetSpeedBps = rtt * 1000.0 * 1000.0 * fullTargetBps / 8.0 / 1024.0;
        for (int i = 0, len = vperfSetting.windowFrame.winNum; i < len; i++) {
            // Each slot is cleared first, so invalid slots, and every slot when not a client, end
            // up with 0 streams.
            vperfSetting.linkStreamNum[i] = 0;
            if (!vperfSetting.windowFrame.isValid[i]) continue;
            if (vperfSetting.isClient()) {
                // A window larger than the target needs a single stream. Otherwise the count is
                // target / window rounded up: 2441.4 / 1024 gives 3.
                if (vperfSetting.windowFrame.winsize[i] > targetSpeedBps) {
                    vperfSetting.linkStreamNum[i] = 1;
                } else {
                    int counts = (int) Math.ceil(1.0 * targetSpeedBps / vperfSetting.windowFrame.winsize[i]);
                    // Clamped so one slot never asks for more than maxStreamNum streams.
                    counts = (counts > maxStreamNum) ? maxStreamNum : counts;
                    vperfSetting.linkStreamNum[i] = counts;
                }
            }
        }
    }

    /**
     * Example: linkStreamNum {3, 1, 5} with slot 2 invalid gives 3. If no slot is valid the result
     * is 0, and no graphs are generated.
     */
    private int getAutoStreamNum() {
        int maxStream = 0;
        VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
        int[] linkStreamNum = vperfSetting.linkStreamNum;
        Boolean[] isValid = vperfSetting.windowFrame.isValid;
        for (int index = 0, len = isValid.length; index < len; index++) {
            if (isValid[index]) {
                int i = linkStreamNum[index];
                if (i > maxStream) maxStream = i;
            }
        }
        return maxStream;
    }

    /**
     * Client i feeds the stream at list index i, so the message must not hold more clients than
     * streamNum.
     */
    private void generatePerstreamGraphs(proto_stEthVPerfResult vperfResult) {
        List<proto_ethVPerfClientResultArray> clientPerResultsList = vperfResult.getClientPerResultsList();
        VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
        for (int i = 0, len = clientPerResultsList.size(); i < len; i++) {// For every client
            proto_ethVPerfClientResultArray clientResultArray = clientPerResultsList.get(i);
            // Auto window size keeps one series per stream built from the first stream entry only.
            // Manual window size keeps one series per reported window size.
            if (vperfSetting.winsizeIsAuto()) {// auto
                if (vperfSetting.isDuration()) {
                    // add thrpt duration value
                    dataForDurationAndWinsizeAuto(clientResultArray, i);
                } else {
                    // add filesize value
                    dataForFileSizeAndWinsizeAuto(clientResultArray, i);
                }
            } else {
                // The manual branch also builds the "All" expected series for the same client
                // right after the per-window points.
                if (vperfSetting.isDuration()) {
                    dataForDuration(clientResultArray, i);
                } else {
                    dataForFileSize(clientResultArray, i);
                }
                // expected
                createExpectedAllData(clientResultArray, i);
            }
        }
    }

    /**
     * Builds the "All" expected series for one client. The first qualifying point records its
     * window key and is always added. Keys are added here only while Expected is empty, so later
     * points are kept only if they share that first key, have an x not yet plotted, and count() is
     * within maxHistory.
     */
    private void createExpectedAllData(proto_ethVPerfClientResultArray clientResultArray, int origin) {
        List<proto_ethVPerfClientResult> clientPerResultsStream = clientResultArray.getClientPerResultsStreamList();
        Expected expected = hasExpecteds.get(origin);
        StreamGraph streamGraph = perStreamsExpecteds.get(origin);// by client origin

        for (int i = 0, size = clientResultArray.getClientPerResultsStreamCount(); i < size; i++) {
            proto_ethVPerfClientResult clientResult = clientPerResultsStream.get(i);// by stream
            float expectedRate = clientResult.getAllExpected();
            // Only in-progress and disabled entries are plotted; finished or other statuses add
            // nothing.
            if (clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress ||
                    clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {// only Inprogress or disable
                int winsize = clientResult.getWinSize();
                float streamRate = clientResult.getRateCur();
                String mapKey = StringUtil.capitalized(String.valueOf(winsize));
                // A stream without an "All" expected value adds nothing, even if it has a window
                // size.
                if (!clientResult.hasAllExpected()) {
                    continue; // no "All" expected value, skip
                }
                double duration = clientResult.getDuration();
                // Zero-duration points are skipped unless the stream is disabled, so a disabled
                // stream can still plot at x = 0.
                if (duration != 0.0 || clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {// duration ！=0
                    if (clientResult.hasWinSize()) {
                        List<GraphData> dataList = streamGraph.getOrCreate("All");
                        if (expected.isEmpty()) {
                            expected.put(mapKey, 1);
                            dataList.add(new GraphData(duration, expectedRate));
                        } else {
                            if (expected.hasKey(mapKey)) {
                                if (expected.count() <= maxHistory
                                        && dataList.stream().noneMatch(value -> value.getX() == duration)) {
                                    dataList.add(new GraphData(duration, expectedRate));
                                }
                            }
                        }
                    }
                }
            }
        }// end for
    }

    /**
     * For each in-progress or disabled stream of one client, adds the actual rate and the expected
     * rate under the stream's window-size key. Streams with different window sizes therefore form
     * separate series in the same StreamGraph.
     */
    private void dataForFileSize(proto_ethVPerfClientResultArray clientResultArray, int origin) {
        List<proto_ethVPerfClientResult> clientPerResultsStream = clientResultArray.getClientPerResultsStreamList();// by stream
        StreamGraph streamGraph = perStreamsGraphs.get(origin);
        StreamGraph streamGraphExpected = perStreamsExpecteds.get(origin);
        for (int i = 0, size = clientPerResultsStream.size(); i < size; i++) {
            proto_ethVPerfClientResult clientResult = clientPerResultsStream.get(i);
            if (clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress ||
                    clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {// only Inprogress or disable
                float streamRate = clientResult.getRateCur();
                int winsize = clientResult.getWinSize();
                String mapKey = StringUtil.capitalized(String.valueOf(winsize));
                float streamRateExpected = clientResult.getExpected();// theoretical expected value
                double duration = clientResult.getDuration();
                if (duration != 0.0 || clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {// duration ！=0
                    if (clientResult.hasWinSize()) {
                        List<GraphData> actualData = streamGraph.getOrCreate(mapKey);// actual values
                        List<GraphData> expectedValue = streamGraphExpected.getOrCreate(mapKey);
                        // too much history, drop the oldest point
                        if (actualData.size() > maxHistory) {
                            actualData.remove(0);
                            actualData.add(new GraphData(duration, streamRate));// add new one
                        } else {// add new one when duration is no exist
                            // Below the threshold, a new duration adds one actual point and one
                            // expected point together, keeping the two lists the same length.
                            if (actualData.stream().noneMatch(value -> value.getX() == duration)) {
                                actualData.add(new GraphData(duration, streamRate));
                                expectedValue.add(new GraphData(duration, streamRateExpected));
                            }
                        }
                    }
                }
            }
        }
    }// dataForFileSize end

    /**
     * Like the file size variant, a point is added only if no point has its x yet.
     */
    private void dataForDuration(proto_ethVPerfClientResultArray clientResultArray, int origin) {
        // Same filters and keys as dataForFileSize, but the duplicate-x check comes before the
        // history check here, so a repeated duration is skipped in both branches.
        List<proto_ethVPerfClientResult> clientPerResultsStream = clientResultArray.getClientPerResultsStreamList();// by stream
        StreamGraph streamGraph = perStreamsGraphs.get(origin);
        StreamGraph streamGraphExpected = perStreamsExpecteds.get(origin);

        for (int i = 0, size = clientPerResultsStream.size(); i < size; i++) {
            proto_ethVPerfClientResult clientResult = clientPerResultsStream.get(i);
            if (clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress ||
                    clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {// only Inprogress or disable
                float streamRate = clientResult.getRateCur();
                int winsize = clientResult.getWinSize();
                String mapKey = StringUtil.capitalized(String.valueOf(winsize));
                float streamRateExpected = clientResult.getExpected();// theoretical expected value
                double duration = clientResult.getDuration();
                if (duration != 0.0 || clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {// duration ！=0
                    if (clientResult.hasWinSize()) {
                        List<GraphData> actualData = streamGraph.getOrCreate(mapKey);// actual values
                        List<GraphData> expectedValue = streamGraphExpected.getOrCreate(mapKey);// theoretical expected value
                        // add only when no point at this duration exists
                        if (!actualData.stream().filter(value -> value.getX() == duration).findFirst().isPresent()) {
                            // too much history, drop the oldest point
                            if (actualData.size() > maxHistory) {
                                actualData.remove(0);
                                actualData.add(new GraphData(duration, streamRate));// add new one
                            } else {
                                actualData.add(new GraphData(duration, streamRate));
                                expectedValue.add(new GraphData(duration, streamRateExpected));
                            }
                        }
                    }
                }
            }
        }
    }// dataForDuration end

    /**
     * Auto window size, duration mode: only the first stream entry is used. Its point is added
     * with no duplicate-x check, so each qualifying report adds a point.
     */
    private void dataForDurationAndWinsizeAuto(proto_ethVPerfClientResultArray clientResultArray, int origin) {
        List<proto_ethVPerfClientResult> clientPerResultsStream = clientResultArray.getClientPerResultsStreamList();// by stream
        StreamGraph streamGraph = perStreamsGraphs.get(origin);
        StreamGraph streamGraphExpected = perStreamsExpecteds.get(origin);
        // A client with no stream entries leaves its graphs untouched.
        if (clientPerResultsStream.isEmpty()) {
            return;
        }
        // get first data
        proto_ethVPerfClientResult clientResult = clientPerResultsStream.get(0);
        if (clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress ||
                clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {// only Inprogress or disable
            float streamRate = clientResult.getRateCur();
            int winsize = clientResult.getWinSize();
            String mapKey = StringUtil.capitalized(String.valueOf(winsize));
            if (clientResult.hasWinSize()) {
                float streamRateExpected = clientResult.getExpected();// theoretical expected value
                double duration = clientResult.getDuration();
                if (duration != 0.0 || clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {// duration ！=0
                    // The first series of each graph is taken out and, after the new point is
                    // added, stored again under the currently reported window size. The stream's
                    // history stays in one series named after the latest window.
                    List<GraphData> actualData = streamGraph.popFirst();// actual values
                    List<GraphData> expectedValue = streamGraphExpected.popFirst();// theoretical expected value
                    // too much history, drop the oldest point
                    if (actualData.size() > maxHistory) {
                        actualData.remove(0);
                        actualData.add(new GraphData(duration, streamRate));// add new one
                    } else {
                        actualData.add(new GraphData(duration, streamRate));
                        expectedValue.add(new GraphData(duration, streamRateExpected));
                    }
                    streamGraph.put(mapKey, actualData);// re put data
                    streamGraphExpected.put(mapKey, expectedValue);
                }
            }
        }
    }

    /**
     * Same steps as dataForDurationAndWinsizeAuto; only the test-type branch in
     * generatePerstreamGraphs decides which of the two runs.
     */
    private void dataForFileSizeAndWinsizeAuto(proto_ethVPerfClientResultArray clientResultArray, int origin) {
        List<proto_ethVPerfClientResult> clientPerResultsStream = clientResultArray.getClientPerResultsStreamList();// by stream
        StreamGraph streamGraph = perStreamsGraphs.get(origin);
        StreamGraph streamGraphExpected = perStreamsExpecteds.get(origin);
        if (clientPerResultsStream.isEmpty()) {
            return;
        }
        // get first data
        proto_ethVPerfClientResult clientResult = clientPerResultsStream.get(0);
        if (clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress ||
                clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {// only Inprogress or disable
            float streamRate = clientResult.getRateCur();
            int winsize = clientResult.getWinSize();
            String mapKey = StringUtil.capitalized(String.valueOf(winsize));
            if (clientResult.hasWinSize()) {
                float streamRateExpected = clientResult.getExpected();// theoretical expected value
                double duration = clientResult.getDuration();
                if (duration != 0.0 || clientResult.getStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {// duration ！=0
                    List<GraphData> actualData = streamGraph.popFirst();// actual values
                    List<GraphData> expectedValue = streamGraphExpected.popFirst();// theoretical expected value
                    // too much history, drop the oldest point
                    if (actualData.size() > maxHistory) {
                        actualData.remove(0);
                        actualData.add(new GraphData(duration, streamRate));// add new one
                    } else {
                        actualData.add(new GraphData(duration, streamRate));
                        expectedValue.add(new GraphData(duration, streamRateExpected));
                    }
                    streamGraph.put(mapKey, actualData);// re put data
                    streamGraphExpected.put(mapKey, expectedValue);
                }
            }
        }
    }

    /**
     * Discards all collected points and rebuilds one container per stream for the current
     * streamNum. It must run after streamNum changes so client indexes line up.
     */
    private void updateData() {
        perStreamsGraphs = StreamGraphs.repeat(streamNum);
        perStreamsExpecteds = StreamGraphs.repeat(streamNum);
        hasExpecteds = Expecteds.repeat(streamNum);
        perResults = new ArrayList<>();
    }

    /**
     * Builds the single legend entry for auto window size from the selected stream's first key.
     * When graphs exist, their list must hold an entry at streamIndex - 1.
     */
    private void createWinsizeForAuto(int streamIndex) {
        int index = streamIndex - 1;
        VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
        if (vperfSetting.winsizeIsManual()) {
            return;
        }
        if (perStreamsGraphs.isEmpty()) {
            winsizes = Lists.newArrayList(new TCPWinsize(autoWinsize, getString(R.string.auto), getString(R.string.auto), R.color.vperf_auto, 0));
        } else {
            String key = perStreamsGraphs.get(index).firstKey();
            // A stream with no series yet falls back to the Auto label.
            if (key == null) {
                key = getString(R.string.auto);
            }
            // The Auto label maps to autoWinsize; any other key must parse as an integer. Key "64"
            // gives value 64.
            int value = key.equals(getString(R.string.auto)) ? autoWinsize : Integer.parseInt(key.trim());
            // Key "0" is shown with the Auto label; others as "<value> kB", e.g. "64 kB".
            String desc = key.equals("0") ? getString(R.string.auto) : String.format("%d kB", value);
            winsizes = Lists.newArrayList(new TCPWinsize(value, key, desc, R.color.vperf_auto, 0));
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vperf_test_tcp_per_stream_graph;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        // Arguments win over the field, so the mode passed to newInstance survives re-creation.
        if (getArguments() != null) {
            currentRsvMode = getArguments().getInt("currentRsvMode", currentRsvMode);
        }
        streamEt = view.findViewById(R.id.stream_et);
        streamInfoTv = view.findViewById(R.id.stream_info_tv);
        prevBtn = view.findViewById(R.id.prev_btn);
        nextBtn = view.findViewById(R.id.next_btn);
        chartView = view.findViewById(R.id.chart_view);
        loadingBg = view.findViewById(R.id.loading_bg);
        // Chinese locales load the chs chart page; every other language uses the English page.
        if (Locale.getDefault().getLanguage().equals("en")) {
            chartView.loadUrl("file:///android_asset/en/index.html");
        } else if (Locale.getDefault().getLanguage().equals("zh")) {
            chartView.loadUrl("file:///android_asset/chs/index.html");
        } else {
            chartView.loadUrl("file:///android_asset/en/index.html");
        }

        // At this point streamCount is still 0, so the navigation controls start disabled.
        updateViews();
    }

    private void updateViews() {
        updateStreamViews();
        updateStreamIndex();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // The buttons only broadcast an event; the index actually changes in
        // processVperfPerStreamIndexChanged.
        prevBtn.setOnClickListener(this::goPrev);
        nextBtn.setOnClickListener(this::goNext);
        streamEt.setOnEditorActionListener(this::onDoneListener);
        chartView.setOnPageFinishdListener(this);
    }

    /**
     * Adds the selected stream's lines to whatever series restoreChart last declared.
     */
    private void refreshChartView() {
        updateChartView();
    }

    private void updateChartView() {
        if (perStreamsGraphs.isEmpty()) {
            return;
        }
        // Needs perStreamsGraphs and perStreamsExpecteds to hold at least streamIndex entries.
        int index = streamIndex - 1;
        StreamGraph streamGraph = perStreamsGraphs.get(index);
        StreamGraph perStreamsExpected = this.perStreamsExpecteds.get(index);

        // Keys are ordered by numeric value, so "64" comes before "128" (string order would
        // reverse them). Keys with equal numeric value compare as 0, and the TreeSet keeps only
        // one of them.
        TreeSet<String> winsizeSet = new TreeSet<>((capitalized1, capitalized2) -> {
            int value1 = NumberUtil.parseInt(capitalized1);
            int value2 = NumberUtil.parseInt(capitalized2);
            if (value1 < value2) return -1;
            else if (value1 > value2) return 1;
            else return 0;
        });
        winsizeSet.addAll(streamGraph.keys());

        // Series numbers start at 1 because restoreChart makes Expected series 0 and adds window
        // sizes after it in ascending order.
        int seriesIdx = 1;
        for (String s : winsizeSet) {
            List<GraphData> lines = streamGraph.get(s);
            if (lines != null) {
                addLine(lines, seriesIdx);
            }
            // Advanced even when a key has no list, so later keys stay on their matching series.
            seriesIdx++;
        }


        // Expected goes to series 0. With several window keys and no "All" series, no expected
        // line is drawn.
        List<GraphData> lines = perStreamsExpected.get("All");// theoretical expected value
        if (lines != null) {
            addLine(lines, 0);
        } else {
            if (perStreamsExpected.size() == 1) {// When there is only one key, all the data is in this series by default.
                lines = perStreamsExpected.getAllData();
                if (lines != null) {
                    addLine(lines, 0);
                }
            }
        }
    }

    private void addLine(List<GraphData> lines, int seriesIdx) {
        chartView.addValues(lines, seriesIdx);
    }

    @Override
    public void onPageFinished() {
        // The chart page has loaded, so series can now be declared; restoreChart runs here before
        // any lines are added.
        chartView.setVisibility(View.VISIBLE);
        loadingBg.setVisibility(View.INVISIBLE);
        restoreChart();
    }

    @Override
    public void onPageStarted() {
        // The chart is hidden behind the loading view while its page loads.
        chartView.setVisibility(View.INVISIBLE);
        loadingBg.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the chart and declares its series: Expected first, then legend entries ordered by
     * numeric window size. Manual sizes 64 and 16 give Expected, 16 kB, 64 kB. Entries with equal
     * window sizes collapse into one series.
     */
    private void restoreChart() {
        chartView.clear();
        chartView.addSeries("Expected");
        TreeSet<TCPWinsize> winsizeSet = new TreeSet<>((capitalized1, capitalized2) -> {
            if (capitalized1.winsize < capitalized2.winsize) {
                return -1;
            } else if (capitalized1.winsize > capitalized2.winsize) {
                return 1;
            } else {
                return 0;
            }
        });
        winsizeSet.addAll(winsizes);

        for (TCPWinsize size : winsizeSet) {
            chartView.addSeries(size.desc);
        }
    }

    /**
     * Applies a stream number typed in the edit box. An empty entry means stream 1, and the value
     * is clamped to 1..streamCount.
     */
    private boolean onDoneListener(TextView tv, int action, KeyEvent event) {
        tv.clearFocus();
        String streamStr = tv.getText().toString();
        if (TextUtils.isEmpty(streamStr)) {
            streamStr = "1";
        }
        streamIndex = Integer.parseInt(streamStr);
        streamIndex = NumberUtil.limitValue(streamIndex, 1, streamCount);
        streamEt.setText(String.valueOf(streamIndex));
        // The legend is rebuilt and the series reset before lines are added, so the chart shows
        // only the new stream.
        createWinsizeForAuto(streamIndex);
        restoreChart();
        refreshChartView();
        setStatusBarTransparent();
        // Returning false leaves the editor action unconsumed, so the default handling still runs.
        return false;
    }

    /**
     * Adopts the broadcast lists in place of this fragment's own and takes the stream count from
     * them. hasExpecteds is not part of the broadcast and is left unchanged.
     */
    private void processVperfPerStreamResultChanged(Intent intent) {
        VperfResultPerStreamResult perStreamGraph = (VperfResultPerStreamResult) intent.getSerializableExtra("vperf_perstream_graphs");
        perStreamsGraphs = perStreamGraph.graphs;
        perStreamsExpecteds = perStreamGraph.expecteds;
        streamCount = perStreamGraph.streamNum;
        updateStreamViews();
        // The auto legend entry is rebuilt from the new data, but the series are not reset here,
        // so lines go onto the existing series.
        createWinsizeForAuto(streamIndex);// for auto winsize, need to refresh chart
        refreshChartView();
    }

    private void processVperfPerStreamIndexChanged(Intent intent) {
        StreamButtonEvent event = (StreamButtonEvent) intent.getSerializableExtra("vperf_perstream_index_change");
        // Focus is cleared first so the edit box does not hold on to a stale typed value while the
        // index changes.
        if (streamEt.hasFocus()) {
            streamEt.clearFocus();
        }
        changeStreamIndex(event);
        restoreChart();// stream change, need to refresh chart.
        refreshChartView();
    }

    /**
     * Moves one stream back or forward and clamps the result. From stream 1, Prev stays at 1; with
     * 4 streams, Next from 4 stays at 4.
     */
    private void changeStreamIndex(StreamButtonEvent event) {
        int index = streamIndex;
        if (event == StreamButtonEvent.Prev) {
            index--;
        } else {
            index++;
        }
        streamIndex = index > 0 ? index : 1;
        streamIndex = streamIndex >= streamCount ? streamCount : streamIndex;
        updateStreamIndex();
        createWinsizeForAuto(streamIndex);
    }

    private void processVperfResultWinsizeStateChanged(Intent intent) {
        intent.getBooleanExtra("vperf_winsize_change", false);
    }

    /**
     * Handles the actions registered in initNotifications. A blank action is ignored, and any
     * other action goes to the base receiver.
     */
    private final BaseFragment.DataReceiver dataReceiver = new BaseFragment.DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StringUtil.isBlank(action)) {
                return;
            }

            switch (action) {
                case "VperfResultWinsizeStateChanged":
                    processVperfResultWinsizeStateChanged(intent);
                    break;
                case "VperfPerStreamIndexChanged":
                    processVperfPerStreamIndexChanged(intent);
                    break;
                case "VperfPerStreamResultChanged":
                    processVperfPerStreamResultChanged(intent);
                    break;
                case "ethRetVperfResultProto":
                    processEthRetVperfResultProto(intent);
                    break;
                case "VperfTestStarted":
                    processVperfTestStarted(intent);
                    break;
                default:
                    super.onReceive(context, intent);
                    break;
            }
        }
    };

    /**
     * Broadcasts Next instead of changing the index directly, so every receiver of the action
     * updates the same way.
     */
    private void goNext(View btn) {
        Intent in = new Intent("VperfPerStreamIndexChanged");
        in.putExtra("vperf_perstream_index_change", StreamButtonEvent.Next);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(in);
    }

    /**
     * Broadcasts Prev; handled through the same path as goNext.
     */
    private void goPrev(View btn) {
        Intent in = new Intent("VperfPerStreamIndexChanged");
        in.putExtra("vperf_perstream_index_change", StreamButtonEvent.Prev);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(in);
    }

    private void updateStreamIndex() {
        // Writes the current index into the edit box so it matches after clamping.
        streamEt.setText("" + streamIndex);
    }

    private void updateStreamViews() {
        // Fills the R.string.Of_ format with streamCount, and enables the navigation controls only
        // when at least one stream exists.
        streamInfoTv.setText(String.format(getString(R.string.Of_), streamCount));
        boolean enable = streamCount > 0 ? true : false;
        prevBtn.setEnabled(enable);
        nextBtn.setEnabled(enable);
        streamEt.setEnabled(enable);
    }
}
