/*
 * Shows frame arrival and frame delay figures from each loopback result. The overrides give
 * BaseFragment its layout, a receiver and a single action, and initViews caches five labels. The
 * receiver routes ethRetLbresultProto broadcasts to a handler that copies the delay fields into
 * those labels.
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

public class LoopbackDelayFragment extends BaseFragment {

    /**
     * Arrival has current, average, min and max values. For fdv only the current value is shown.
     */
    private TextView frameArrivalCurrentLabel;
    private TextView frameArrivalAverageLabel;
    private TextView frameArrivalMinLabel;
    private TextView frameArrivalMaxLabel;
    private TextView frameDelayCurrentLabel;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_loopback_delay;
    }

    /**
     * Null actions are ignored, and any action other than the result goes to the inherited
     * handler.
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
        // Must equal the case label in the receiver for results to be dispatched.
        itFilter.addAction("ethRetLbresultProto");
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        frameArrivalCurrentLabel = view.findViewById(R.id.frameArrivalCurrentLabel);
        frameArrivalAverageLabel = view.findViewById(R.id.frameArrivalAverageLabel);
        frameArrivalMinLabel = view.findViewById(R.id.frameArrivalMinLabel);
        frameArrivalMaxLabel = view.findViewById(R.id.frameArrivalMaxLabel);
        frameDelayCurrentLabel = view.findViewById(R.id.frameDelayCurrentLabel);
    }

    /**
     * Returns early when the msg extra is absent. Otherwise it overwrites all five labels from the
     * delay section, so no earlier value is kept.
     */
    private void processEthRetLbresultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) return;
        NetboxMsgLoopBack.proto_stEthLoopBackResult_delay delay = msg.getLoopbackresult().getDelay();
        frameArrivalCurrentLabel.setText(delay.getFatCur());
        frameArrivalAverageLabel.setText(delay.getFatAvg());
        frameArrivalMinLabel.setText(delay.getFatMin());
        frameArrivalMaxLabel.setText(delay.getFatMax());
        frameDelayCurrentLabel.setText(delay.getFdvCur());
    }
}
