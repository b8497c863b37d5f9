/*
 * Shows loopback error counters, each as a current and a total value, for fcs/crc, IP checksum,
 * TCP/UDP checksum, jabber and runt frames. The overrides pass the layout id, the receiver and the
 * action to BaseFragment, and initViews caches ten labels. The receiver sends each
 * ethRetLbresultProto broadcast it gets to a handler that reads the errors section and fills the
 * labels. State lives only in the labels and is replaced on every result.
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

public class LoopbackErrorsFragment extends BaseFragment {

    /**
     * Five current/total pairs, one pair for each error kind, looked up in initViews.
     */
    private TextView fcsCrcCurrentLabel;
    private TextView fcsCrcTotalLabel;
    private TextView ipChecksumCurrentLabel;
    private TextView ipChecksumTotalLabel;
    private TextView tcpUDPChecksumCurrentLabel;
    private TextView tcpUDPChecksumTotalLabel;
    private TextView jabberCurrentLabel;
    private TextView jabberTotalLabel;
    private TextView runtCurrentLabel;
    private TextView runtTotalLabel;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_loopback_errors;
    }

    /**
     * A null action is dropped before the switch, because switching on a null String throws
     * NullPointerException. Any action other than the result goes to the inherited onReceive.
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
        // The result action string here and the case in the receiver must stay identical.
        itFilter.addAction("ethRetLbresultProto");
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        // Labels are valid only after this runs, and the handler writes them without null checks.
        super.initViews(view, savedInstanceState);
        fcsCrcCurrentLabel = view.findViewById(R.id.fcsCrcCurrentLabel);
        fcsCrcTotalLabel = view.findViewById(R.id.fcsCrcTotalLabel);
        ipChecksumCurrentLabel = view.findViewById(R.id.ipChecksumCurrentLabel);
        ipChecksumTotalLabel = view.findViewById(R.id.ipChecksumTotalLabel);
        tcpUDPChecksumCurrentLabel = view.findViewById(R.id.tcpUDPChecksumCurrentLabel);
        tcpUDPChecksumTotalLabel = view.findViewById(R.id.tcpUDPChecksumTotalLabel);
        jabberCurrentLabel = view.findViewById(R.id.jabberCurrentLabel);
        jabberTotalLabel = view.findViewById(R.id.jabberTotalLabel);
        runtCurrentLabel = view.findViewById(R.id.runtCurrentLabel);
        runtTotalLabel = view.findViewById(R.id.runtTotalLabel);

    }

    /**
     * With no msg extra nothing changes. Otherwise all ten error fields are copied, current before
     * total for each kind.
     */
    private void processEthRetLbresultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) return;
        NetboxMsgLoopBack.proto_stEthLoopBackResult_errors errors = msg.getLoopbackresult().getErrors();
        fcsCrcCurrentLabel.setText(errors.getCrcFcsCur());
        fcsCrcTotalLabel.setText(errors.getCrcFcsTot());
        ipChecksumCurrentLabel.setText(errors.getIpChecksumCur());
        ipChecksumTotalLabel.setText(errors.getIpChecksumTot());
        tcpUDPChecksumCurrentLabel.setText(errors.getTcpUdpChecksumCur());
        tcpUDPChecksumTotalLabel.setText(errors.getTcpUdpChecksumTot());
        jabberCurrentLabel.setText(errors.getJabberFrmCur());
        jabberTotalLabel.setText(errors.getJabberFrmTot());
        runtCurrentLabel.setText(errors.getRuntFrmCur());
        runtTotalLabel.setText(errors.getRuntFrmTot());
    }
}
