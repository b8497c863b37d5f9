/*
 * Shows the live results of a UDP vperf test: the summary table, the MTU search list, the event
 * list and the status labels. Local broadcasts feed it: each result message is first filtered by
 * RSV mode, then drives the MTU list, the summary adapter, the event list and the status labels,
 * in that order. The lists mtus and eventInfos grow across messages and are cleared only when a
 * test-started broadcast asks for a reset. initDatas must have loaded currentSetting before any
 * result arrives, because the MTU checks read it. A horizontal scroll in the header or in any row
 * is mirrored to the header and to every visible row.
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

import androidx.fragment.app.FragmentActivity;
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
import com.rennebex.netbox.vperf.result.adapter.UDPSummaryAdapter;
import com.rennebex.netbox.vperf.result.model.VPerfResultStatusWrapper;
import com.rennebex.netbox.vperf.result.model.VperfResultEvent;
import com.rennebex.netbox.vperf.result.model.WinSizeItem;
import com.rennebex.netbox.vperf.result.widget.ScrollListenerHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class VperfTestUDPMonitorFragment extends BaseFragment {
    private TextView stTv;
    private TextView etTv;
    private ScrollListenerHorizontalScrollView udpSummaryScrollview;
    private RecyclerView udpSummaryRv;
    private RecyclerView eventRv;
    private TextView resultUdpTestTv;
    private TextView resultMtuTv;
    private TextView rttTv;
    private LinearLayout mtuContainer;
    private TableRow mtuSearchRow;
    private TableRow rttSearchRow;
    private RecyclerView mtuRv;

    /**
     * Built in initDatas from the window-size settings.
     */
    private List<WinSizeItem> winsizes = new ArrayList<>();
    private List<VperfResultEvent> eventInfos = new ArrayList<>();
    /**
     * MTU results collected so far, with no duplicates; the whole list is handed to mtuAdapter on
     * each change.
     */
    List<NetboxMsgVPerf.proto_ethVPerfResult_MTU> mtus = new ArrayList<>();
    private EventAdapter eventAdapter;
    private MTUAdapter mtuAdapter;
    /**
     * RSV mode that selects which result types are shown; -1 until set, and any value of 1 or
     * below accepts every type.
     */
    private int currentRsvMode = -1;

    private VperfTestSetting currentSetting;

    private UDPSummaryAdapter udpSummaryAdapter;


    /**
     * Stores the mode both in the field and in the arguments bundle; initViews reads it back from
     * the arguments, so the mode survives when the framework recreates the fragment through its
     * no-argument constructor.
     */
    public static VperfTestUDPMonitorFragment getInstance(int currentRsvMode) {
        VperfTestUDPMonitorFragment fragment = new VperfTestUDPMonitorFragment();
        fragment.currentRsvMode = currentRsvMode;
        Bundle args = new Bundle();
        args.putInt("current_rsv_mode", currentRsvMode);
        fragment.setArguments(args);
        return fragment;
    }

    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A broadcast with no action is dropped before the base receiver sees it.
            if (StringUtil.isBlank(action)) {
                return;
            }

            switch (action) {
                case "ethRetVperfResultProto":
                    processEthRetVperfResultProto(intent);
                    break;
                case "VperfTestStarted":
                    processVperfTestStarted(intent);
                    break;
            }

            // Runs after the fragment's own handling for every non-blank action, including ones
            // not matched above.
            super.onReceive(context, intent);
        }
    };

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        itFilter.addAction("ethRetVperfResultProto");
        itFilter.addAction("VperfTestStarted");
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        // A missing argument keeps -1, meaning no result-type filtering.
        Bundle args = getArguments();
        if (args != null) {
            currentRsvMode = args.getInt("current_rsv_mode", -1);
        }

        setupViews(view);
        setupRecyclerViews();
    }

    /**
     * Called from both initViews and initDatas, and each call installs fresh empty adapters. When
     * no activity is attached it returns early and leaves the adapters unset.
     */
    private void setupRecyclerViews() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        LinearLayoutManager udpSummaryLayoutManager = new LinearLayoutManager(activity);
        udpSummaryRv.setLayoutManager(udpSummaryLayoutManager);

        udpSummaryAdapter = new UDPSummaryAdapter();
        // Rows report their horizontal scrolls through the same handler as the header, so all of
        // them move together.
        udpSummaryAdapter.setScrollViewListener(this::onScrollChange);
        udpSummaryRv.setAdapter(udpSummaryAdapter);

        LinearLayoutManager mtuLayoutManager = new LinearLayoutManager(activity);
        mtuRv.setLayoutManager(mtuLayoutManager);
        mtuRv.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        mtuAdapter = new MTUAdapter();
        mtuRv.setAdapter(mtuAdapter);

        LinearLayoutManager eventLayoutManager = new LinearLayoutManager(activity);
        eventRv.setLayoutManager(eventLayoutManager);
        eventRv.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        eventAdapter = new EventAdapter();
        eventRv.setAdapter(eventAdapter);
    }

    private void setupViews(View view) {
        stTv = view.findViewById(R.id.st_tv);
        etTv = view.findViewById(R.id.et_tv);
        resultMtuTv = view.findViewById(R.id.result_mtu_tv);
        mtuSearchRow = view.findViewById(R.id.mtu_search_row);
        rttSearchRow = view.findViewById(R.id.rtt_search_row);
        resultUdpTestTv = view.findViewById(R.id.result_udp_test_tv);
        udpSummaryRv = view.findViewById(R.id.udp_summary_rv);
        mtuRv = view.findViewById(R.id.mtu_rv);
        mtuContainer = view.findViewById(R.id.mtu_container);
        eventRv = view.findViewById(R.id.event_rv);
        udpSummaryScrollview = view.findViewById(R.id.udp_summary_scrollview);
        rttTv = view.findViewById(R.id.rtt_tv);
    }

    private void processEthRetVperfResultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) {
            return;
        }
        NetboxMsgVPerf.proto_stEthVPerfResult vPerfResult = msg.getVPerfResult();
        // Ignore results whose type does not belong to this fragment's RSV mode
        if (currentRsvMode > 1) {
            if (vPerfResult.getResultType() == 0 && currentRsvMode != 2) {
                return;
            } else if (vPerfResult.getResultType() == 3 && currentRsvMode != 3) {
                return;
            }
        }
        updateMTUAdapter(vPerfResult);
        updateUDPSummaryAdapter(vPerfResult);
        createEvents(vPerfResult);
        updateStatus(vPerfResult);

    }

    private void processVperfTestStarted(Intent intent) {
        boolean reset = intent.getBooleanExtra("vperf_test_started", false);
        // Only an explicit true resets the views; a missing extra defaults to false and changes
        // nothing.
        if(!reset) return;
        resetView();
    }

    private void updateUDPSummaryAdapter(NetboxMsgVPerf.proto_stEthVPerfResult vPerfResult) {
        // A present tcpStatus means the message carries client results; without it the summary
        // shows the Idle status instead.
        if(vPerfResult.hasTcpStatus()) {
            List<NetboxMsgVPerf.proto_ethVPerfClientResult> clientResultList = vPerfResult.getClientResultList();
            udpSummaryAdapter.refreshResult(clientResultList);
        } else {
            udpSummaryAdapter.refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle);
        }
    }

    private void updateStatus(NetboxMsgVPerf.proto_stEthVPerfResult vPerfResult) {
        // Produces label text such as "<st label>: <value>", using the start and end values from
        // the message.
        stTv.setText(String.format(getString(R.string.st) + ": %s", vPerfResult.getST()));
        etTv.setText(String.format(getString(R.string.et)+ ": %s", vPerfResult.getET()));
        resultUdpTestTv.setText(getStatus(vPerfResult.getTcpStatus()));
        resultMtuTv.setText(getStatus(vPerfResult.getMtuStatus()));
        rttTv.setText(getStatus(vPerfResult.getRttStatus()));
    }

    private void updateMTUAdapter(NetboxMsgVPerf.proto_stEthVPerfResult vPerfResult) {
        // MTU results are collected only when MTU search is enabled in the current setting. A new
        // entry is appended and the full list is re-sent to the adapter.
        if (showMTUContainer()) {
            NetboxMsgVPerf.proto_ethVPerfResult_MTU mtuInfo = vPerfResult.getMtuInfo();
            if (canAddToMTUInfos(mtuInfo)) {
                mtus.add(mtuInfo);
                mtuAdapter.refreshData(mtus);
            }
        }
    }

    private String getStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
        return new VPerfResultStatusWrapper(status).status();
    }

    @Override
    public void initDatas() {
        super.initDatas();

        // Loaded here and not earlier, so showMTUContainer and showRTTContainer would fail if a
        // result were processed before initDatas ran.
        currentSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;

        if (showMTUContainer()) {
            mtuSearchRow.setVisibility(View.VISIBLE);
            mtuContainer.setVisibility(View.VISIBLE);
        } else {
            mtuSearchRow.setVisibility(View.GONE);
            mtuContainer.setVisibility(View.GONE);
        }

        if(showRTTContainer()) {
            rttSearchRow.setVisibility(View.VISIBLE);
        } else {
            rttSearchRow.setVisibility(View.GONE);
        }

        // In manual mode each slot marked valid becomes one item. For example, winsize {64, 128}
        // with isValid {true, false} gives one item, "64 kB", with value 64 and index 0. In auto
        // mode a single item holds value 8 at index 0. The list is appended to and never cleared
        // here.
        if (currentSetting.winsizeIsManual()) {
            EthVPerfWinFrame frame = currentSetting.windowFrame;
            Integer[] winsize = currentSetting.windowFrame.winsize;
            for (int i = 0, len = winsize.length; i < len; i++) {
                if (frame.isValid[i]) {
                    Integer value = winsize[i];
                    winsizes.add(new WinSizeItem(value + " kB", value, i));
                }
            }
        } else {
            winsizes.add(new WinSizeItem(getString(R.string.auto), 8, 0));
        }

        setupRecyclerViews();
    }

    @Override
    public void initListeners() {
        super.initListeners();

        udpSummaryScrollview.setScrollViewListener(this::onScrollChange);

    }

    /**
     * Scrolls the header to the reported offset, then every visible row whose view is a
     * ScrollListenerHorizontalScrollView. Rows scrolled off screen are not touched here.
     */
    private void onScrollChange(ScrollListenerHorizontalScrollView.ScrollEvent scrollEvent) {

        udpSummaryScrollview.smoothScrollTo(scrollEvent.scrollX,scrollEvent.scrollY);

        int childCount = udpSummaryRv.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = udpSummaryRv.getChildAt(i);
            if(childAt instanceof ScrollListenerHorizontalScrollView) {
                ((ScrollListenerHorizontalScrollView) childAt).smoothScrollTo(scrollEvent.scrollX, scrollEvent.scrollY);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vperf_detail_test_udp_monitor;
    }

    private void resetView() {
        // Clearing these lists also restarts the duplicate checks in createEvents and
        // canAddToMTUInfos.
        mtus.clear();
        eventInfos.clear();
        udpSummaryAdapter.resetData();
        // The MTU adapter is reset only while MTU search is enabled, the same condition under
        // which it is filled.
        if(showMTUContainer()) {
            mtuAdapter.resetData();
        }
        eventAdapter.resetData();
        resetStatus();
    }

    private boolean showMTUContainer() {
        return currentSetting.mtuEnable;
    }

    private boolean showRTTContainer() {
        return currentSetting.rttEnable;
    }

    private void resetStatus() {
        stTv.setText(getString(R.string.st));
        etTv.setText(getString(R.string.et));
        resultUdpTestTv.setText("");
        resultMtuTv.setText("");
        rttTv.setText("");
    }




    /**
     * Parses one "timestamp,event" pair per message and keeps each distinct event text once, with
     * the timestamp of its first arrival.
     */
    private void createEvents(NetboxMsgVPerf.proto_stEthVPerfResult vPerfResult) {
        String eventStrs = vPerfResult.getVperfEvent().getClientEvent();

        if (StringUtil.isBlank(eventStrs)) {
            return;
        }

        //TimeStamp,Event
        List<String> events = Splitter.on(",").omitEmptyStrings().splitToList(eventStrs);
        if (events.size() < 2) {
            return;
        }
        String timeStamp = events.get(0);
        String event = events.get(1);

        // "-" marks a message that carries no event.
        if ("-".equals(event)) {
            return;
        }

        // Duplicates are matched on event text alone, so a repeated event with a newer timestamp
        // is not added again.
        Optional<VperfResultEvent> any = eventInfos
                .stream()
                .filter(eventInfo -> eventInfo.events.equals(event))
                .findFirst();


        if (!any.isPresent()) {
            eventInfos.add(new VperfResultEvent(timeStamp, event));
        }
        // The adapter is refreshed even when nothing new was added.
        eventAdapter.refreshEvent(eventInfos);
    }

    private boolean canAddToMTUInfos(NetboxMsgVPerf.proto_ethVPerfResult_MTU mtuInfo) {

        // A size of 0 means the message holds no MTU result.
        if (mtuInfo.getSize() == 0) {
            return false;
        }

        Optional<NetboxMsgVPerf.proto_ethVPerfResult_MTU> any = mtus
                .stream()
                .filter(mtu -> {
                    // An entry counts as a duplicate only when mss, size and status all match. A
                    // changed status for the same size is therefore added as a new row.
                    return mtu.getMss() == mtuInfo.getMss() && mtu.getSize() == mtuInfo.getSize() && mtu.getStatus() == mtuInfo.getStatus();
                })
                .findFirst();

        return !any.isPresent();
    }
}
