/*
 * Shows the current receive frame rate and data rate as two gauge views with text labels. The
 * overrides give BaseFragment the layout, the receiver and the one action, and initViews caches
 * the four views. Each ethRetLbresultProto broadcast the receiver gets is turned into gauge
 * fractions and label text. The frame gauge takes its fill from the summary's rx utilization
 * percent, not from the frame rate shown beside it.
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
import com.rennebex.netbox.VTest.view.GradientCircleView;

public class LoopbackRatesFragment extends BaseFragment {

    private GradientCircleView frameRateSpeedView;
    private TextView frameRatedSpeedLabel;
    private GradientCircleView dataRateSpeedView;
    private TextView dataRateSpeedLabel;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_loopback_rates;
    }

    /**
     * Null actions are dropped, and actions other than the result use the inherited handler.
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
        // Matches the receiver's case string, so results are dispatched here.
        itFilter.addAction("ethRetLbresultProto");
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        frameRateSpeedView = view.findViewById(R.id.frameRateSpeedView);
        frameRatedSpeedLabel = view.findViewById(R.id.frameRatedSpeedLabel);
        dataRateSpeedView = view.findViewById(R.id.dataRateSpeedView);
        dataRateSpeedLabel = view.findViewById(R.id.dataRateSpeedLabel);
    }

    /**
     * Nothing is updated when the msg extra is missing.
     */
    private void processEthRetLbresultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) return;
        NetboxMsgLoopBack.proto_stEthLoopBackResult_rate rate = msg.getLoopbackresult().getRate();
        // The four steps run in order inside one try. A bad data rate therefore still leaves the
        // frame gauge and its label already updated.
        try {
            // The utilization percent string is scaled to a fraction, e.g. "45" gives 0.45.
            frameRateSpeedView.setPercent(Float.parseFloat(msg.getLoopbackresult().getSummary().getRxUtilizationPct()) / 100.0);
            frameRatedSpeedLabel.setText(rate.getRxFrmRateCur());
            // The data rate is divided by 1000, so "250" gives 0.25, and the gauge is full at 1000.
            dataRateSpeedView.setPercent(Float.parseFloat(rate.getRxDataRateCur()) / 1000.0);
            // The label shows the raw string, not the scaled value.
            dataRateSpeedLabel.setText(rate.getRxDataRateCur());
        } catch (NumberFormatException e) {
            // A result whose rates are empty or not numbers leaves the gauges as they are.
        }
    }
}
