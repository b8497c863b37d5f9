/*
 * Fragment that shows the live results of a vperf test, covering per-window-size summaries, MTU
 * and RTT rows, RTT and throughput threshold monitors, events, and start and end times. initViews
 * reads the mode argument, finds the views and sets section visibility from the current
 * UserSettings. initDatas builds the window-size items and creates every adapter, so results can
 * only be shown after it has run. Each result broadcast is filtered by mode, merged into the
 * fragment's lists and pushed to the adapters. A test-started broadcast clears that state again.
 * Whether a section is shown or updated is decided again on every call from the settings
 * singleton.
 */
package com.rennebex.netbox.vperf.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Splitter;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.Model.EthVPerfWinFrame;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VperfTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.StringUtil;
import com.rennebex.netbox.vperf.result.adapter.EventAdapter;
import com.rennebex.netbox.vperf.result.adapter.MTUAdapter;
import com.rennebex.netbox.vperf.result.adapter.RTTAdapter;
import com.rennebex.netbox.vperf.result.adapter.RTTMonitoringAdapter;
import com.rennebex.netbox.vperf.result.adapter.TCPSummaryAdapter;
import com.rennebex.netbox.vperf.result.adapter.ThroughputMonitoringAdapter;
import com.rennebex.netbox.vperf.result.adapter.WinsizeHeaderAdapter;
import com.rennebex.netbox.vperf.result.model.VPerfResultStatusWrapper;
import com.rennebex.netbox.vperf.result.model.VperfResultEvent;
import com.rennebex.netbox.vperf.result.model.WinSizeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class VperfTestTCPMonitorFragment extends BaseFragment {

    /**
     * Broadcast action for the test-start notice, and the argument key that keeps the mode across
     * fragment recreation.
     */
    private static final String VPERF_TEST_STARTED = "VperfTestStarted";
    private static final String ARG_RSV_MODE = "currentRsvMode";

    private RecyclerView winsizeRV;
    private TextView stTv;
    private TextView etTv;
    private TableRow mtuSearchRow;
    private TextView resultMtuTv;
    private TextView rttTV;
    private TableRow rttSearchRow;
    private TextView resultTcpTestTv;
    private TextView resultThresholdMonitoringTv;
    private TableRow thresholdMonitoringRow;

    private RecyclerView throughputMonitoringRv;
    private LinearLayout throughputMonitoringContainer;

    private RecyclerView rttMonitoringRv;
    private LinearLayout rttMonitoringContainer;

    private RecyclerView tcpSummaryRv;
    private RecyclerView mtuRv;
    private LinearLayout mtuContainer;

    private RecyclerView rttRv;
    private LinearLayout rttContainer;

    private RecyclerView eventRv;

    private TCPSummaryAdapter tcpSummaryAdapter;

    /**
     * Holds at most one client result per window size. A newer result with the same window size
     * replaces the older one in place.
     */
    private List<NetboxMsgVPerf.proto_ethVPerfClientResult> summaries = new ArrayList<>();
    /**
     * Shown by the summary adapter only while summaries is empty. It is set from results that
     * carry no client entries and goes back to Idle when a test starts.
     */
    private NetboxMsgVPerf.proto_ethVPerfResultStatus summaryStatus = NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle;

    /**
     * Filled once in initDatas, and the same list reference is handed to the header, RTT
     * monitoring and throughput monitoring adapters.
     */
    private List<WinSizeItem> winsizes = new ArrayList<>();
    /**
     * The header item picked by the user. In manual TCP mode it decides which summary is
     * displayed.
     */
    private WinSizeItem selectWinsize;
    private EventAdapter eventAdapter;
    /**
     * Events kept in arrival order, unique by event text.
     */
    private List<VperfResultEvent> eventInfos = new ArrayList<>();
    private WinsizeHeaderAdapter winsizeHeaderAdapter;


    /**
     * MTU rows kept in arrival order, unique by the combination of MSS, size and status.
     */
    List<NetboxMsgVPerf.proto_ethVPerfResult_MTU> mtus = new ArrayList<>();

    /**
     * Stays -1 unless set by newInstance or the arguments. Only values above 1 switch on the
     * result-type filter.
     */
    private int currentRsvMode = -1;

    private RTTMonitoringAdapter rttMonitoringAdapter;
    private ThroughputMonitoringAdapter throughputMonitoringAdapter;
    private MTUAdapter mtuAdapter;
    private RTTAdapter rttAdapter;


    public VperfTestTCPMonitorFragment() {
        // Required empty public constructor
    }

    /**
     * The mode is also kept in the arguments so a recreated fragment keeps it. A fragment built
     * through the empty constructor without arguments keeps -1, which turns off the result-type
     * filter.
     */
    public static VperfTestTCPMonitorFragment newInstance(int currentRsvMode) {
        final VperfTestTCPMonitorFragment fragment = new VperfTestTCPMonitorFragment();
        fragment.currentRsvMode = currentRsvMode;
        final Bundle args = new Bundle();
        args.putInt(ARG_RSV_MODE, currentRsvMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        // Supplies the receiver that handles the actions added in initNotifications.
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        itFilter.addAction("ethRetVperfResultProto");
        itFilter.addAction(VPERF_TEST_STARTED);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vperf_detail_test_tcp_monitor;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        // The argument value wins over the field, and the field is the fallback when the key is
        // absent. This must happen before any result arrives, because the filter reads it.
        super.initViews(rootView, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            currentRsvMode = args.getInt(ARG_RSV_MODE, currentRsvMode);
        }
        // Views must be found before updateViews and initDatas touch their visibility.
        setupViews(rootView);
        updateViews();
    }

    private void setupRecyclerViews(VperfTestSetting vperfSetting) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        winsizeRV.setLayoutManager(layoutManager);
        winsizeHeaderAdapter = new WinsizeHeaderAdapter(winsizes,getActivity());
        winsizeRV.setAdapter(winsizeHeaderAdapter);
        // Picking another window size only re-renders the summary. The other lists are not
        // filtered by it.
        winsizeHeaderAdapter.setOnWinsizeSelectedListener(winSizeItem -> {
            selectWinsize = winSizeItem;
            updateTCPSummaryAdapter();
        });

        LinearLayoutManager tcpmanager = new LinearLayoutManager(getActivity());
        tcpSummaryRv.setLayoutManager(tcpmanager);
        tcpSummaryAdapter = new TCPSummaryAdapter();
        tcpSummaryRv.setAdapter(tcpSummaryAdapter);

        LinearLayoutManager rttMonitoringLayoutManager = new LinearLayoutManager(getActivity());
        rttMonitoringLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rttMonitoringRv.setLayoutManager(rttMonitoringLayoutManager);
        rttMonitoringRv.addItemDecoration(new DividerItemDecoration(getActivity(), RecyclerView.VERTICAL));
        rttMonitoringAdapter = new RTTMonitoringAdapter(winsizes);
        rttMonitoringRv.setAdapter(rttMonitoringAdapter);

        LinearLayoutManager throughputMonitoringLayoutManager = new LinearLayoutManager(getActivity());
        throughputMonitoringLayoutManager.setOrientation(RecyclerView.VERTICAL);
        throughputMonitoringRv.addItemDecoration(new DividerItemDecoration(getActivity(), RecyclerView.VERTICAL));
        throughputMonitoringRv.setLayoutManager(throughputMonitoringLayoutManager);
        // The TCP flag is read once here, so later changes to the protocol setting do not reach
        // this adapter.
        throughputMonitoringAdapter = new ThroughputMonitoringAdapter(vperfSetting.isTCP(), winsizes);
        throughputMonitoringRv.setAdapter(throughputMonitoringAdapter);

        LinearLayoutManager mtuLayoutManager = new LinearLayoutManager(getActivity());
        mtuRv.setLayoutManager(mtuLayoutManager);
        mtuRv.addItemDecoration(new DividerItemDecoration(getActivity(), RecyclerView.VERTICAL));
        mtuAdapter = new MTUAdapter();
        mtuRv.setAdapter(mtuAdapter);

        LinearLayoutManager rttLayoutManager = new LinearLayoutManager(getActivity());
        rttRv.setLayoutManager(rttLayoutManager);
        rttRv.addItemDecoration(new DividerItemDecoration(getActivity(), RecyclerView.VERTICAL));
        rttAdapter = new RTTAdapter();
        rttRv.setAdapter(rttAdapter);

        LinearLayoutManager eventLayoutManager = new LinearLayoutManager(getActivity());
        eventRv.setLayoutManager(eventLayoutManager);
        eventRv.addItemDecoration(new DividerItemDecoration(getActivity(), RecyclerView.VERTICAL));
        eventAdapter = new EventAdapter();
        eventRv.setAdapter(eventAdapter);
    }

    private void setupViews(View rootView) {
        winsizeRV = rootView.findViewById(R.id.tcp_summary_header);
        stTv = rootView.findViewById(R.id.st_tv);
        etTv = rootView.findViewById(R.id.et_tv);
        mtuSearchRow = rootView.findViewById(R.id.mtu_search_row);
        resultMtuTv = rootView.findViewById(R.id.result_mtu_tv);
        rttTV = rootView.findViewById(R.id.rtt_tv);
        rttSearchRow = rootView.findViewById(R.id.rtt_search_row);
        resultTcpTestTv = rootView.findViewById(R.id.result_tcp_test_tv);
        resultThresholdMonitoringTv = rootView.findViewById(R.id.result_threshold_monitoring_tv);
        thresholdMonitoringRow = rootView.findViewById(R.id.threshold_monitoring_row);

        throughputMonitoringRv = rootView.findViewById(R.id.throughput_monitoring_rv);
        throughputMonitoringContainer = rootView.findViewById(R.id.throughput_monitoring_container);
        rttMonitoringRv = rootView.findViewById(R.id.rtt_monitoring_rv);
        rttMonitoringContainer = rootView.findViewById(R.id.rtt_monitoring_container);

        tcpSummaryRv = rootView.findViewById(R.id.tcp_summary_rv);
        mtuRv = rootView.findViewById(R.id.mtu_rv);
        mtuContainer = rootView.findViewById(R.id.mtu_container);

        rttRv = rootView.findViewById(R.id.rtt_rv);
        rttContainer = rootView.findViewById(R.id.rtt_container);
        eventRv = rootView.findViewById(R.id.event_rv);
    }


    /**
     * Dispatches on the action. A blank action returns before super.onReceive, while unknown
     * non-blank actions still reach super.onReceive.
     */
    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StringUtil.isBlank(action)) {
                return;
            }

            switch (action) {
                case "ethRetVperfResultProto"://接受到了tcp的详细的测试数据
                    processEthRetVperfResultProto(intent);
                    break;
                case VPERF_TEST_STARTED:
                    processVperfTestStarted(intent);
                    break;

            }
            super.onReceive(context, intent);
        }
    };

    /**
     * Ignores intents without a message. Otherwise it merges the result into the fragment state
     * and refreshes every section, then the events, then the status texts.
     */
    private void processEthRetVperfResultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf netboxRetVperfresultMsg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (netboxRetVperfresultMsg == null) {
            return;
        }
        NetboxMsgVPerf.proto_stEthVPerfResult veResult = netboxRetVperfresultMsg.getVPerfResult();
        int resultType = veResult.getResultType();
        //如果不是bi和trxdual的类型 过滤重复数据
        if (currentRsvMode > 1) {
            if (resultType == 0 && currentRsvMode != 2) {
                return;
            }
            if (resultType == 3 && currentRsvMode != 3) {
                return;
            }
        }
        //获取tcp结果
        List<NetboxMsgVPerf.proto_ethVPerfClientResult> clientResultList =
                veResult.getClientResultList();

        NetboxMsgVPerf.proto_ethVPerfResultStatus tcpStatus = veResult
                .getTcpStatus();

        // The TCP status is only kept when no client entries came. A message with entries leaves
        // summaryStatus unchanged.
        if (clientResultList.isEmpty()) {
            summaryStatus = tcpStatus;
        } else {
            for (NetboxMsgVPerf.proto_ethVPerfClientResult summary : clientResultList) {
                // Entries without a status are skipped, so they never replace a stored summary.
                if (!summary.hasStatus()) {
                    continue;
                }
                // Replaces the first stored entry with the same window size. For example, stored
                // sizes 64 and 128 plus an incoming 128 give [64, new128].
                for (int i = 0; i < summaries.size(); i++) {
                    if (summaries.get(i).getWinSize()
                            == summary.getWinSize()) {
                        summaries.set(i, summary);
                        break;
                    }
                }
                // Equality check on the message. After a replacement the list already contains it,
                // so only an unseen window size is appended.
                if (!summaries.contains(summary)) {
                    summaries.add(summary);
                }

            }
        }

        // Each update method checks its own section's visibility, so hidden sections are not
        // touched.
        updateThroughputMonitoringAdapter(veResult);
        updateRttMonitoringAdapterAdapter(veResult);
        updateRttAdapter(veResult);
        updateMTUAdapter(veResult);
        updateTCPSummaryAdapter();

        createEvents(veResult);

        updateStatus(veResult);
    }

    private void updateMTUAdapter(NetboxMsgVPerf.proto_stEthVPerfResult veResult) {
        // MTU data is ignored while MTU is disabled in the current settings.
        if (!showMTUContainer()) {
            return;
        }
        NetboxMsgVPerf.proto_ethVPerfResult_MTU mtuInfo = veResult.getMtuInfo();
        // Only an unseen non-empty entry is appended, and the adapter then receives the whole
        // accumulated list.
        if (canAddToMTUInfos(mtuInfo)) {
            mtus.add(mtuInfo);
            mtuAdapter.refreshData(mtus);
        }
    }

    private void updateRttAdapter(NetboxMsgVPerf.proto_stEthVPerfResult veResult) {
        if (!showRTTContainer()) {
            return;
        }
        // Without RTT info the adapter keeps what it last showed. With it, the latest info is
        // passed as a whole.
        if (!veResult.hasRttInfo()) {
            return;
        }
        rttAdapter.refreshData(veResult.getRttInfo());

    }

    private void updateRttMonitoringAdapterAdapter(NetboxMsgVPerf.proto_stEthVPerfResult veResult) {
        if (!showRTTMonitoringContainer()) {
            return;
        }
        if (veResult.hasTcpStatus()) {
            NetboxMsgVPerf.proto_ethVPerfResultStatus status = veResult.getTcpStatus();
            VPerfResultStatusWrapper statusWrapper = new VPerfResultStatusWrapper(status);
            // In progress with no monitor entries shows Pending, and with entries shows them.
            // Before in progress also shows Pending. In any other state, or without a TCP status,
            // the adapter is left unchanged.
            if (statusWrapper.isInProgress()) {
                List<NetboxMsgVPerf.proto_ethVPerfResultMonitor> rttMonitorList = veResult.getRttMonitorList();
                if (rttMonitorList.isEmpty()) {
                    rttMonitoringAdapter.refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Pending);
                } else {
                    rttMonitoringAdapter.refreshResult(rttMonitorList);
                }

            } else if (statusWrapper.beforeInprogress()) {
                rttMonitoringAdapter.refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Pending);
            }
        }
    }

    private void updateThroughputMonitoringAdapter(NetboxMsgVPerf.proto_stEthVPerfResult veResult) {
        if (!showThroughputMonitoringContainer()) {
            return;
        }
        if (veResult.hasTcpStatus()) {
            NetboxMsgVPerf.proto_ethVPerfResultStatus status = veResult.getTcpStatus();
            VPerfResultStatusWrapper statusWrapper = new VPerfResultStatusWrapper(status);
            // Same rules as the RTT monitor: Pending before in progress or while no entries have
            // come, the entries once they arrive, and no change otherwise.
            if (statusWrapper.isInProgress()) {
                List<NetboxMsgVPerf.proto_ethVPerfResultMonitor> thrptMonitorList = veResult.getThrptMonitorList();
                if (thrptMonitorList.isEmpty()) {
                    throughputMonitoringAdapter.refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Pending);
                } else {
                    throughputMonitoringAdapter.refreshResult(thrptMonitorList);
                }

            } else if (statusWrapper.beforeInprogress()) {
                throughputMonitoringAdapter.refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Pending);
            }
        }

    }


    private void updateTCPSummaryAdapter() {
        // The selection is copied into a local variable so the filter lambda can use it.
        WinSizeItem winSizeItem = selectWinsize;
        NetboxMsgVPerf.proto_ethVPerfClientResult clientResult = null;
        if (summaries.size() > 0) {
            VperfTestSetting vperfTestSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
            // In manual TCP mode the summary matching the selected window size is shown. For
            // example, with summaries for 64 and 128 and 128 selected, the 128 entry is shown. In
            // every other mode the first stored summary is used.
            if (vperfTestSetting.isManual() && vperfTestSetting.isTCP()) {
                Optional<NetboxMsgVPerf.proto_ethVPerfClientResult> proto_ethVPerfClientResultOptional = summaries.stream()
                        .filter(clientResultTmp -> clientResultTmp.getWinSize() == winSizeItem.value)
                        .findFirst();
                if (proto_ethVPerfClientResultOptional.isPresent()) {
                    clientResult = proto_ethVPerfClientResultOptional.get();
                }
            } else {
                clientResult = summaries.get(0);
            }

            // A selected size with no summary yet returns here, so the adapter keeps its previous
            // content instead of showing a status.
            if (clientResult == null) {
                return;
            }
            tcpSummaryAdapter.refreshResult(clientResult);
        } else {
            // No summaries yet, so the last TCP status from an empty result is shown instead.
            tcpSummaryAdapter.refreshStatus(summaryStatus);
        }
    }

    private boolean canAddToMTUInfos(NetboxMsgVPerf.proto_ethVPerfResult_MTU mtuInfo) {
        // A size of 0 counts as no MTU result and is never listed.
        if (mtuInfo.getSize() == 0) {
            return false;
        }
        // A repeat with the same MSS and size but a new status is not a duplicate and is added as
        // a further row.
        Optional<NetboxMsgVPerf.proto_ethVPerfResult_MTU> any = mtus.stream().filter(mtu -> mtu.getMss() == mtuInfo.getMss()
                && mtu.getSize() == mtuInfo.getSize()
                && mtu.getStatus() == mtuInfo.getStatus()).findFirst();
        return !any.isPresent();
    }

    private void processVperfTestStarted(Intent intent) {
        // A missing extra counts as false, and only a true value clears the results.
        boolean vperfTestStarted = intent.getBooleanExtra("vperf_test_started", false);
        if (!vperfTestStarted) {
            return;
        }
        resetView();

    }


    @Override
    public void initListeners() {
        super.initListeners();
    }

    @Override
    public void initDatas() {
        super.initDatas();
        // Builds the window-size items and creates the adapters. It needs the views found in
        // initViews.
        VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;

        if (showMTUContainer()) {
            mtuSearchRow.setVisibility(View.VISIBLE);
            mtuContainer.setVisibility(View.VISIBLE);
        } else {
            mtuSearchRow.setVisibility(View.GONE);
            mtuContainer.setVisibility(View.GONE);
        }
        if (showRTTContainer()) {
            rttSearchRow.setVisibility(View.VISIBLE);
        } else {
            rttSearchRow.setVisibility(View.GONE);
        }
        // Manual mode gives one item per slot marked valid, labeled in KB and keeping its slot
        // index. For example, sizes [64,128,256] with validity [true,false,true] give "64 KB" at
        // index 0 and "256 KB" at index 2.
        if (vperfSetting.winsizeIsManual()) {

            EthVPerfWinFrame tcpWinsize = vperfSetting.windowFrame;
            final Integer[] winsizeArr = vperfSetting.windowFrame.winsize;
            int length = winsizeArr.length;
            for (int i = 0; i < length; i++) {
                if (tcpWinsize.isValid[i]) {
                    Integer winsize = winsizeArr[i];
                    winsizes.add(new WinSizeItem(winsize + " KB", winsize, i));
                }
            }

        } else {
            // Auto mode gives a single item labeled with the auto string, with value 8 and index
            // 0.
            winsizes.add(new WinSizeItem(getString(R.string.auto), 8, 0));
        }
        // At least one item must exist here, so manual mode needs a valid slot. The first item
        // starts checked and becomes the summary's selection.
        selectWinsize = winsizes.get(0);
        selectWinsize.setChecked(true);

        // Adapters are created only after winsizes is filled, so the list-based adapters start
        // with every item.
        setupRecyclerViews(vperfSetting);

    }

    private void updateViews() {

        // The RTT container follows the same flag as showRTTContainer, read directly.
        boolean rttEnable = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting.rttEnable;
        if (rttEnable) {
            rttContainer.setVisibility(View.VISIBLE);
        } else {
            rttContainer.setVisibility(View.GONE);
        }
        if (showMTUContainer()) {
            mtuContainer.setVisibility(View.VISIBLE);
        } else {
            mtuContainer.setVisibility(View.GONE);
        }
        // The shared threshold row is shown when at least one of the two monitors is shown.
        if (showThresholdMonitoringRow()) {
            thresholdMonitoringRow.setVisibility(View.VISIBLE);
        } else {
            thresholdMonitoringRow.setVisibility(View.GONE);
        }

        if (showThroughputMonitoringContainer()) {
            throughputMonitoringContainer.setVisibility(View.VISIBLE);
        } else {
            throughputMonitoringContainer.setVisibility(View.GONE);
        }
        if (showRTTMonitoringContainer()) {
            rttMonitoringContainer.setVisibility(View.VISIBLE);
        } else {
            rttMonitoringContainer.setVisibility(View.GONE);
        }
    }

    private boolean showMTUContainer() {
        return UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting.mtuEnable;
    }

    private boolean showRTTContainer() {
        return UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting.rttEnable;
    }

    private boolean showThresholdMonitoringRow() {
        return showRTTMonitoringContainer() || showThroughputMonitoringContainer();
    }

    /**
     * Never shown for iperf or non-TCP tests. For TCP it needs a direction other than
     * server-to-client, threshold monitoring on and the RTT threshold enabled.
     */
    private boolean showRTTMonitoringContainer() {
        VperfTestSetting vperfTestSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
        boolean isIperf = vperfTestSetting.isIperf();
        //iperf不显示rtt阈值监控
        if (isIperf) {
            return false;
        }

        boolean tcp = vperfTestSetting.isTCP();
        boolean thresholdMonitoring = vperfTestSetting.thresholdMonitoring;
        boolean rttThEnable = vperfTestSetting.rttThEnable();
        boolean canShow;
        if (tcp) {
            canShow = vperfTestSetting.isNotServerToClient()
                    && thresholdMonitoring
                    && rttThEnable;
        } else {
            canShow = false;
        }
        return canShow;
    }

    /**
     * Never shown for iperf. TCP needs threshold monitoring and the throughput threshold enabled,
     * and other protocols also need a direction other than client-to-server.
     */
    private boolean showThroughputMonitoringContainer() {
        VperfTestSetting vperfTestSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
        boolean isIperf = vperfTestSetting.isIperf();
        //iperf不显示吞吐量阈值监控
        if (isIperf) {
            return false;
        }

        boolean tcp = vperfTestSetting.isTCP();
        boolean thresholdMonitoring = vperfTestSetting.thresholdMonitoring;
        boolean thrptThEnable = vperfTestSetting.thrptThEnable();

        boolean canShow;
        if (tcp) {
            canShow = thresholdMonitoring
                    && thrptThEnable;
        } else {
            canShow = vperfTestSetting.isNotClientToServer() && thresholdMonitoring && thrptThEnable;
        }

        return canShow;
    }


    /**
     * The start and end times are appended to the localized labels, and each status enum is turned
     * into display text through the wrapper.
     */
    private void updateStatus(NetboxMsgVPerf.proto_stEthVPerfResult veResult) {
        stTv.setText(String.format(getString(R.string.st) + ": %s", veResult.getST()));
        etTv.setText(String.format(getString(R.string.et) + ": %s", veResult.getET()));
        rttTV.setText(getStatus(veResult.getRttStatus()));
        resultTcpTestTv.setText(getStatus(veResult.getTcpStatus()));
        resultMtuTv.setText(getStatus(veResult.getMtuStatus()));
    }

    private String getStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus tcpStatus) {
        return new VPerfResultStatusWrapper(tcpStatus).status();
    }

    private void resetStatus() {
        // Labels are restored without values, and the status texts are cleared.
        stTv.setText(getString(R.string.st));
        etTv.setText(getString(R.string.et));
        rttTV.setText("");
        resultTcpTestTv.setText("");
        resultMtuTv.setText("");
    }

    /**
     * Clears the accumulated lists and the summary status, leaving the window-size items and
     * selection as they are. MTU and monitor adapters are reset only when their sections are
     * enabled under the current settings.
     */
    private void resetView() {
        mtus.clear();
        eventInfos.clear();
        summaries.clear();
        summaryStatus = NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle;
        tcpSummaryAdapter.resetData();
        if (showMTUContainer()) {
            mtuAdapter.resetData();
        }
        eventAdapter.resetData();

        if (showRTTMonitoringContainer()) {
            rttMonitoringAdapter.resetData();
        }
        if (showThroughputMonitoringContainer()) {
            throughputMonitoringAdapter.resetData();
        }
        resetStatus();
    }

    private void createEvents(NetboxMsgVPerf.proto_stEthVPerfResult veResult) {
        // The client event is split on commas with empty pieces dropped. For example, "7,,timeout"
        // gives id "7" and event "timeout", while a text with a single piece is ignored.
        String clientEvent = veResult.getVperfEvent().getClientEvent();
        if (StringUtil.isBlank(clientEvent)) {
            return;
        }
        List<String> split = Splitter.on(",").omitEmptyStrings().splitToList(clientEvent);
        if (split.size() < 2) {
            return;
        }
        String eventId = split.get(0);
        String event = split.get(1);
        // An event text of "-" is not recorded.
        if ("-".equals(event)) {
            return;
        }
        // Duplicates are matched on the event text alone, so a repeat with another id keeps the
        // first id. The adapter is refreshed with the full list even when nothing was added.
        Optional<VperfResultEvent> first = eventInfos.stream().filter(vperfResultEvent -> vperfResultEvent.events.equals(event)).findFirst();
        if (!first.isPresent()) {
            eventInfos.add(new VperfResultEvent(eventId, event));
        }
        eventAdapter.refreshEvent(eventInfos);
    }
}
