/*
 * Shows the TCP status rows for one stream at a time, picked by a 1-based streamIndex that reads
 * perResults at streamIndex - 1. Data arrives only by broadcast: result messages are merged into
 * perResults, "VperfPerStreamResultChanged" supplies the stream count, and the fragment's own
 * prev/next buttons post "VperfPerStreamIndexChanged", which it then handles. initDatas builds the
 * window-size list and creates the adapter, which updatePerStreamTCPAdapter needs before it can
 * run. The header scroll view and every row's horizontal scroll view are kept at the same
 * horizontal position.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Lists;
import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.Model.EthVPerfWinFrame;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VperfTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.NumberUtil;
import com.rennebex.netbox.utils.StringUtil;
import com.rennebex.netbox.vperf.result.adapter.PerStreamTCPAdapter;
import com.rennebex.netbox.vperf.result.model.StreamButtonEvent;
import com.rennebex.netbox.vperf.result.model.VperfResultPerStreamResult;
import com.rennebex.netbox.vperf.result.model.WinSizeItem;
import com.rennebex.netbox.vperf.result.widget.ScrollListenerHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class VperfTestTCPPerStreamStatusFragment extends BaseFragment {
    private EditText streamEt;
    private TextView streamInfoTv;
    private ScrollListenerHorizontalScrollView tcpStatusScrollview;
    private RecyclerView tcpStatusRv;
    private TextView prevBtn;
    private TextView nextBtn;

    /**
     * 1-based index of the shown stream, echoed in streamEt; navigation clamps it to
     * 1..streamCount.
     */
    private int streamIndex = 1;
    /**
     * Comes from "VperfPerStreamResultChanged"; while it is 0, the prev/next buttons and the
     * stream field are disabled.
     */
    private int streamCount = 0;

    private PerStreamTCPAdapter perStreamTCPAdapter;
    /**
     * One client result array per stream position, each holding one row per window size; it is
     * seeded from the first non-empty message and patched by later ones.
     */
    private List<NetboxMsgVPerf.proto_ethVPerfClientResultArray> perResults;
    /**
     * Window-size items handed to the adapter when it is built in initDatas.
     */
    private List<WinSizeItem> winsizes = new ArrayList<>();
    /**
     * Single-item list used in auto window mode; its key is overwritten with the reported window
     * size before each refresh.
     */
    private List<WinSizeItem> auto = Lists.newArrayList(new WinSizeItem(App.getLocalizedString(R.string.auto), 8, 0));

    public static VperfTestTCPPerStreamStatusFragment newInstance (int currentRsvMode){
        VperfTestTCPPerStreamStatusFragment vperfTestTCPPerStreamStatusFragment = new VperfTestTCPPerStreamStatusFragment();
        // The mode is stored both on the instance and in the arguments; initViews reads the
        // argument back, so it survives recreation.
        vperfTestTCPPerStreamStatusFragment.currentRsvMode = currentRsvMode;
        Bundle args = new Bundle();
        args.putInt("currentRsvMode", currentRsvMode);
        vperfTestTCPPerStreamStatusFragment.setArguments(args);
        return vperfTestTCPPerStreamStatusFragment;
    }
    /**
     * -1 means no mode was given; the result-type filter only applies to modes above 1.
     */
    private int currentRsvMode = -1;

    /**
     * Merges one result message into perResults and then refreshes the table. A null message is
     * ignored.
     */
    private void processEthRetVperfResultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf rspMsg = (NetboxMsgFormat.NetBoxMsgBuf) (intent.getSerializableExtra("msg"));
        if (rspMsg == null) {
            return;
        }
        NetboxMsgVPerf.proto_stEthVPerfResult stEthVPerfResult = rspMsg.getVPerfResult();
        // Ignore result types that don't belong to the current display mode
        if (currentRsvMode > 1){
            // For example, mode 2 keeps type 0 and drops type 3, and mode 3 does the reverse; all
            // other types, and modes 0 and 1, pass through.
            if (stEthVPerfResult.getResultType() == 0) {
                if (currentRsvMode != 2) return;
            }
            if (stEthVPerfResult.getResultType() == 3) {
                if (currentRsvMode != 3) return;
            }
        }
        VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
        // Seeds perResults when it is null or empty. A message with no clients leaves it empty, so
        // the next message seeds it again.
        if (perResults == null) {
            perResults = new ArrayList<NetboxMsgVPerf.proto_ethVPerfClientResultArray>(stEthVPerfResult.getClientPerResultsList());
        } else if (perResults.size() == 0) {
            perResults = new ArrayList<NetboxMsgVPerf.proto_ethVPerfClientResultArray>(stEthVPerfResult.getClientPerResultsList());
        }
        int winSize;
        // Precondition: perResults.get(j) is indexed by the message's client position, so later
        // messages must not carry more client arrays than the seed.
        for (int j = 0; j < stEthVPerfResult.getClientPerResultsCount(); j++) {
            NetboxMsgVPerf.proto_ethVPerfClientResultArray clientPerResultsArray = stEthVPerfResult.getClientPerResults(j);
            List<NetboxMsgVPerf.proto_ethVPerfClientResult> clientPerResultsStreamList = clientPerResultsArray.getClientPerResultsStreamList();
            for (NetboxMsgVPerf.proto_ethVPerfClientResult clientPerResult : clientPerResultsStreamList) {
                // Rows without a status are skipped, so a partial update never overwrites stored
                // data.
                if (!clientPerResult.hasStatus()) continue;
                int perResultStreamCount = perResults.get(j).getClientPerResultsStreamCount();
                for (int k = 0; k < perResultStreamCount; k++) {
                    // In auto mode every status row overwrites row 0, whatever its window size.
                    if (vperfSetting.winsizeIsAuto()) {
                        perResults.set(j, perResults.get(j).toBuilder().setClientPerResultsStream(0, clientPerResult).build());
                        break;
                    }
                    // In manual mode the incoming row replaces the stored row with the same window
                    // size. For example, with stored sizes 64 and 128 and an incoming 128, row k=1
                    // is replaced; a size with no match is dropped.
                    winSize = perResults.get(j).getClientPerResultsStream(k).getWinSize();
                    if (winSize == clientPerResult.getWinSize()) {
                        perResults.set(j, perResults.get(j).toBuilder().setClientPerResultsStream(k, clientPerResult).build());
                        break;
                    }
                }
            }
        }
        updatePerStreamTCPAdapter();
    }

    private void processVperfPerStreamResultChanged(Intent intent) {
        VperfResultPerStreamResult vperfResultPerStreamResult = (VperfResultPerStreamResult) intent.getSerializableExtra("vperf_perstream_graphs");
        if(vperfResultPerStreamResult == null){
            return;
        }

        // Only the count changes here; streamIndex is not re-clamped until the next navigation.
        streamCount = vperfResultPerStreamResult.streamNum;
        updateStreamViews();
    }

    @Override
    protected void initViews(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.initViews(v, savedInstanceState);
        if (getArguments() != null) {
            currentRsvMode = getArguments().getInt("currentRsvMode", currentRsvMode);
        }

        setupComponents(v);
    }

    private void processVperfPerStreamIndexChanged(Intent intent) {
        StreamButtonEvent event = (StreamButtonEvent) intent.getSerializableExtra("vperf_perstream_index_change");

        if (streamEt.hasFocus()) {
            streamEt.clearFocus();
        }
        // An event other than Prev, including a missing extra, counts as Next.
        changeStreamIndex(event);
    }

    private void goPrev(View v) {
        // Changes the index through a broadcast rather than directly, so the change takes effect
        // when the receiver handles it.
        Intent intent = new Intent("VperfPerStreamIndexChanged");
        intent.putExtra("vperf_perstream_index_change", StreamButtonEvent.Prev);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void goNext(View v) {
        Intent intent = new Intent("VperfPerStreamIndexChanged");
        intent.putExtra("vperf_perstream_index_change", StreamButtonEvent.Next);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void changeStreamIndex(StreamButtonEvent event) {
        // The upper clamp runs last, so with 4 streams, Next at 4 gives 5, which is clamped to 4,
        // and Prev at 1 gives 0, which is raised to 1.
        streamIndex = event == StreamButtonEvent.Prev ? streamIndex - 1 : streamIndex + 1;
        streamIndex = streamIndex > 0 ? streamIndex : 1;
        streamIndex = streamIndex >= streamCount ? streamCount : streamIndex ;
        updatePerStreamTCPAdapter();
        updateStreamIndex();
    }

    private void updateStreamIndex() {
        streamEt.setText("" + streamIndex);
    }

    private void updateViews() {
        updateStreamViews();
        updateStreamIndex();
        if (perResults != null) updatePerStreamTCPAdapter();
    }

    private void updateStreamViews() {
        // The stream count is formatted into the localized "Of_" string.
        streamInfoTv.setText(String.format(getString(R.string.Of_), streamCount));
        boolean shouldEnable = streamCount > 0;
        prevBtn.setEnabled(shouldEnable);
        nextBtn.setEnabled(shouldEnable);
        streamEt.setEnabled(shouldEnable);
    }

    @Override
    public void initListeners () {
        super.initListeners();
        tcpStatusScrollview.setScrollViewListener(this::onScrollChange);
        prevBtn.setOnClickListener(this::goPrev);
        nextBtn.setOnClickListener(this::goNext);

        streamEt.setOnEditorActionListener(this::onDoneListener);
    }

    /**
     * Empty text counts as 1, and the parsed value goes to NumberUtil.limitValue with bounds 1 and
     * streamCount before it becomes the index. Returning false leaves the editor action
     * unconsumed.
     */
    private boolean onDoneListener(TextView v, int actionId, KeyEvent event) {
        v.clearFocus();
        String value = v.getText().toString();
        streamIndex = NumberUtil.limitValue(Integer.parseInt(TextUtils.isEmpty(value) ? "1" : value), 1, this.streamCount);
        v.setText(String.valueOf(streamIndex));
        updatePerStreamTCPAdapter();
        setStatusBarTransparent();
        return false;
    }

    private void updatePerStreamTCPAdapter() {
        // With no results yet, the table is cleared rather than indexed.
        if (perResults == null || perResults.isEmpty()) {
            perStreamTCPAdapter.resetData();
            return;
        }
        List<NetboxMsgVPerf.proto_ethVPerfClientResult> rows = perResults.get(streamIndex - 1).getClientPerResultsStreamList();

        VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
        if (vperfSetting.winsizeIsAuto()) {
            // In auto mode the row at index 0 is shown, labelled with the window size it reports.
            NetboxMsgVPerf.proto_ethVPerfClientResult row = rows.get(0);
            // Set auto window size
            auto.get(0).key = StringUtil.capitalized(String.valueOf(row.getWinSize()));
            perStreamTCPAdapter.refreshResult(rows, auto);
        } else {
            // In manual mode rows are shown against the winsizes list the adapter was built with.
            perStreamTCPAdapter.refreshResult(rows);
        }
    }

    @Override
    public void initDatas () {
        super.initDatas();

        VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;
        if (vperfSetting.winsizeIsManual()) {
            EthVPerfWinFrame winSize = vperfSetting.windowFrame;
            Integer[] items = vperfSetting.windowFrame.winsize;
            // Each valid size keeps its original index i. For example, sizes {64, 128, 256} with
            // validity {true, false, true} give "64 kB" at 0 and "256 kB" at 2.
            for (int i = 0; i < items.length; i++) {
                // skip invalid window sizes
                if (!winSize.isValid[i]) continue;
                Integer item = items[i];
                WinSizeItem winSizeItem = new WinSizeItem(item.intValue() + " kB", item.intValue(), i);
                winsizes.add(winSizeItem);
            }
        } else {
            winsizes.add(new WinSizeItem(getString(R.string.auto), 8, 0));
        }
        // The adapter must exist before updateViews, which may refresh it.
        setupRecycleView();
        updateViews();
    }

    private void setupRecycleView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        tcpStatusRv.setLayoutManager(linearLayoutManager);
        perStreamTCPAdapter = new PerStreamTCPAdapter(winsizes);
        perStreamTCPAdapter.setScrollViewListener(this::onScrollChange);
        tcpStatusRv.setAdapter(perStreamTCPAdapter);
        tcpStatusRv.setOnScrollChangeListener(this::onScrollChangeListener);
    }

    /**
     * When the list scrolls, newly bound rows snap without animation to the header's current
     * horizontal offset.
     */
    private void onScrollChangeListener(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Keep row scroll positions in line with the header scroll view
        int count = tcpStatusRv.getChildCount();
        for (int i=0;i<count;i++) {
            View child = tcpStatusRv.getChildAt(i);
            if (child instanceof ScrollListenerHorizontalScrollView)
                ( (ScrollListenerHorizontalScrollView) child).setScrollX(tcpStatusScrollview.getScrollX());
        }
    }

    /**
     * Fired by the header or any row: the header and every visible row smoothly scroll to the same
     * position.
     */
    private void onScrollChange(ScrollListenerHorizontalScrollView.ScrollEvent event) {
        // Sync header and row scroll positions
        tcpStatusScrollview.smoothScrollTo(event.scrollX, event.scrollY);
        int count = tcpStatusRv.getChildCount();
        for (int i=0;i<count;i++) {
            View child = tcpStatusRv.getChildAt(i);
            if (child instanceof ScrollListenerHorizontalScrollView)
                ( (ScrollListenerHorizontalScrollView) child).smoothScrollTo(event.scrollX, event.scrollY);
        }
    }

    private void setupComponents(View v) {
        streamEt = v.findViewById(R.id.stream_et);
        // Shows the starting index of 1 before any data arrives.
        streamEt.setText(String.valueOf(streamIndex));
        streamInfoTv = v.findViewById(R.id.stream_info_tv);

        prevBtn = v.findViewById(R.id.prev_btn);
        nextBtn = v.findViewById(R.id.next_btn);
        tcpStatusScrollview = v.findViewById(R.id.tcp_status_scrollview);
        tcpStatusRv = v.findViewById(R.id.tcp_status_rv);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vperf_test_tcp_per_stream_status;
    }

    @Override
    protected void initNotifications() {
        itFilter.addAction("ethRetVperfResultProto");
        itFilter.addAction("VperfPerStreamIndexChanged");
        itFilter.addAction("VperfPerStreamResultChanged");
    }

    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (StringUtil.isBlank(action))
                return;

            switch (action) {
                case "ethRetVperfResultProto":
                    processEthRetVperfResultProto(intent);
                    break;
                case "VperfPerStreamIndexChanged":
                    processVperfPerStreamIndexChanged(intent);
                    break;
                case "VperfPerStreamResultChanged":
                    processVperfPerStreamResultChanged(intent);
                    break;
            }
            // Every action, handled or not, is also passed on to the base receiver.
            super.onReceive(context, intent);
        }
    };

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

}
