/*
 * Shows the summary tab of a loopback test. Broadcasts that carry a loopback result message fill
 * paired transmit and receive labels. The test layer decides whether the MAC and IP source rows
 * appear. The layer arrives two ways: it is read from the shared loopback settings on every
 * resume, and taken from the message of a remote-start broadcast; both paths go through
 * updateLayouts. Views are looked up once in initViews and must exist before either a broadcast or
 * a resume touches them.
 */
package com.rennebex.netbox.loopback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.Model.PortManager;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgLoopBack;
import com.rennebex.netbox.R;

public class LoopbackSummaryFragment extends BaseFragment {
    /**
     * Each TX/RX pair below receives one transmit value and one receive value from the same
     * summary message; the second utilization pair carries the bits-per-second figures rather than
     * the percentages.
     */
    private TextView lineRateTXLabel;
    private TextView lineRateRXLabel;
    private TextView utilizationTXLabel;
    private TextView utilizationRXLabel;
    private TextView utilizationTXLabel2;
    private TextView utilizationRXLabel2;
    private TextView framedTXLabel;
    private TextView framedRXLabel;
    private TextView dataRateTXLabel;
    private TextView dataRateRXLabel;
    private TextView bytesTXLabel;
    private TextView bytesRXLabel;
    private TextView pauseFramesTXLabel;
    private TextView pauseFramesRXLabel;

    /**
     * Row containers whose visibility follows the layer, each paired with the label that holds its
     * value.
     */
    private LinearLayout macSourceLayout;
    private TextView macSourceLabel;

    private LinearLayout ipSourceLayout;
    private TextView ipSourceLabel;

    /**
     * Dispatches by intent action. A missing action is ignored, and actions not listed fall
     * through to the base receiver.
     */
    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "ethRetLbresultProto":
                    processEthRetLbresultProto(intent);
                    break;
                case "RefreshRemoteLoopBackStart":
                    NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
                    if (msg == null) {
                        return;
                    }
                    // The message's hex parameter is read as the layer number; for example, 2
                    // shows both source rows.
                    int layer = msg.getHexParamter();
                    updateLayouts(layer);
                    break;
                default:
                    super.onReceive(context, intent);
            }
        }
    };

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        // Only these two actions are added here, matching the cases the receiver handles itself.
        itFilter.addAction("ethRetLbresultProto");
        itFilter.addAction("RefreshRemoteLoopBackStart");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_loopback_summary;
    }

    @Override
    protected void initViews(View v, Bundle savedInstanceState) {
        super.initViews(v, savedInstanceState);
        lineRateTXLabel = v.findViewById(R.id.lineRateTXLabel);
        lineRateRXLabel = v.findViewById(R.id.lineRateRXLabel);

        utilizationTXLabel = v.findViewById(R.id.utilizationTXLabel);
        utilizationRXLabel = v.findViewById(R.id.utilizationRXLabel);

        utilizationTXLabel2 = v.findViewById(R.id.utilizationTXLabel2);
        utilizationRXLabel2 = v.findViewById(R.id.utilizationRXLabel2);

        framedTXLabel = v.findViewById(R.id.framedTXLabel);
        framedRXLabel = v.findViewById(R.id.framedRXLabel);

        dataRateTXLabel = v.findViewById(R.id.dataRateTXLabel);
        dataRateRXLabel = v.findViewById(R.id.dataRateRXLabel);

        bytesTXLabel = v.findViewById(R.id.bytesTXLabel);
        bytesRXLabel = v.findViewById(R.id.bytesRXLabel);

        pauseFramesTXLabel = v.findViewById(R.id.pauseFramesTXLabel);
        pauseFramesRXLabel = v.findViewById(R.id.pauseFramesRXLabel);

        macSourceLayout = v.findViewById(R.id.macSourceLayout);
        macSourceLabel = v.findViewById(R.id.macSourceLabel);

        ipSourceLayout = v.findViewById(R.id.ipSourceLayout);
        ipSourceLabel = v.findViewById(R.id.ipSourceLabel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the layer from the shared settings, so the rows match it whenever the tab
        // resumes, including after a remote start has stored a new layer there.
        updateLayouts(UserSettings.getInstance().allVeTestSettings.currentSetting.loopBackSetting.layer);
    }

    /**
     * Layer thresholds are cumulative: 0 hides both rows, 1 shows only the MAC row, and 2 or more
     * shows both the MAC and IP rows.
     */
    private void updateLayouts(int layer) {
        if (layer > 0) {
            macSourceLayout.setVisibility(View.VISIBLE);
        } else {
            macSourceLayout.setVisibility(View.GONE);
        }
        if (layer > 1) {
            ipSourceLayout.setVisibility(View.VISIBLE);
        } else {
            ipSourceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Copies each summary string straight into its label; a broadcast without a "msg" extra leaves
     * every label unchanged.
     */
    private void processEthRetLbresultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) {
            return;
        }
        NetboxMsgLoopBack.proto_stEthLoopBackResult lbresult = msg.getLoopbackresult();
        NetboxMsgLoopBack.proto_stEthLoopBackResult_summary summary = lbresult.getSummary();
        lineRateTXLabel.setText(summary.getTxLineRate());
        lineRateRXLabel.setText(summary.getRxLineRate());

        utilizationTXLabel.setText(summary.getTxUtilizationPct());
        // The format appends a percent sign, so a value of "45" is shown as "45%".
        utilizationRXLabel.setText(String.format("%s%%", summary.getRxUtilizationPct()));

        utilizationTXLabel2.setText(summary.getTxUtilizationBps());
        utilizationRXLabel2.setText(summary.getRxUtilizationBps());

        framedTXLabel.setText(summary.getTxFrameRateBps());
        framedRXLabel.setText(summary.getRxFrameRateBps());

        dataRateTXLabel.setText(summary.getTxDataRateBps());
        dataRateRXLabel.setText(summary.getRxDataRateBps());

        bytesTXLabel.setText(summary.getTxBytes());
        bytesRXLabel.setText(summary.getRxBytes());

        pauseFramesTXLabel.setText(summary.getTxPauseFrame());
        pauseFramesRXLabel.setText(summary.getRxPauseFrame());

        // The MAC source sits on the loopback result itself rather than in its summary.
        macSourceLabel.setText(msg.getLoopbackresult().getMacSource());

        // The IP does not come from the message: the current port type's enum number indexes the
        // PortManager IPv4 array, so port number 1 reads portIPV4IPs[1].
        int currentPortNumber = UserSettings.getInstance().allVeTestSettings.currentPortType.getNumber();
        String ip = PortManager.getInstance().portIPV4IPs[currentPortNumber].getIpAddr();
        ipSourceLabel.setText(ip);
    }
}
