/*
 * Shows live ping, HTTP download and upload status, and a per-stream throughput table for a
 * running test, all driven by broadcast intents. dataReceiver dispatches each intent by its action
 * to a handler. The download and upload handlers append qualifying messages to per-stream history
 * lists. Only messages for currentStreamID refresh the labels and the throughput adapter. A
 * stream-change intent replays the newest stored message for that stream, while start-testing and
 * a matching netgauge download-in-progress status clear the labels and recreate the lists.
 * Handlers rely on initViews having bound the labels and mAdapter, and on initDatas having created
 * the lists.
 */
package com.rennebex.netbox.VTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Lists;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVTest;
import com.rennebex.netbox.R;
import com.rennebex.netbox.VTest.adapter.VTestMonitorThroughputAdapter;
import com.rennebex.netbox.utils.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class VTestDetailMonitorFragment extends BaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vtest_detail_monitor;
    }

    TextView pingTimeLabel;
    TextView pingStatusLabel;
    TextView downloadStatusLabel;
    TextView uploadStatusLabel;
    TextView downloadConnectionTimeLabel;
    TextView uploadConnectionTimeLabel;
    TextView downloadTotalDataTransferTimeLabel;
    TextView uploadTotalDataTransferTimeLabel;
    TextView sponsorLabel;

    /**
     * History of received messages, indexed first by the stream id carried in each message.
     * initDownloadResult and initUploadResult create exactly five slots, so a stream id outside
     * 0..4 makes get throw IndexOutOfBoundsException.
     */
    private List<List<NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO>> httpDnResults;
    private List<List<NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO>> httpUpResults;

    RecyclerView mThroughputRecyclerView;
    private VTestMonitorThroughputAdapter mAdapter;

    /**
     * Stream whose data is shown. Only processVTestStreamIndexChanged changes it. Messages for
     * other streams are still stored but not displayed.
     */
    int currentStreamID = 0;

    /**
     * The ping pair is split across ids: ping01 holds the status text and ping02 holds the
     * round-trip time. The adapter is installed last so that mAdapter exists before any handler
     * calls it.
     */
    @Override
    protected void initViews(View v, Bundle savedInstanceState) {
        super.initViews(v, savedInstanceState);
        downloadStatusLabel = v.findViewById(R.id.status01);
        uploadStatusLabel = v.findViewById(R.id.status02);
        downloadConnectionTimeLabel = v.findViewById(R.id.conn01);
        uploadConnectionTimeLabel = v.findViewById(R.id.conn02);
        downloadTotalDataTransferTimeLabel = v.findViewById(R.id.tdtt01);
        uploadTotalDataTransferTimeLabel = v.findViewById(R.id.tdtt02);
        pingStatusLabel = v.findViewById(R.id.ping01);
        pingTimeLabel = v.findViewById(R.id.ping02);
        mThroughputRecyclerView = v.findViewById(R.id.throughput_recycler_view);
        sponsorLabel = v.findViewById(R.id.sponsor);
        renderThroughputTable();
    }

    @Override
    public void initDatas() {
        super.initDatas();
        resetResult();
    }

    /**
     * Replaces both history fields with new, empty five-slot lists. It does not touch the adapter
     * or currentStreamID, so callers refresh the table themselves.
     */
    private void resetResult() {
        initDownloadResult();
        initUploadResult();
    }

    /**
     * One empty list per stream index, 0 to 4. The upload side below mirrors this so both sides
     * accept the same stream ids.
     */
    private void initDownloadResult() {
        httpDnResults = Lists.newArrayList(
                new ArrayList<NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO>(),
                new ArrayList<NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO>(),
                new ArrayList<NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO>(),
                new ArrayList<NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO>(),
                new ArrayList<NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO>());


    }
    private void initUploadResult() {
        httpUpResults = Lists.newArrayList(
                new ArrayList<NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO>(),
                new ArrayList<NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO>(),
                new ArrayList<NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO>(),
                new ArrayList<NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO>(),
                new ArrayList<NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO>());

    }

    /**
     * The table starts empty and is filled later through updateDnInfos, updateUpInfos and
     * updateUpDnInfos as messages arrive.
     */
    private void renderThroughputTable() {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        mThroughputRecyclerView.setLayoutManager(manager);
        mAdapter = new VTestMonitorThroughputAdapter();
        mThroughputRecyclerView.setAdapter(mAdapter);

    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    /**
     * A null action is ignored. Actions not listed here go to the base receiver's own handling.
     * The netgauge case unpacks its message buffer here, while the other cases pass the whole
     * intent on.
     */
    private BaseFragment.DataReceiver dataReceiver = new BaseFragment.DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "ethRetHTTPDownloadStatusProto":
                    processEthRetHTTPDownloadStatusProto(intent);
                    break;
                case "ethRetHTTPUploadStatusProto":
                    processEthRetHTTPUploadStatusProto(intent);
                    break;
                case "ethRetFpgaPingProto":
                    processEthRetFpgaPingProto(intent);
                    break;
                case "eRetCommonIppingProto":
                    processERetCommonIppingProto(intent);
                    break;
                case "StartTesting":
                    processStartTesting(intent);
                    break;
                case "VTestStreamIndexChanged":
                    processVTestStreamIndexChanged(intent);
                    break;
                case "ethRetNetgaugeAutoTestStatusProto":
                    NetboxMsgFormat.NetBoxMsgBuf buf = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
                    processEthRetNetgaugeAutoTestStatusProto(buf);
                    break;
                case "OoklaPingServerChanged":
                    processOoklaPingServerChanged(intent);
                    break;
                case "ShowFastOoklaPingValue":
                    processShowFastOoklaPingValue(intent);
                    break;
                default:
                    super.onReceive(context, intent);
            }

        }
    };

    /**
     * Acts only when the status is download-in-progress and the message's server id matches a
     * configured netgauge setting. For example, a setting whose id string is "12" matches serverId
     * 12, and the download and upload data are then reset. Any other status, or a server id with
     * no matching setting, leaves everything unchanged.
     */
    private void processEthRetNetgaugeAutoTestStatusProto(NetboxMsgFormat.NetBoxMsgBuf buf) {
        if (buf == null) {
            return;
        }
        NetboxMsgVTest.proto_NETGAUGE_AUTOTEST_STATUS status = buf.getNetgaugeAutoTestResult().getStatus();
        if (status != NetboxMsgVTest.proto_NETGAUGE_AUTOTEST_STATUS.NETGAUGE_AUTOTEST_DOWNLOAD_INPROGESS_proto) {
            return;
        }
        VeTestSetting selectedSetting = null;
        for (VeTestSetting setting : UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups) {
            // The stored id is a string, so a non-numeric value makes parseInt throw
            // NumberFormatException.
            int serverID = Integer.parseInt(setting.netguageTestServerID);
            if (serverID == buf.getNetgaugeAutoTestResult().getServerId()) {
                selectedSetting = setting;
                break;
            }
        }
        if (null == selectedSetting) {
            return;
        }

        // Clearing the lists does not redraw the table by itself, hence the explicit
        // notifyDataSetChanged after the reset.
        resetDownloadUploadDatas();
        mAdapter.notifyDataSetChanged();
    }

    private void processOoklaPingServerChanged(Intent intent) {
        // Only the sponsor label changes. A missing setting extra leaves the current sponsor text
        // in place.
        VeTestSetting setting = (VeTestSetting) intent.getSerializableExtra("RESULT_OOKLA_PING_SERVER_CHANGED");
        if (setting == null) {
            return;
        }

        sponsorLabel.setText(setting.sponsor);
    }

    /**
     * The stream id defaults to 0 when the extra is absent and must fall within 0..4. The labels
     * show the newest stored message for that stream. If the stream has no messages yet, the
     * labels keep the previous stream's values, while the table still receives both of the new
     * stream's lists, even when they are empty.
     */
    private void processVTestStreamIndexChanged(Intent intent) {
        int streamID = intent.getIntExtra("currentStreamID",0);
        currentStreamID = streamID;
        List<NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO> dnInfos = httpDnResults.get(currentStreamID);
        List<NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO> upInfos = httpUpResults.get(currentStreamID);

        if (!dnInfos.isEmpty()) {
            updateDownloadInfos(dnInfos.get(dnInfos.size() - 1));
        }
        if (!upInfos.isEmpty()) {
            updateUploadInfos(upInfos.get(upInfos.size() - 1));
        }
        mAdapter.updateUpDnInfos(upInfos, dnInfos);

    }

    /**
     * The intent's contents are ignored. This is the only full reset: the ping and sponsor labels
     * and the adapter are cleared as well.
     */
    private void processStartTesting(Intent intent) {
        resetDatas();
    }

    /**
     * Round-trip values are divided by 1000 and formatted to two decimals, so 12345 becomes 12.345
     * before formatting. A pass shows the average and in-progress shows the current value. Any
     * other step shows failed and leaves the time label as it was.
     */
    private void processEthRetFpgaPingProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) {
            return;
        }
        NetboxMsgIP.proto_stIPC_PING_result result = msg.getIpPingResult();
        NetboxMsgIP.proto_meas_step_type overallStep = result.getOverallStep();
        String text = "";
        switch (overallStep) {
            case proto_em_step_pass:
                pingStatusLabel.setText(R.string.pass);
                text = FormatUtil.formatDouble(result.getRtpAvg()*1.0/1000, 2);
                pingTimeLabel.setText(text);
                break;
            case proto_em_step_inprogress:
                pingStatusLabel.setText(R.string.in_progress);
                text = FormatUtil.formatDouble(result.getRtpCur()*1.0/1000, 2);
                pingTimeLabel.setText(text);
                break;
            default:
                pingStatusLabel.setText(R.string.failed);
                break;
        }
    }
    /**
     * Handles a second ping action with the same status mapping and formatting as
     * processEthRetFpgaPingProto.
     */
    private void processERetCommonIppingProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) {
            return;
        }

        NetboxMsgIP.proto_stIPC_PING_result result = msg.getIpPingResult();
        NetboxMsgIP.proto_meas_step_type overallStep = result.getOverallStep();
        String text = "";
        switch (overallStep) {
            case proto_em_step_pass:
                pingStatusLabel.setText(R.string.pass);
                text = FormatUtil.formatDouble(result.getRtpAvg()*1.0/1000, 2);
                pingTimeLabel.setText(text);
                break;
            case proto_em_step_inprogress:
                pingStatusLabel.setText(R.string.in_progress);
                text = FormatUtil.formatDouble(result.getRtpCur()*1.0/1000, 2);
                pingTimeLabel.setText(text);
                break;
            default:
                pingStatusLabel.setText(R.string.failed);
                break;
        }
    }

    /**
     * Only uploading, done and stop messages are stored. A stored message for another stream
     * returns early, so the display is untouched. Any other status is not stored and is not
     * checked against currentStreamID, so its labels update whatever stream it came from.
     */
    private void processEthRetHTTPUploadStatusProto(Intent intent) {
        //ethRetHTTPUploadStatusProto
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) {
            return;
        }
        NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO info = msg.getHttpUpResult();

        NetboxMsgVTest.proto_V300_FPGA_UP_STATUS status = info.getStatus();

        switch (status) {
            case V300_FPGA_UP_STATUS_UPLOADING_proto:
            case V300_FPGA_UP_STATUS_UPLOAD_DONE_proto:
            case V300_FPGA_UP_STATUS_STOP_proto:
                // The message's stream id indexes the history directly and must be within 0..4.
                httpUpResults.get(info.getStreamId()).add(info);
                if (info.getStreamId() != currentStreamID) {
                    return;
                }
                break;
            default:
                break;
        }

        // The adapter receives the full history of the displayed stream, not just the newest
        // message.
        mAdapter.updateUpInfos(httpUpResults.get(currentStreamID));
        updateUploadInfos(info);
    }
    /**
     * Mirrors the upload handler: downloading, done and stop messages are stored per stream. A
     * stored message for a stream that is not displayed stops here.
     */
    private void processEthRetHTTPDownloadStatusProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) {
            return;
        }
        NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO info = msg.getHttpDnResult();
        NetboxMsgVTest.proto_V300_FPGA_DN_STATUS status = info.getStatus();
        switch (status) {
            case V300_FPGA_DN_STATUS_DOWNLOADING_proto:
            case V300_FPGA_DN_STATUS_DOWNLOAD_DONE_proto:
            case V300_FPGA_DN_STATUS_STOP_proto:
                httpDnResults.get(info.getStreamId()).add(info);
                if (info.getStreamId() != currentStreamID) {
                    return;
                }
                break;
            default:
                break;
        }
        mAdapter.updateDnInfos(httpDnResults.get(currentStreamID));
        updateDownloadInfos(info);
    }

    private void processShowFastOoklaPingValue(Intent intent) {
        // Unlike the other ping handlers, the extra here is the ping result itself rather than a
        // message buffer that wraps it.
        NetboxMsgIP.proto_stIPC_PING_result result = (NetboxMsgIP.proto_stIPC_PING_result)intent.getSerializableExtra("msg");
        if (result == null) {
            return;
        }
        // Only a pass shows a time. Any other step shows failed with "--", so no in-progress value
        // is displayed on this path.
        if (result.getOverallStep() == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
            pingStatusLabel.setText(R.string.pass);
            String text = FormatUtil.formatDouble(result.getRtpAvg()*1.0/1000, 2);
            pingTimeLabel.setText(text);
        } else {
            pingStatusLabel.setText(R.string.failed);
            pingTimeLabel.setText("--");
        }
    }

    /**
     * The nine actions registered here match the nine cases in dataReceiver. An action that is
     * handled there but not added here would not be delivered through this filter.
     */
    @Override
    protected void initNotifications() {
        itFilter.addAction("ethRetHTTPDownloadStatusProto");
        itFilter.addAction("ethRetHTTPUploadStatusProto");
        itFilter.addAction("eRetCommonIppingProto");
        itFilter.addAction("ethRetFpgaPingProto");
        itFilter.addAction("StartTesting");
        itFilter.addAction("VTestStreamIndexChanged");
        itFilter.addAction("OoklaPingServerChanged");
        itFilter.addAction("ShowFastOoklaPingValue");
        itFilter.addAction("ethRetNetgaugeAutoTestStatusProto");
    }

    /**
     * Clears only the download and upload labels and recreates the history lists. The ping and
     * sponsor labels, currentStreamID and the adapter's contents are left for the caller.
     */
    private void resetDownloadUploadDatas() {
        downloadStatusLabel.setText("--");
        uploadStatusLabel.setText("--");
        downloadConnectionTimeLabel.setText("--");
        uploadConnectionTimeLabel.setText("--");
        downloadTotalDataTransferTimeLabel.setText("--");
        uploadTotalDataTransferTimeLabel.setText("--");
        resetResult();
    }

    /**
     * Full clear used when a test starts: the sponsor is blanked, ping shows "--", the download
     * and upload data are reset, and the table is emptied.
     */
    private void resetDatas() {
        sponsorLabel.setText("");
        pingTimeLabel.setText("--");
        pingStatusLabel.setText("--");
        resetDownloadUploadDatas();
        mAdapter.clearData();

    }
    /**
     * Both times are divided by 1000 and formatted to two decimals, so a connection time of 2500
     * becomes 2.5 before formatting. Each status maps to a string resource. A status with no case
     * leaves statusText empty, which blanks the label.
     */
    private void updateDownloadInfos(NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO info) {
        long connectionTimeLong = info.getConnectionTime();
        String connectionTime = FormatUtil.formatDouble(connectionTimeLong*1.0/1000, 2);
        downloadConnectionTimeLabel.setText(connectionTime);
        long tdttLong = info.getDataTransTime();
        String tdtt = FormatUtil.formatDouble(tdttLong*1.0/1000, 2);
        downloadTotalDataTransferTimeLabel.setText(tdtt);
        String statusText = "";
        NetboxMsgVTest.proto_V300_FPGA_DN_STATUS status = info.getStatus();
        switch (status) {
            case V300_FPGA_DN_STATUS_INIT_proto:
                statusText = getString(R.string.init);
                break;

            case V300_FPGA_DN_STATUS_RESOLVING_proto:
                statusText = getString(R.string.resolving);
                break;
            case V300_FPGA_DN_STATUS_RESOLVED_proto:
                statusText = getString(R.string.resolved);
                break;
            case V300_FPGA_DN_STATUS_RESOLVE_FAILED_proto:
                statusText = getString(R.string.resolve_failed);
                break;
            case V300_FPGA_DN_STATUS_CONECTING_proto:
                statusText = getString(R.string.conneting);
                break;
            case V300_FPGA_DN_STATUS_CONECTED_proto:
                statusText = getString(R.string.connected);
                break;
            case V300_FPGA_DN_STATUS_CONECT_FAILED_proto:
                statusText = getString(R.string.connect_failed);
                break;
            case V300_FPGA_DN_STATUS_GET_RESPONSING_proto:
                statusText = getString(R.string.getting_response);
                break;
            case V300_FPGA_DN_STATUS_GET_RESPONSED_proto:
                statusText = getString(R.string.get_responded);
                break;
            case V300_FPGA_DN_STATUS_GET_RESPONSE_FAILED_proto:
                statusText = getString(R.string.get_response_failed);
                break;
            case V300_FPGA_DN_STATUS_DOWNLOADING_proto:
                statusText = getString(R.string.downloading);
                break;
            case V300_FPGA_DN_STATUS_DOWNLOAD_DONE_proto:
                statusText = getString(R.string.download_done);
                break;
            case V300_FPGA_DN_STATUS_DOWNLOAD_FAILED_proto:
                statusText = getString(R.string.download_failed);
                break;
            case V300_FPGA_DN_STATUS_STOP_proto:
                statusText = getString(R.string.stopped);
                break;
            case V300_FPGA_DN_STATUS_STOPING_proto:
                statusText = getString(R.string.stopping);
                break;
        }
        downloadStatusLabel.setText(statusText);

    }

    /**
     * Same scaling and mapping as the download side, with two extra states, file-not-found and
     * post. A status with no case blanks the label.
     */
    private void updateUploadInfos(NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO info) {
        String upConnectionTimeLongString = FormatUtil.formatDouble(info.getConnectionTime()*1.0/1000, 2);
        uploadConnectionTimeLabel.setText(upConnectionTimeLongString);

        long tdttLong = info.getDataTransTime();
        String tdtt = FormatUtil.formatDouble(tdttLong*1.0/1000, 2);
        uploadTotalDataTransferTimeLabel.setText(tdtt);

        NetboxMsgVTest.proto_V300_FPGA_UP_STATUS status = info.getStatus();
        String statusText = "";
        switch (status) {
            case V300_FPGA_UP_STATUS_INIT_proto:
                statusText = getString(R.string.init);
                break;
            case V300_FPGA_UP_STATUS_FILE_NOT_FOUND_proto:
                statusText = getString(R.string.file_not_found);
                break;
            case V300_FPGA_UP_STATUS_RESOLVING_proto:
                statusText = getString(R.string.resolving);
                break;
            case V300_FPGA_UP_STATUS_RESOLVED_proto:
                statusText = getString(R.string.resolved);
                break;
            case V300_FPGA_UP_STATUS_RESOLVE_FAILED_proto:
                statusText = getString(R.string.resolve_failed);
                break;
            case V300_FPGA_UP_STATUS_CONECTING_proto:
                statusText = getString(R.string.conneting);
                break;
            case V300_FPGA_UP_STATUS_CONECTED_proto:
                statusText = getString(R.string.connected);
                break;
            case V300_FPGA_UP_STATUS_CONECT_FAILED_proto:
                statusText = getString(R.string.connect_failed);
                break;
            case V300_FPGA_UP_STATUS_POST_proto:
                statusText =  getString(R.string.post);
                break;
            case V300_FPGA_UP_STATUS_GET_RESPONSED_proto:
                statusText = getString(R.string.get_responded);
                break;
            case V300_FPGA_UP_STATUS_GET_RESPONSE_FAILED_proto:
                statusText = getString(R.string.get_response_failed);
                break;
            case V300_FPGA_UP_STATUS_UPLOADING_proto:
                statusText = getString(R.string.uploading);
                break;
            case V300_FPGA_UP_STATUS_UPLOAD_DONE_proto:
                statusText = getString(R.string.upload_done);
                break;
            case V300_FPGA_UP_STATUS_UPLOAD_FAILED_proto:
                statusText = getString(R.string.upload_failed);
                break;
            case V300_FPGA_UP_STATUS_STOP_proto:
                statusText = getString(R.string.stopped);
                break;
            case V300_FPGA_UP_STATUS_STOPPING_proto:
                statusText = getString(R.string.stopping);
                break;
        }
        uploadStatusLabel.setText(statusText);
    }
}
