/*
 * Shows the per-stream results of one server-side vperf session at a time, chosen by a session
 * index and a stream index. Result messages arrive by local broadcast and are merged into two
 * parallel lists keyed by session id. The buttons don't change state directly: they broadcast
 * navigation intents that the same receiver handles, clamping the indices and redrawing. A
 * test-started broadcast clears all lists and fields, and setupComponents must have bound the
 * views before any handler runs, since every handler writes to them.
 */
package com.rennebex.netbox.vperf.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VperfTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.StringUtil;
import com.rennebex.netbox.vperf.result.model.StreamButtonEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment whose state lives in the index fields and the two result lists, all changed only from
 * the broadcast receiver's handlers.
 */
public class VperfServerPerStreamFragment extends BaseFragment {
    /**
     * Zero-based position in the selected session's stream list; updateStreamIndex shows it
     * one-based.
     */
    private int streamIndex = 0;
    /**
     * Cached size of the selected session's stream list, refreshed on a session change or an
     * in-progress result; it bounds stream navigation and the redraw.
     */
    private int streamCount = 0;

    //////////////////////////////////////////////////////////////////////////////
    /* results and perResults are filled from the result messages;
    perResults holds the per-stream results of each session
    *//////////////////////////////////////////////////////////////////////////////

    private List<List<NetboxMsgVPerf.proto_ethVPerfServerPerResult>> perResults = new ArrayList<>();
    /**
     * Kept parallel to perResults: index i of both lists always refers to the same session,
     * because every add and set touches both together.
     */
    private List<NetboxMsgVPerf.proto_ethVPerfServerResult> results = new ArrayList<>();

    /**
     * Zero-based index into results; it jumps to the newest session whenever a new session id is
     * added.
     */
    private int sessionIndex = 0;

    /**
     * Routes each broadcast action to its handler; a blank action is dropped before the superclass
     * sees it.
     */
    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (StringUtil.isBlank(action)) {
                return;
            }
            switch (action) {
                case "VperfPerStreamIndexChanged":
                    processVperfPerStreamIndexChanged(intent);
                    break;

                case "VperfPerSessionIndexChanged":
                    processVperfPerSessionIndexChanged(intent);
                    break;
                case "ethRetVperfResultProto":
                    processEthRetVperfResultProto(intent);
                    break;

                case "VperfTestStarted":

                    processVperfTestStarted(intent);
                    break;

            }

            // Reached for every non-blank action, handled or not, so the base receiver still gets
            // each intent.
            super.onReceive(context, intent);
        }
    };

    /**
     * Moves one session back or forward, clamped to the range 0 to size-1. Example: with 3
     * sessions and sessionIndex 2, Next gives 3, which is clamped back to 2. The stream index
     * resets to 0 so that a session with fewer streams is not read past its end.
     */
    private void processVperfPerSessionIndexChanged(Intent intent) {
        int index = results.size();

        // The same extra key is used by stream navigation, so both handlers read one
        // StreamButtonEvent value.
        StreamButtonEvent event = (StreamButtonEvent) intent.getSerializableExtra("vperf_perstream_index_change");
        if (event == StreamButtonEvent.Prev) {
            sessionIndex--;
            if (sessionIndex < 0)
                sessionIndex = 0;
        } else {
            sessionIndex++;
            if (sessionIndex >= index) {
                if (index > 0)
                    sessionIndex = index - 1;
                else
                    sessionIndex = 0;
            }
        }

        // Stream count comes from the newly selected session, so stream clamping follows the
        // session.
        streamCount = perResults.get(sessionIndex).size();
        streamIndex = 0;
        updateViews();
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        setupComponents(view);
    }


    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        // These action strings must match the cases in the receiver's switch, or those broadcasts
        // never reach it.
        itFilter.addAction("ethRetVperfResultProto");
        itFilter.addAction("VperfPerStreamIndexChanged");
        itFilter.addAction("VperfPerSessionIndexChanged");
        itFilter.addAction("VperfTestStarted");
    }

    @Override
    public void initListeners() {
        super.initListeners();

        // Each button only sends a broadcast, so every index change goes through the receiver's
        // clamping code.
        prevBtn.setOnClickListener(this::goPrev);
        nextBtn.setOnClickListener(this::goNext);
        sessionPrevBtn.setOnClickListener(this::goPrevSession);
        sessionNextBtn.setOnClickListener(this::goNextSession);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vperf_server_per_stream;
    }

    @Override
    public void initDatas() {
        super.initDatas();

        VperfTestSetting vperfSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting;


        // First draw with empty lists: streamCount 0 disables the stream buttons and
        // updateStreamViews returns before touching the stream values.
        updateViews();
    }

    /*

        UI Components

     */


    private EditText sessionIndexTextField;
    private TextView totoalSessionLabel;
    private TextView sessionPrevBtn;
    private TextView sessionNextBtn;

    private EditText streamIndexTextField;
    private TextView streamInfoTv;

    private TextView clientIPLabel;
    private TextView protocolLabel;
    private TextView TCPEfficiencyLabel;
    private TextView transferDirectionLabel;
    private TextView currentLabel;
    private TextView maxLabel;
    private TextView minLabel;
    private TextView averageLabel;
    private TextView transferSizeLabel;
    private TextView transferDurationLabel;
    private TableRow clientWindowSizeView;
    private TextView clientWindowSizeLabel;

    private TextView prevBtn;
    private TextView nextBtn;

    private TableRow tcpEfficiencyView;
    private TableRow jitterView;
    private TextView jitterLabel;

    private void setupComponents(View view) {

        //  session management
        sessionIndexTextField = view.findViewById(R.id.sessionIndexTextField);
        totoalSessionLabel = view.findViewById(R.id.totoalSessionLabel);
        sessionPrevBtn = view.findViewById(R.id.sessionPrevBtn);
        sessionNextBtn = view.findViewById(R.id.sessionNextBtn);

        // stream management
        streamIndexTextField = view.findViewById(R.id.stream_et);
        // Shows 0 only until the first updateViews, which rewrites the field one-based.
        streamIndexTextField.setText(String.valueOf(streamIndex));
        streamInfoTv = view.findViewById(R.id.stream_info_tv);
        prevBtn = view.findViewById(R.id.prev_btn);
        nextBtn = view.findViewById(R.id.next_btn);

        //////////////////////////////////////////////////////////////////////////////
        /* setup stream specific component here                                     */
        //////////////////////////////////////////////////////////////////////////////
        clientIPLabel = view.findViewById(R.id.clientIPLabel);

        protocolLabel = view.findViewById(R.id.protocolLabel);
        transferDirectionLabel = view.findViewById(R.id.transferDirectionLabel);
        currentLabel = view.findViewById(R.id.currentLabel);
        maxLabel = view.findViewById(R.id.maxLabel);
        minLabel = view.findViewById(R.id.minLabel);
        averageLabel = view.findViewById(R.id.averageLabel);
        transferSizeLabel = view.findViewById(R.id.transferSizeLabel);
        transferDurationLabel = view.findViewById(R.id.transferDurationLabel);


        // TCP
        tcpEfficiencyView = view.findViewById(R.id.tcpEfficiencyView);
        TCPEfficiencyLabel = view.findViewById(R.id.TCPEfficiencyLabel);

        // client window size
        clientWindowSizeView = view.findViewById(R.id.clientWindowSizeView);
        clientWindowSizeLabel = view.findViewById(R.id.clientWindowSizeLabel);

        // jitter
        jitterView = view.findViewById(R.id.jitterView);
        jitterLabel = view.findViewById(R.id.jitterLabel);


    }

    public static VperfServerPerStreamFragment newInstance() {
        VperfServerPerStreamFragment frag = new VperfServerPerStreamFragment();

        return frag;
    }

    /**
     * Merges one result message into the lists, then redraws the selected stream if the test is
     * still in progress.
     */
    private void processEthRetVperfResultProto(Intent intent) {

        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");

        if (msg == null) return;
        NetboxMsgVPerf.proto_stEthVPerfResult result = msg.getVPerfResult();

        // Messages are ignored unless the host activity's runningTesting flag is set; the cast
        // requires the host to be a VperfServerTestDetailActivity.
        if (!((VperfServerTestDetailActivity) getActivity()).runningTesting) return;

        // Update result array
        boolean found = false;
        // Linear search by session id; a match has both its summary and its whole per-stream list
        // replaced in place.
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).getSessionId() == result.getServerResult().getSessionId()) {
                results.set(i, result.getServerResult());
                perResults.set(i, result.getServerPerResultsList());
                found = true;
                break;
            }
        }
        // A result with session id 0 is never added as a new session. A new session becomes the
        // selected one, with its first stream shown.
        if (!found && result.getServerResult().getSessionId() != 0) {
            results.add(result.getServerResult());
            perResults.add(result.getServerPerResultsList());
            sessionIndex = results.size() - 1;
            streamIndex = 0;

        }

        // The session total is updated for every accepted message, whatever its status.
        totoalSessionLabel.setText(String.format(getString(R.string.Of_), results.size()));

        // Stops before the redraw when no session is stored yet or the status is not in-progress,
        // so such messages update the lists and total but leave the stream panel as it was.
        if (sessionIndex >= perResults.size() || result.getStatus() != NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress)
            return;
        //////////////////////////////////////////////////////////////////////////////
        /* Update UI displays here
        ***/
        //////////////////////////////////////////////////////////////////////////////
        // Stream count for the selected session, used by stream navigation clamping and the
        // redraw below.
        streamCount = perResults.get(sessionIndex).size();
        // Redraws from the freshly stored lists and streamCount.
        updateViews();
    }

    /**
     * Moves one stream back or forward within the current session. Example: streamCount 4 and
     * streamIndex 3, Next gives 4, clamped to 3; with streamCount 0 the index stays 0.
     */
    private void processVperfPerStreamIndexChanged(Intent intent) {
        StreamButtonEvent event = (StreamButtonEvent) intent.getSerializableExtra("vperf_perstream_index_change");
        // Focus is dropped before updateStreamIndex rewrites the field's text.
        if (streamIndexTextField.hasFocus()) {
            streamIndexTextField.clearFocus();
        }
        int newIndex = event == StreamButtonEvent.Prev ?
                streamIndex - 1 : streamIndex + 1;
        if (newIndex < 0) {
            newIndex = 0;
        }
        if (newIndex >= streamCount) {
            newIndex = streamCount > 0 ? streamCount - 1 : 0;
        }
        streamIndex = newIndex;
        //////////////////////////////////////////////////////////////////////////////
        /* Update UI displays here
         * **/
        //////////////////////////////////////////////////////////////////////////////

        updateViews();

    }

    /**
     * Broadcasts a Prev step; the receiver does the actual move.
     */
    private void goPrev(View view) {
        Intent intent = new Intent("VperfPerStreamIndexChanged");
        intent.putExtra("vperf_perstream_index_change", StreamButtonEvent.Prev);
        LocalBroadcastManager
                .getInstance(App.getSharedInstance())
                .sendBroadcast(intent);
    }

    private void goNext(View view) {
        Intent intent = new Intent("VperfPerStreamIndexChanged");
        intent.putExtra("vperf_perstream_index_change", StreamButtonEvent.Next);
        LocalBroadcastManager
                .getInstance(App.getSharedInstance())
                .sendBroadcast(intent);
    }

    /**
     * Converts the zero-based index to the one-based number the user sees.
     */
    private void updateStreamIndex() {
        streamIndexTextField.setText("" + (streamIndex + 1));
    }

    /**
     * Draws the stream panel first, then the stream and session index fields.
     */
    private void updateViews() {
        updateStreamViews();
        updateStreamIndex();
        updateSessionIndex();
    }

    /**
     * Both session buttons are enabled whenever any session exists, even at either end, because
     * the handler clamps the index.
     */
    private void updateSessionIndex() {
        sessionIndexTextField.setText(String.valueOf(sessionIndex + 1));
        if (results.size() == 0) {
            sessionPrevBtn.setEnabled(false);
            sessionNextBtn.setEnabled(false);
        } else {
            sessionPrevBtn.setEnabled(true);
            sessionNextBtn.setEnabled(true);
        }

    }

    /**
     * Fills the stream panel from perResults[sessionIndex][streamIndex] and sets the stream total
     * and button states.
     */
    private void updateStreamViews() {
        streamInfoTv.setText(String.format(getString(R.string.Of_), streamCount));
        if (streamCount == 0) {
            prevBtn.setEnabled(false);
            nextBtn.setEnabled(false);
        } else {
            prevBtn.setEnabled(true);
            nextBtn.setEnabled(true);
        }

        // With streamCount 0, or the index beyond the list, the value fields keep whatever they
        // last showed.
        if (streamIndex + 1 > streamCount)
            return;
        // Guards the results lookup, since the session index can point past an empty list.
        if (sessionIndex >= results.size()) return;
        clientIPLabel.setText(results.get(sessionIndex).getClientIp());
        // Protocol 0 is shown as TCP with the efficiency and window rows; 1 is UDP with the jitter
        // row. Any other value leaves these fields and rows unchanged.
        if (perResults.get(sessionIndex).get(streamIndex).getProtocol() == 0) {
            protocolLabel.setText("TCP");
            tcpEfficiencyView.setVisibility(View.VISIBLE);
            jitterView.setVisibility(View.GONE);

            clientWindowSizeView.setVisibility(View.VISIBLE);

            TCPEfficiencyLabel.setText(
                    String.format("%.2f%%", perResults.get(sessionIndex).get(streamIndex).getTcpEfficiency())
            );
        } else if (perResults.get(sessionIndex).get(streamIndex).getProtocol() == 1) {
            protocolLabel.setText("UDP");
            tcpEfficiencyView.setVisibility(View.GONE);
            jitterView.setVisibility(View.VISIBLE);

            clientWindowSizeView.setVisibility(View.GONE);

            TCPEfficiencyLabel.setText(perResults.get(sessionIndex).get(streamIndex).getLostTotalDatagrams());
        }
        // transfer direction
        if (perResults.get(sessionIndex).get(streamIndex).getTransferDirection() == 0) {
            transferDirectionLabel.setText(getString(R.string.client_to_server));
        } else {
            transferDirectionLabel.setText(getString(R.string.server_to_client));

        }
        // current
        currentLabel.setText(String.format("%.2f M", perResults.get(sessionIndex).get(streamIndex).getRateCur()));

        // max
        maxLabel.setText(String.format("%.2f M", perResults.get(sessionIndex).get(streamIndex).getRateMax()));
        // min
        minLabel.setText(String.format("%.2f M", perResults.get(sessionIndex).get(streamIndex).getRateMin()));
        // average
        averageLabel.setText(String.format("%.2f M", perResults.get(sessionIndex).get(streamIndex).getRateAvg()));
        //transferSizeLabel
        transferSizeLabel.setText(String.format("%.2f M", perResults.get(sessionIndex).get(streamIndex).getTransferSize()));
        // transferDurationLabel
        transferDurationLabel.setText(String.format("%d ms", (int) perResults.get(sessionIndex).get(streamIndex).getTransferDuration()));

        // client window size
        clientWindowSizeLabel.setText(String.format("%d kB", perResults.get(sessionIndex).get(streamIndex).getClientWinSize()));
        // jitter
        jitterLabel.setText(String.format("%.2f ms", perResults.get(sessionIndex).get(streamIndex).getJitter()));

    }

    /**
     * Broadcasts a session Prev step under the same extra key that stream navigation uses.
     */
    private void goPrevSession(View view) {
        Intent intent = new Intent("VperfPerSessionIndexChanged");
        intent.putExtra("vperf_perstream_index_change", StreamButtonEvent.Prev);
        LocalBroadcastManager
                .getInstance(App.getSharedInstance())
                .sendBroadcast(intent);
    }

    /**
     * Broadcasts a session Next step; the handler clamps it at the last stored session.
     */
    private void goNextSession(View view) {
        Intent intent = new Intent("VperfPerSessionIndexChanged");
        intent.putExtra("vperf_perstream_index_change", StreamButtonEvent.Next);
        LocalBroadcastManager
                .getInstance(App.getSharedInstance())
                .sendBroadcast(intent);
    }

    /**
     * Only a true extra resets the view; a missing extra counts as false and is ignored.
     */
    private void processVperfTestStarted(Intent intent) {
        boolean started = intent.getBooleanExtra("vperf_test_started", false);

        if (!started) return;

        resetView();
    }

    /**
     * Returns to the empty starting state: indices and counts at zero, both lists cleared
     * together, and every field blank.
     */
    private void resetView() {

        sessionIndex = 0;
        streamIndex = 0;
        streamCount = 0;


        results.clear();
        perResults.clear();
        // session management
        sessionPrevBtn.setEnabled(false);
        sessionNextBtn.setEnabled(false);


        // Both index fields show 1, as updateViews would show for index 0.
        sessionIndexTextField.setText("1");
        totoalSessionLabel.setText(getString(R.string.of_0));


        prevBtn.setEnabled(false);
        nextBtn.setEnabled(false);

        streamIndexTextField.setText("1");
        streamInfoTv.setText(getString(R.string.of_0));

        // stream values
        clientIPLabel.setText("");
        protocolLabel.setText("");
        // The TCP layout is the default until a stream's protocol selects another.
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

        // client window size
        clientWindowSizeLabel.setText("");

        // jitter
        jitterLabel.setText("");

    }


}
