/*
 * Shows loopback test alarm counters. The overrides give BaseFragment its layout, a receiver and
 * the one action that receiver handles, and initViews caches twelve labels. When a broadcast with
 * action ethRetLbresultProto arrives, the receiver takes the serialized message from the msg extra
 * and copies each alarm field into its label. Labels are written only from that handler, so
 * initViews must have run before the first result arrives.
 */
package com.rennebex.netbox.loopback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgLoopBack;
import com.rennebex.netbox.R;

public class LoopbackAlarmsFragment extends BaseFragment {

    /**
     * Current and total counters come in pairs for the los, los sync and pattern loss groups. The
     * service disruption group adds last, min, max and occurrences.
     */
    private TextView losCurrentLabel;
    private TextView losTotalLabel;
    private TextView losSyncCurrentLabel;
    private TextView losSyncTotalLabel;
    private TextView patternLossCurrentLabel;
    private TextView patternLossTotalLabel;
    private TextView serviceCurrentLabel;
    private TextView serviceTotalLabel;
    private TextView serviceLastLabel;
    private TextView serviceMinLabel;
    private TextView serviceMaxLabel;
    private TextView serviceOccurrencesLabel;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_loopback_alarms;
    }

    /**
     * Handles only the loopback result action itself. A null action is dropped, and any other
     * action falls through to the inherited DataReceiver handling.
     */
    private BaseFragment.DataReceiver dataReceiver = new BaseFragment.DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "ethRetLbresultProto":
                    processEthRetLbresultProto(intent);
                    break;
                default:
                    super.onReceive(context, intent);
                    break;
            }
        }
    };


    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        // This string must match the case label the receiver switches on, or results are never
        // routed to the handler.
        itFilter.addAction("ethRetLbresultProto");
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        // The base setup runs first. Each label is then looked up once and cached for the handler.
        super.initViews(view, savedInstanceState);
        losCurrentLabel = view.findViewById(R.id.losCurrentLabel);
        losTotalLabel = view.findViewById(R.id.losTotalLabel);
        losSyncCurrentLabel = view.findViewById(R.id.losSyncCurrentLabel);
        losSyncTotalLabel = view.findViewById(R.id.losSyncTotalLabel);
        patternLossCurrentLabel = view.findViewById(R.id.patternLossCurrentLabel);
        patternLossTotalLabel = view.findViewById(R.id.patternLossTotalLabel);
        serviceCurrentLabel = view.findViewById(R.id.serviceCurrentLabel);
        serviceTotalLabel = view.findViewById(R.id.serviceTotalLabel);
        serviceLastLabel = view.findViewById(R.id.serviceLastLabel);
        serviceMinLabel = view.findViewById(R.id.serviceMinLabel);
        serviceMaxLabel = view.findViewById(R.id.serviceMaxLabel);
        serviceOccurrencesLabel = view.findViewById(R.id.serviceOccurrencesLabel);
    }

    /**
     * A missing msg extra ends the handler without touching any label. Otherwise every alarm field
     * is written, so the screen shows the latest result whole rather than merged with an earlier
     * one.
     */
    private void processEthRetLbresultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) return;
        NetboxMsgLoopBack.proto_stEthLoopBackResult_alarms alarms = msg.getLoopbackresult().getAlarms();
        losCurrentLabel.setText(alarms.getLosCur());
        losTotalLabel.setText(alarms.getLosTot());
        losSyncCurrentLabel.setText(alarms.getLosyncCur());
        losSyncTotalLabel.setText(alarms.getLosyncTot());
        patternLossCurrentLabel.setText(alarms.getPatternLossCur());
        patternLossTotalLabel.setText(alarms.getPatternLossTot());
        serviceCurrentLabel.setText(alarms.getServiceDisruptionCur());
        serviceTotalLabel.setText(alarms.getServiceDisruptionTot());
        serviceLastLabel.setText(alarms.getServiceDisruptionLast());
        serviceMinLabel.setText(alarms.getServiceDisruptionMin());
        serviceMaxLabel.setText(alarms.getServiceDisruptionMax());
        serviceOccurrencesLabel.setText(alarms.getServiceDisruptionTimes());
    }
}
