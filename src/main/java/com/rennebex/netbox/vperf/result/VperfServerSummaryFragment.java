/*
 * Shows the server side of a VPerf throughput test, one client session at a time, and is driven
 * entirely by local broadcasts. The receiver routes three actions: a test-start broadcast clears
 * all state and views, a result broadcast updates or adds a session in `results` and refreshes the
 * labels and event list, and an index-change broadcast moves `sessionIndex`. The prev/next buttons
 * never change the index directly; they broadcast an index-change intent that comes back through
 * the same receiver. `results`, `sessionIndex` and `eventInfos` are the shared state. The view
 * fields from `setupViews` and the adapter from `setupRecyclerViews` must exist before any
 * broadcast is handled.
 */
package com.rennebex.netbox.vperf.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Splitter;
import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.Model.PortManager;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VperfTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.StringUtil;
import com.rennebex.netbox.vperf.result.adapter.EventAdapter;
import com.rennebex.netbox.vperf.result.model.StreamButtonEvent;
import com.rennebex.netbox.vperf.result.model.VperfResultEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * This Fragment is to show the VPerf Server Summary Result
 */
public class VperfServerSummaryFragment extends BaseFragment {

    private TextView serverIPLabel, totoalSessionLabel, clientIPLabel;
    private TextView parallelStreamsLabel, protocolLabel, transferDirectionLabel;
    private TextView currentLabel, maxLabel, minLabel, averageLabel;
    private TextView transferSizeLabel, transferDurationLabel, TCPEfficiencyLabel;
    private TextView sessionPrevBtn,sessionNextBtn,lastEventLabel;
    private EditText sessionIndexTextField;
    private TableRow tcpEfficiencyView, jitterView;
    private TextView pauseFrameLabel;
    private TextView jitterLabel;
    private RecyclerView eventRv;
    private TextView stTv;
    private TextView etTv;
    private EventAdapter eventAdapter;
    /**
     * Event history shown in the recycler list, in arrival order; a new event is dropped when its
     * text equals the last stored one.
     */
    private List<VperfResultEvent> eventInfos = new ArrayList<>();
    /**
     * One entry per non-zero session id, kept in order of first arrival; later results for the
     * same id replace the entry in place.
     */
    private List<NetboxMsgVPerf.proto_ethVPerfServerResult> results = new ArrayList<>();
    /**
     * Zero-based position in `results`, shown to the user as `sessionIndex + 1`. It stays 0 while
     * `results` is empty, so every read from `results` first checks `sessionIndex <
     * results.size()`.
     */
    private int sessionIndex = 0;

    /**
     * A blank action returns before `super.onReceive`. Every other action, including ones not
     * listed in the switch, still reaches the base receiver.
     */
    private BaseFragment.DataReceiver dataReceiver = new BaseFragment.DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (StringUtil.isBlank(action)){
                return;
            }
            switch (action){
                case "VperfTestStarted":
                    processVperfTestStarted(intent);
                    break;
                case "ethRetVperfResultProto":
                    processEthRetVperfResultProto(intent);
                    break;
                case "VperfPerSessionIndexChanged":
                    processVperfPerSessionIndexChanged(intent);
                    break;
            }
            super.onReceive(context, intent);
        }
    };

    /**
     * Clamps the moved index into `[0, size-1]`. For example, with 3 sessions at index 2, Next
     * gives 3, which is clamped back to 2; Prev at 0 stays 0. Any value other than `Prev`,
     * including a missing extra, is treated as Next, and with no sessions the index stays 0.
     */
    private void processVperfPerSessionIndexChanged(Intent intent){
        int totalSessionSize = results.size();
        StreamButtonEvent streamButtonEvent = (StreamButtonEvent) intent.getSerializableExtra("vperf_perstream_index_change");
        if (streamButtonEvent == StreamButtonEvent.Prev){
            sessionIndex -= 1;
            if (sessionIndex < 0){
                sessionIndex = 0;
            }
        }else {
            sessionIndex += 1;
            if (sessionIndex >= totalSessionSize){
                if (totalSessionSize > 0){
                    sessionIndex = totalSessionSize - 1;
                }else {
                    sessionIndex = 0;
                }
            }
        }

        updateViews();
    }

    public static VperfServerSummaryFragment newInstance() {
        final VperfServerSummaryFragment fragment = new VperfServerSummaryFragment();
        return fragment;
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        // These action strings must match the cases in `dataReceiver`, or the matching broadcast
        // never reaches this fragment.
        itFilter.addAction("ethRetVperfResultProto");
        itFilter.addAction("VperfTestStarted");
        itFilter.addAction("VperfPerSessionIndexChanged");
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        setupViews(view);
        updateViews();
    }

    /**
     * The adapter is created here, and `resetView` and `createEvents` call it, so a broadcast
     * handled before this runs would find `eventAdapter` null.
     */
    private void setupRecyclerViews(VperfTestSetting vperfTestSetting){

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        eventRv.setLayoutManager(linearLayoutManager);
        eventRv.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        eventAdapter = new EventAdapter();
        eventRv.setAdapter(eventAdapter);
    }

    private void setupViews(View view){
        stTv = view.findViewById(R.id.st_tv);
        etTv = view.findViewById(R.id.et_tv);

        serverIPLabel = view.findViewById(R.id.serverIPLabel);
        lastEventLabel = view.findViewById(R.id.lastEventLabel);
        sessionIndexTextField = view.findViewById(R.id.sessionIndexTextField);
        totoalSessionLabel = view.findViewById(R.id.totoalSessionLabel);
        sessionPrevBtn = view.findViewById(R.id.sessionPrevBtn);
        sessionNextBtn = view.findViewById(R.id.sessionNextBtn);
        parallelStreamsLabel = view.findViewById(R.id.parallelStreamsLabel);
        clientIPLabel = view.findViewById(R.id.clientIPLabel);
        protocolLabel = view.findViewById(R.id.protocolLabel);
        transferDirectionLabel = view.findViewById(R.id.transferDirectionLabel);
        currentLabel = view.findViewById(R.id.currentLabel);
        maxLabel = view.findViewById(R.id.maxLabel);
        minLabel = view.findViewById(R.id.minLabel);
        averageLabel = view.findViewById(R.id.averageLabel);
        transferSizeLabel = view.findViewById(R.id.transferSizeLabel);
        transferDurationLabel = view.findViewById(R.id.transferDurationLabel);
        tcpEfficiencyView =  view.findViewById(R.id.tcpEfficiencyView);
        TCPEfficiencyLabel = view.findViewById(R.id.TCPEfficiencyLabel);
        pauseFrameLabel = view.findViewById(R.id.pauseFrameLabel);
        eventRv = view.findViewById(R.id.event_rv);
        jitterView = view.findViewById(R.id.jitterView);
        jitterLabel = view.findViewById(R.id.jitterLabel);
    }

    /**
     * Unpacks the result from the `msg` extra. A null message is ignored, and so is any result
     * arriving while the host activity is not running a test. The cast assumes the fragment is
     * hosted by `VperfServerTestDetailActivity`.
     */
    private void processEthRetVperfResultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf netboxMsg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (netboxMsg == null){
            return;
        }

        NetboxMsgVPerf.proto_stEthVPerfResult vperfResult = netboxMsg.getVPerfResult();
        if(!((VperfServerTestDetailActivity) getActivity()).runningTesting){
            return;
        }

        // Updates an existing session in place by matching its session id. For example, with
        // results holding ids [5, 7], a message for id 7 replaces entry 1 and leaves
        // `sessionIndex` unchanged.
        boolean hasUpdated = false;
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).getSessionId() == vperfResult.getServerResult().getSessionId()){
                results.set(i, vperfResult.getServerResult());
                hasUpdated = true;
                break;
            }
        }

        // A result with session id 0 is never stored. A new id is appended and becomes the
        // selected session: with ids [5, 7], a message for id 9 is appended and sets
        // `sessionIndex` to 2.
        if (!hasUpdated && vperfResult.getServerResult().getSessionId() != 0){
            results.add(vperfResult.getServerResult());
            sessionIndex = results.size() - 1;

        }

        // The session count, start and end times, and events are refreshed for every result, even
        // one that changed nothing in `results`.
        totoalSessionLabel.setText(String.format(getString(R.string.Of_), results.size()));
        updateSessionIndex();
        stTv.setText(String.format(getString(R.string.st) +": %s", vperfResult.getST()));
        etTv.setText(String.format(getString(R.string.et) +": %s", vperfResult.getET()));
        createEvents(vperfResult);
        Log.d("status", String.valueOf(vperfResult.getStatus()));
        // The summary is redrawn only for in-progress results and always shows the selected
        // session, not necessarily the one just received. For other statuses the stored list is
        // updated but the labels keep their previous values.
        if (sessionIndex < results.size() && vperfResult.getStatus() == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress ) {
            updateSummaryView(results.get(sessionIndex));
        }
    }

    /**
     * Fills the labels from one session. A protocol value other than 0 or 1 leaves the protocol
     * label and the efficiency/jitter row visibility unchanged.
     */
    private void updateSummaryView(NetboxMsgVPerf.proto_ethVPerfServerResult serverResult){
        parallelStreamsLabel.setText(String.valueOf(serverResult.getStreamNum()));
        clientIPLabel.setText(serverResult.getClientIp());
        // protocol 0 is TCP, 1 is UDP
        if (serverResult.getProtocol() == 0) {
            protocolLabel.setText("TCP");
            tcpEfficiencyView.setVisibility(View.VISIBLE);
            jitterView.setVisibility(View.GONE);
            TCPEfficiencyLabel.setText(String.format("%.2f%%", serverResult.getEfficiency()));
        }else if (serverResult.getProtocol() == 1){
            protocolLabel.setText("UDP");
            tcpEfficiencyView.setVisibility(View.GONE);
            jitterView.setVisibility(View.VISIBLE);
            TCPEfficiencyLabel.setText(serverResult.getLostTotalDataGrams());
        }
        // direction 0 is client to server
        if(serverResult.getTransferDirection() == 0){
            transferDirectionLabel.setText(getString(R.string.client_to_server));
        } else {
            transferDirectionLabel.setText(getString(R.string.server_to_client));
        }
        // Rates and transfer size are printed with two decimals and an " M" suffix, e.g. 93.456
        // becomes "93.46 M".
        currentLabel.setText(String.format("%.2f M", serverResult.getRateCur()));
        maxLabel.setText(String.format("%.2f M", serverResult.getRateMax()));
        minLabel.setText(String.format("%.2f M", serverResult.getRateMin()));
        averageLabel.setText(String.format("%.2f M", serverResult.getRateAvg()));
        transferSizeLabel.setText(String.format("%.2f M", serverResult.getTransferSize()));
        // The int cast truncates the duration, so 1234.9 is shown as "1234 ms".
        transferDurationLabel.setText(String.format("%d ms", (int)serverResult.getTransferDuration()));
        pauseFrameLabel.setText(String.format("%d", serverResult.getPauseFrm()));
        jitterLabel.setText(String.format("%.2f ms", serverResult.getJitter()));
    }


    /**
     * A missing or false `vperf_test_started` extra is ignored; only a true value clears the
     * previous test's data.
     */
    private void processVperfTestStarted(Intent intent) {
        boolean testStarted = intent.getBooleanExtra("vperf_test_started", false);
        if(!testStarted){
            return;
        }
        // Reset all views
        resetView();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // The buttons only broadcast, so the index change runs in
        // `processVperfPerSessionIndexChanged` through the receiver.
        sessionPrevBtn.setOnClickListener(this::goPrevSession);
        sessionNextBtn.setOnClickListener(this::goNextSession);
    }

    @Override
    public void initDatas() {
        super.initDatas();
        setupRecyclerViews(UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting);
    }

    private void updateViews(){
        // The current port type's number is used directly as an index into the port IP array, so
        // it must lie within that array.
        int currentIndex = UserSettings.getInstance().allVeTestSettings.currentPortType.getNumber();
        String ipAddr = PortManager.getInstance().portIPV4IPs[currentIndex].getIpAddr();
        serverIPLabel.setText(ipAddr);
        updateSessionIndex();
        // Skips the summary while there are no sessions, since `sessionIndex` 0 would otherwise
        // read past an empty list.
        if (sessionIndex < results.size()){
            updateSummaryView(results.get(sessionIndex));
        }
    }

    private void resetStatus(){
        stTv.setText(getString(R.string.st));
        etTv.setText(getString(R.string.et));
    }

    /**
     * Returns to the initial waiting state: index and lists emptied, both buttons disabled, "1 of
     * 0" shown, TCP efficiency row visible and jitter row hidden.
     */
    private void resetView(){
        sessionIndex = 0;
        results.clear();
        eventInfos.clear();
        eventAdapter.resetData();
        resetStatus();
        lastEventLabel.setText(R.string.waiting_for_client_to_connect);
        sessionPrevBtn.setEnabled(false);
        sessionNextBtn.setEnabled(false);
        sessionIndexTextField.setText("1");
        totoalSessionLabel.setText(getString(R.string.of_0));
        clientIPLabel.setText("");
        protocolLabel.setText("");
        tcpEfficiencyView.setVisibility(View.VISIBLE);
        jitterView.setVisibility(View.GONE);
        TCPEfficiencyLabel.setText("");
        transferDirectionLabel.setText("");
        currentLabel.setText("");
        maxLabel.setText("");
        minLabel.setText("");
        averageLabel.setText("");
        transferSizeLabel.setText("");
        transferDurationLabel.setText("");
        pauseFrameLabel.setText("");
        jitterLabel.setText("");
    }

    /**
     * Expects the server event as "color,text", so "red,Connected" gives colour "red" and text
     * "Connected". Empty pieces are dropped, so ",Connected" leaves one piece and is ignored. Only
     * the first two pieces are used: any text after a further comma is lost.
     */
    private void createEvents(NetboxMsgVPerf.proto_stEthVPerfResult vperfResult){
        String eventString = vperfResult.getVperfEvent().getServerEvent();
        if (StringUtil.isBlank(eventString)){
            return;
        }
        List<String> result = Splitter.on(",").omitEmptyStrings().splitToList(eventString);
        if (result.size() < 2) {
            return;
        }
        String eventColor = result.get(0);
        String events = result.get(1);
        //"-" means no event not need to add
        if ("-".equals(events)){
            return;
        }
        //no need to add the same message.
        if (!eventInfos.isEmpty() && eventInfos.get(eventInfos.size() - 1).events.equals(events)){
            return;
        }
        eventInfos.add(new VperfResultEvent(eventColor, events));
        lastEventLabel.setText(events);
        eventAdapter.refreshEvent(eventInfos);
    }

    private void goPrevSession(View v) {
        final Intent intent = new Intent("VperfPerSessionIndexChanged");
        intent.putExtra("vperf_perstream_index_change", StreamButtonEvent.Prev);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void goNextSession(View v) {
        final Intent intent = new Intent("VperfPerSessionIndexChanged");
        intent.putExtra("vperf_perstream_index_change", StreamButtonEvent.Next);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    /**
     * Both buttons are enabled whenever any session exists, even at the first or last one; going
     * out of range is handled by the clamping in `processVperfPerSessionIndexChanged`.
     */
    private void updateSessionIndex(){
        sessionIndexTextField.setText(String.valueOf(sessionIndex + 1));
        if (results.size() == 0) {
            sessionPrevBtn.setEnabled(false);
            sessionNextBtn.setEnabled(false);
        } else {
            sessionPrevBtn.setEnabled(true);
            sessionNextBtn.setEnabled(true);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vperf_server_summary;
    }
}
