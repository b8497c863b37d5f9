/*
 * Plots live TCP throughput for each window size, plus an expected-rate line, on a chart page
 * loaded into a ChartWebView. initDatas builds the configured window sizes from the current vperf
 * setting. Each time the page finishes loading or a test starts, restoreChart registers series in
 * a fixed order: "expected" first, then window sizes in ascending order. Result broadcasts are
 * filtered by result type and receive mode, their client results are added to lists keyed by
 * window size, and every list is then pushed to the chart by series index.
 */
package com.rennebex.netbox.vperf.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.Model.EthVPerfWinFrame;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VperfTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.NetBoxMsgBuf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfClientResult;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfResultStatus;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_stEthVPerfResult;
import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.NumberUtil;
import com.rennebex.netbox.utils.StringUtil;
import com.rennebex.netbox.vperf.result.model.Expected;
import com.rennebex.netbox.vperf.result.model.GraphData;
import com.rennebex.netbox.vperf.result.model.StreamGraph;
import com.rennebex.netbox.vperf.result.model.TCPWinsize;
import com.rennebex.netbox.vperf.result.model.WinSizeColors;
import com.rennebex.netbox.vperf.result.widget.ChartWebView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class VperfTCPTestGraphFragment extends BaseFragment implements ChartWebView.OnPageFinishdListener {
    /**
     * Caps history per window size. A list is appended to while its size is at most 5000, so it
     * can reach 5001 points. After that each new point removes the oldest first, keeping it at
     * 5001.
     */
    private final int maxHistory = 5000;
    private List<TCPWinsize> winsizes = new ArrayList<>();
    /**
     * Measured rate points, keyed by the capitalized window-size string from each client result.
     */
    private StreamGraph winSizeSeries = new StreamGraph();
    /**
     * Expected-rate points keyed the same way, plus an "All" key that holds the aggregate expected
     * line.
     */
    private StreamGraph expectedDict = new StreamGraph();
    /**
     * Records the first window size that added an "All" point. Later "All" points are only taken
     * from a window size found here.
     */
    private Expected hasExpected = new Expected();
    private int duration;
    private ChartWebView chartView;
    private View loadingBg;
    /**
     * Values above 1 turn on the result-type filter in processEthRetVperfResultProto.
     */
    private int currentRsvMode = -1;

    /**
     * The mode is stored both in the field and in the arguments bundle, so initViews can read it
     * back from the arguments.
     */
    public static VperfTCPTestGraphFragment newInstance(int currentRsvMode) {
        VperfTCPTestGraphFragment fragment = new VperfTCPTestGraphFragment();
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
        // "VperfResultWinsizeStateChanged" has no case in dataReceiver, so it falls through to the
        // base receiver.
        itFilter.addAction("VperfTestStarted");
        itFilter.addAction("VperfResultWinsizeStateChanged");
        itFilter.addAction("ethRetVperfResultProto");
    }

    @Override
    public void initDatas() {
        super.initDatas();
        // Cleared first so that calling this again does not duplicate entries.
        winsizes.clear();
        VperfTestSetting vpSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
        duration = vpSetting.thrptDuration;

        // Only entries marked valid are kept, and each keeps its array index for colour and order.
        // For example, sizes {8,16,32} with validity {true,false,true} give "8 kB" with colors[0]
        // and "32 kB" with colors[2].
        if (vpSetting.winsizeIsManual()) {
            EthVPerfWinFrame f = vpSetting.windowFrame;
            Integer[] wins = f.winsize;
            int size = wins.length;
            for (int i = 0; i < size; i++) {
                if (f.isValid[i]) {
                    winsizes.add(new TCPWinsize(wins[i], wins[i].toString(), wins[i] + " kB", WinSizeColors.colors[i], i));
                }
            }
        } else {
            // Automatic window size becomes a single entry with winsize 8, labelled with the auto
            // string.
            winsizes.add(new TCPWinsize(8, getString(R.string.auto), getString(R.string.auto), R.color.vperf_auto, 0));
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vperf_detail_tcptest_line;
    }

    @Override
    protected void initViews(View baseView, Bundle savedInstanceState) {
        super.initViews(baseView, savedInstanceState);
        if (getArguments() != null) {
            currentRsvMode = getArguments().getInt("currentRsvMode", currentRsvMode);
        }
        chartView = (ChartWebView) baseView.findViewById(R.id.chart_view);
        loadingBg = baseView.findViewById(R.id.loading_bg);

        // Only "zh" gets the Chinese asset page; every other language loads the English one.
        String l = Locale.getDefault().getLanguage();
        if (l.equals("en")) {
            chartView.loadUrl("file:///android_asset/en/index.html");
        } else if (l.equals("zh")) {
            chartView.loadUrl("file:///android_asset/chs/index.html");
        } else {
            chartView.loadUrl("file:///android_asset/en/index.html");
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        chartView.setOnPageFinishdListener(this);
    }

    /**
     * 来自接口的数据
     *
     * @param intent
     */
    private void processEthRetVperfResultProto(Intent intent) {
        NetBoxMsgBuf msg = (NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) return;

        proto_stEthVPerfResult r = msg.getVPerfResult();

        // With mode 2, type-3 results are dropped; with mode 3, type-0 results are dropped. Other
        // types pass in both modes, and modes of 1 or less accept everything.
        if(currentRsvMode>1){
            if (r.getResultType() == 0 && currentRsvMode != 2)
                return;
            if(r.getResultType() == 3 && currentRsvMode != 3) return;
        }
        // done
        if (r.getTcpStatus() == proto_ethVPerfResultStatus.proto_VPerf_Result_Status_TCPDone) {
            return;
        }

        List<proto_ethVPerfClientResult> list = r.getClientResultList();
        // The duration or file-size handler is chosen from the current settings on every message.
        boolean isDurationMode = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting.isDuration();

        if (isDurationMode) {
            for (proto_ethVPerfClientResult _r : list) {
                dataForDuration(_r);
            }
        } else {
            for (proto_ethVPerfClientResult _r : list) {
                dataForFileSize(_r);
            }
        }

        // The chart is only redrawn once at least one window-size series exists.
        if (winSizeSeries.size() > 0) refreshChartView();
    }

    private void refreshChartView() {
        updateChartView();
    }

    private void updateChartView() {
        // Keys are ordered by numeric value, so "8","16","32" come out as 8,16,32 rather than the
        // lexical "16","32","8". Keys that parse to the same number count as one element of the
        // TreeSet.
        TreeSet<String> keySet = new TreeSet<String>(new java.util.Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                int l = NumberUtil.parseInt(o1);
                int r = NumberUtil.parseInt(o2);
                if (l < r) {
                    return -1;
                } else if (l > r) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        keySet.addAll(winSizeSeries.keys());

        // Index starts at 1 because restoreChart puts the expected series at 0 and window sizes
        // after it in ascending order. The index still advances when a list is null, so positions
        // stay aligned.
        int idx = 1;
        for (String winsize : keySet) {
            List<GraphData> v = winSizeSeries.get(winsize);
            if (v != null) {
                addLine(v, idx);
            }
            ++idx;
        }

        // The "All" line is preferred. Otherwise a single per-window expected list is drawn when
        // expectedDict reports a size of one; with several window sizes and no "All" list, no
        // expected line is drawn.
        List<GraphData> expected = expectedDict.get("All");

        if (expected != null) {
            addLine(expected, 0);
        } else {
            if (expectedDict.size() == 1) {
                List<GraphData> e = expectedDict.getAllData();
                if (e != null) {
                    addLine(e, 0);
                }
            }
        }
    }

    /**
     * Each call sends the whole list for that series index, not only the new points.
     */
    private void addLine(List<GraphData> data, int index) {
        chartView.addValues(data, index);
    }


    private void dataForFileSize(proto_ethVPerfClientResult result) {
        // Only in-progress or disabled client results are plotted.
        if (result.getStatus() != proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress &&
                result.getStatus() != proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {
            return;
        }

        // The rate is turned into a string and parsed back to a double for the point.
        String rate = String.valueOf(result.getRateCur());
        String winSize = StringUtil.capitalized(String.valueOf(result.getWinSize()));
        double x = result.getDuration();
        double y = result.getExpected();

        // The fields are read before this check, but nothing is stored unless the window size is
        // actually present.
        if (!result.hasWinSize()) {
            return;
        }

        List<GraphData> expectedData = expectedDict.getOrCreate(winSize);
        List<GraphData> winsizeData = winSizeSeries.getOrCreate(winSize);

        int dataSize = winsizeData.size();
        GraphData data = new GraphData(x, Double.parseDouble(rate));
        // While under the cap, a point whose x already exists is skipped, and an expected point is
        // only added alongside a new rate point. Once over the cap, the oldest point is replaced
        // with no duplicate check and no expected point.
        if (dataSize <= maxHistory) {
            GraphData _data = Iterables.tryFind(winsizeData, new Predicate<GraphData>() {
                @Override
                public boolean apply(GraphData d) {
                    return d.getX() == x;
                }
            }).orNull();

            if (_data == null) {
                winsizeData.add(data);
                createExpectedAllData(result);
                expectedData.add(new GraphData(x, y));
            }
        } else {
            winsizeData.remove(0);
            winsizeData.add(data);
        }
    }

    /**
     * Builds the aggregate "All" expected line from results that carry an all-expected value.
     */
    private void createExpectedAllData(proto_ethVPerfClientResult result) {
        String winSize = StringUtil.capitalized(String.valueOf(result.getWinSize()));
        float expectedy = result.getAllExpected();
        if (!result.hasAllExpected()) {
            return;
        }
        List<GraphData> expectedData = expectedDict.getOrCreate("All");
        double x = result.getDuration();
        // The first window size to reach here becomes the owner of the "All" line. Points from
        // other window sizes are ignored afterwards.
        if (hasExpected.isEmpty()) {
            hasExpected.put(winSize, 1);
            expectedData.add(new GraphData(x, expectedy));
        } else {
            if (hasExpected.hasKey(winSize)) {
                if (hasExpected.count() <= maxHistory) {
                    // Points whose x is already on the "All" line are skipped.
                    GraphData _data = Iterables.tryFind(expectedData, new Predicate<GraphData>() {
                        @Override
                        public boolean apply(GraphData d) {
                            return d.getX() == x;
                        }
                    }).orNull();
                    if (_data == null) {
                        expectedData.add(new GraphData(x, expectedy));
                    }
                }
            }
        }
    }

    /**
     * Same storage as dataForFileSize, but the duplicate-x check comes first. That means a
     * repeated timestamp is skipped even after the cap is reached, and the float rate is used
     * directly.
     */
    private void dataForDuration(proto_ethVPerfClientResult result) {
        if (result.getStatus() != proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress &&
                result.getStatus() != proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable)
            return;
        float y = result.getRateCur();
        String winSize = StringUtil.capitalized(String.valueOf(result.getWinSize()));
        float expectedy = result.getExpected();
        double x = result.getDuration();

        if (!result.hasWinSize()) {
            return;
        }

        List<GraphData> expectedData = expectedDict.getOrCreate(winSize);

        List<GraphData> data = winSizeSeries.getOrCreate(winSize);

        Optional<GraphData> opt = Iterables.tryFind(data, new Predicate<GraphData>() {
            @Override
            public boolean apply(GraphData input) {
                return input.getX() == x;
            }
        });

        if (!opt.isPresent()) {
            int dataSize = data.size();
            GraphData _data = new GraphData(x, y);
            if (dataSize <= maxHistory) {
                data.add(_data);
                createExpectedAllData(result);
                expectedData.add(new GraphData(x, expectedy));
            } else {
                data.remove(0);
                data.add(_data);
            }
        }
    }

    private void processVperfTestStarted(Intent intent) {
        boolean started = intent.getBooleanExtra("vperf_test_started", false);
        // A missing or false flag leaves the current data untouched.
        if (!started) {
            return;
        }
        // All three stores are reset so the new test's points do not mix with old ones, and a new
        // owner of the "All" line can be chosen.
        winSizeSeries.clear();
        expectedDict.clear();
        hasExpected.clear();
        restoreChart();
    }

    /**
     * Rebuilds chart series. Series 0 is the expected line, and one series follows per configured
     * window size in ascending order, which matches the indices used by updateChartView. Entries
     * with equal winsize count as one in the TreeSet.
     */
    private void restoreChart() {
        chartView.clear();
        chartView.addSeries(getString(R.string.expected));
        TreeSet<TCPWinsize> ts = new TreeSet<>(new Comparator<TCPWinsize>() {
            @Override
            public int compare(TCPWinsize o1, TCPWinsize o2) {
                if (o1.winsize < o2.winsize) {
                    return -1;
                } else if (o1.winsize > o2.winsize) {
                    return 1;
                }
                return 0;
            }
        });

        ts.addAll(winsizes);

        for (TCPWinsize w : ts) {
            chartView.addSeries(w.desc);
        }
    }

    @Override
    public void onPageFinished() {
        // The chart is shown and the loading overlay hidden once the page has loaded. Series are
        // then registered on the fresh page.
        chartView.setVisibility(View.VISIBLE);
        loadingBg.setVisibility(View.INVISIBLE);

        restoreChart();
    }

    @Override
    public void onPageStarted() {
        // While the page loads, the chart is hidden behind the loading view.
        chartView.setVisibility(View.INVISIBLE);
        loadingBg.setVisibility(View.VISIBLE);
    }

    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored; actions not handled here go to the base
            // DataReceiver.
            if (action == null) {
                return;
            }
            switch (action) {
                case "VperfTestStarted":
                    processVperfTestStarted(intent);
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
}
