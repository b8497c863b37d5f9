/*
 * Shows UDP results for one stream at a time and lets the user pick the stream by number or with
 * previous and next buttons. Each result broadcast is merged into perResults, which holds one
 * client result array per stream, and the entry at streamIndex - 1 is handed to the adapter. The
 * buttons do not change the index themselves: they send a local "VperfPerStreamIndexChanged"
 * broadcast, and the index moves only when that broadcast comes back through the receiver. The
 * header and row scroll views are kept at the same horizontal offset.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VperfTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.NumberUtil;
import com.rennebex.netbox.utils.StringUtil;
import com.rennebex.netbox.vperf.result.adapter.PerStreamUDPAdapter;
import com.rennebex.netbox.vperf.result.model.StreamButtonEvent;
import com.rennebex.netbox.vperf.result.widget.ScrollListenerHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class VperfTestUDPPerStreamStatusFragment extends BaseFragment {

    private EditText streamEt;
    private TextView streamInfoTv;
    private TextView prevBtn;
    private TextView nextBtn;
    private RecyclerView udpStatusRv;
    private ScrollListenerHorizontalScrollView udpStatusScrollview;

    private PerStreamUDPAdapter perStreamUDPAdapter;
    /**
     * One-based index of the stream on show; perResults is read at streamIndex - 1.
     */
    private int streamIndex = 1; //1 2 3...
    /**
     * Stream count from the current vperf setting, read in initViews; 0 disables the navigation
     * controls.
     */
    private int streamCount = 0;

    /**
     * Null until the first accepted result; elements are replaced in place as newer stream results
     * arrive.
     */
    private List<NetboxMsgVPerf.proto_ethVPerfClientResultArray> perResults;
    private int currentRsvMode = -1;

    /**
     * The mode is also put in the arguments, so initViews can restore it after the fragment is
     * recreated.
     */
    public static VperfTestUDPPerStreamStatusFragment getInstance(int currentRsvMode) {
        VperfTestUDPPerStreamStatusFragment fragment = new VperfTestUDPPerStreamStatusFragment();
        fragment.currentRsvMode = currentRsvMode;
        Bundle args = new Bundle();
        args.putInt("currentRsvMode", currentRsvMode);
        fragment.setArguments(args);

        return fragment;
    }

    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (StringUtil.isBlank(action)) {
                return;
            }

            switch (action) {
                case "ethRetVperfResultProto":
                    processEthRetVperfResultProto(intent);
                    break;
                case "VperfPerStreamIndexChanged":
                    processVperfPerStreamIndexChanged(intent);
                    break;

            }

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
        itFilter.addAction("VperfPerStreamIndexChanged");
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        if (getArguments() != null) {
            currentRsvMode = getArguments().getInt("currentRsvMode", currentRsvMode);
        }
        // Read before the views are wired up, so updateStreamViews sees the configured count.
        streamCount = getStreamCount();
        setupComponents(view);
    }

    private void updateViews() {
        updateStreamViews();
        updateStreamIndex();

        // Before any result has arrived, only the labels and the index field are updated.
        if (perResults != null) {
            updatePerStreamUDPAdapter();
        }

    }

    private void updateStreamViews() {
        streamInfoTv.setText(String.format(getString(R.string.Of_), streamCount));
        // With no streams configured, the buttons and the number field are all disabled.
        boolean enable = streamCount > 0;
        prevBtn.setEnabled(enable);
        nextBtn.setEnabled(enable);
        streamEt.setEnabled(enable);
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vperf_test_udp_per_stream_status;
    }

    private void setupComponents(View view) {
        streamEt = view.findViewById(R.id.stream_et);
        streamInfoTv = view.findViewById(R.id.stream_info_tv);
        prevBtn = view.findViewById(R.id.prev_btn);
        nextBtn = view.findViewById(R.id.next_btn);
        udpStatusScrollview = view.findViewById(R.id.udp_status_scrollview);
        udpStatusRv = view.findViewById(R.id.udp_status_rv);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        udpStatusScrollview.setScrollViewListener(this::onScrollChange);
        prevBtn.setOnClickListener(this::goPrev);
        nextBtn.setOnClickListener(this::goNext);
        streamEt.setOnEditorActionListener(this::onDoneListener);
    }

    /**
     * Applies the typed stream number when the editor action fires. Empty text counts as 1; text
     * that Integer.parseInt cannot read throws NumberFormatException. The value passes through
     * NumberUtil.limitValue with bounds 1 and streamCount and is written back to the field.
     * Returning false leaves the event unconsumed.
     */
    private boolean onDoneListener(TextView textView, int i, KeyEvent keyEvent) {
        textView.clearFocus();

        String streamIndexStr = textView.getText().toString();
        int streamIndextmp = Integer.parseInt(TextUtils.isEmpty(streamIndexStr) ? "1" : streamIndexStr);
        streamIndextmp = NumberUtil.limitValue(streamIndextmp, 1, streamCount);
        streamIndex = streamIndextmp;
        textView.setText(String.valueOf(streamIndex));

        updatePerStreamUDPAdapter();
        setStatusBarTransparent();
        return false;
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

        VperfTestSetting currentVperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;

        // The first accepted message supplies the starting per-stream arrays, and an emptied list
        // is seeded again. They are copied into an ArrayList because the protobuf list is
        // read-only and the loop below calls set on it.
        if (perResults == null) {
            perResults = vPerfResult.getClientPerResultsList();
            perResults = new ArrayList<>(vPerfResult.getClientPerResultsList());
        } else if (perResults.size() == 0) {
            perResults = new ArrayList<>(vPerfResult.getClientPerResultsList());
        }


        // Merging requires perResults to have at least as many entries as this message has client
        // results, because index i is used on both.
        for (int i = 0, len = vPerfResult.getClientPerResultsCount(); i < len; i++) {
            List<NetboxMsgVPerf.proto_ethVPerfClientResult> streams = vPerfResult.getClientPerResults(i).getClientPerResultsStreamList();
            for (NetboxMsgVPerf.proto_ethVPerfClientResult streamResult : streams) {
                // Stream entries without a status carry no result and are skipped.
                if (!streamResult.hasStatus()) {
                    continue;
                }
                int perResultsCount = perResults.get(i).getClientPerResultsStreamCount();
                for (int j = 0; j < perResultsCount; j++) {

                    // With auto window size each stream has one slot, so slot 0 is always
                    // replaced. With manual sizes the slot with the same window size is replaced;
                    // for example, stored sizes 64 and 128 with an incoming 128 replace slot 1. An
                    // incoming size that matches no slot is dropped.
                    if(currentVperfSetting.winsizeIsAuto()) {
                        // Protobuf messages are immutable, so the array is rebuilt through
                        // toBuilder and stored back at index i.
                        perResults.set(i, perResults.get(i).toBuilder().setClientPerResultsStream(0, streamResult).build());
                        break;
                    } else {

                        if(perResults.get(i).getClientPerResultsStream(j).getWinSize() == streamResult.getWinSize()) {
                            perResults.set(i, perResults.get(i).toBuilder().setClientPerResultsStream(j, streamResult).build());
                            break;
                        }

                    }

                }
            }
        }

        updatePerStreamUDPAdapter();

    }

    private void processVperfPerStreamIndexChanged(Intent intent) {
        // Focus is cleared before the index moves, so the field can show the new number.
        StreamButtonEvent buttonEvent = (StreamButtonEvent) intent.getSerializableExtra("vperf_perstream_index_change");
        if (streamEt.hasFocus()) {
            streamEt.clearFocus();
        }
        changeStreamIndex(buttonEvent);
    }

    /**
     * Prev subtracts one and anything else, including a null event, adds one. The result is then
     * bounded to 1 through streamCount; for example, with 4 streams, Next from 4 gives 5 and is
     * set back to 4.
     */
    private void changeStreamIndex(StreamButtonEvent buttonEvent) {
        int newStreamIndex = streamIndex;
        if (buttonEvent == StreamButtonEvent.Prev) {
            newStreamIndex--;
        } else {
            newStreamIndex++;
        }

        newStreamIndex = newStreamIndex <= 0 ? 1 : newStreamIndex;
        newStreamIndex = newStreamIndex >= streamCount ? streamCount : newStreamIndex;
        streamIndex = newStreamIndex;
        updatePerStreamUDPAdapter();
        updateStreamIndex();
    }

    private void updatePerStreamUDPAdapter() {
        if (perResults == null || perResults.isEmpty()) {
            perStreamUDPAdapter.resetData();
            return;
        }


        // Shows the stream arrays for the selected stream; streamIndex must not exceed
        // perResults.size().
        List<NetboxMsgVPerf.proto_ethVPerfClientResult> clientPerResultsStreamList = perResults.get(streamIndex - 1).getClientPerResultsStreamList();
        perStreamUDPAdapter.refreshResult(clientPerResultsStreamList);
    }

    private void updateStreamIndex() {
        streamEt.setText(streamIndex + "");
    }

    /**
     * Only sends the broadcast; the index changes in processVperfPerStreamIndexChanged, so every
     * receiver registered for this action moves with it.
     */
    private void goPrev(View view) {
        Intent it = new Intent("VperfPerStreamIndexChanged");
        it.putExtra("vperf_perstream_index_change", StreamButtonEvent.Prev);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
    }

    private void goNext(View view) {
        Intent it = new Intent("VperfPerStreamIndexChanged");
        it.putExtra("vperf_perstream_index_change", StreamButtonEvent.Next);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
    }

    @Override
    public void initDatas() {
        super.initDatas();
        // The adapter has to exist before updateViews, which may reset or fill it.
        setupRecycleView();
        updateViews();
    }

    private int getStreamCount() {
        return UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting.streamNum;
    }

    private void setupRecycleView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        udpStatusRv.setLayoutManager(layoutManager);

        perStreamUDPAdapter = new PerStreamUDPAdapter();
        perStreamUDPAdapter.setScrollViewListener(this::onScrollChange);

        udpStatusRv.setAdapter(perStreamUDPAdapter);
    }

    /**
     * Mirrors one horizontal scroll to the header and to every visible row that is a
     * ScrollListenerHorizontalScrollView.
     */
    private void onScrollChange(ScrollListenerHorizontalScrollView.ScrollEvent scrollEvent) {

        udpStatusScrollview.smoothScrollTo(scrollEvent.scrollX, scrollEvent.scrollY);

        int childCount = udpStatusRv.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = udpStatusRv.getChildAt(i);
            if (childAt instanceof ScrollListenerHorizontalScrollView) {
                ((ScrollListenerHorizontalScrollView) childAt).smoothScrollTo(scrollEvent.scrollX, scrollEvent.scrollY);
            }
        }

    }
}
