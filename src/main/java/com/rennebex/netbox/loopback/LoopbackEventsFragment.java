/*
 * Keeps a running list of loopback events across results and shows it in a RecyclerView. A
 * protobuf builder accumulates the events. Each ethRetLbresultProto broadcast appends its events
 * and hands the builder's list to the adapter. A LoopbackTestStarted broadcast empties the
 * builder, so a new test starts with no rows.
 */
package com.rennebex.netbox.loopback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgLoopBack;
import com.rennebex.netbox.R;

public class LoopbackEventsFragment extends BaseFragment {

    private RecyclerView eventsTable;
    /**
     * Created along with the fragment, so the gathered events survive view rebuilds through
     * initViews.
     */
    private NetboxMsgLoopBack.proto_stEthLoopBackResult_events.Builder currentEvents = NetboxMsgLoopBack.proto_stEthLoopBackResult_events.newBuilder();
    private LoopbackEventsAdapter adapter = new LoopbackEventsAdapter(currentEvents.getEventsArrayList());

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_loopback_events_list;
    }

    private BaseFragment.DataReceiver dataReceiver = new BaseFragment.DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "ethRetLbresultProto":
                    processEthRetLbresultProto(intent);
                    break;
                // Clearing and then re-setting the adapter empties the table at once, not at the
                // next result.
                case "LoopbackTestStarted":
                    currentEvents.clearEventsArray();
                    adapter.setmValues(currentEvents.getEventsArrayList());
                    break;
                default:
                    super.onReceive(context, intent);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        itFilter.addAction("ethRetLbresultProto");
        itFilter.addAction("LoopbackTestStarted");
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        eventsTable = view.findViewById(R.id.eventsTable);
        // The adapter was built with the fragment, so a rebuilt view shows the events gathered so
        // far.
        eventsTable.setAdapter(adapter);
    }

    private void processEthRetLbresultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) return;
        NetboxMsgLoopBack.proto_stEthLoopBackResult_events events = msg.getLoopbackresult().getEvents();
        // A result with no events is skipped and causes no redraw. Otherwise its events are
        // appended with no check for repeats, so an event sent twice shows twice.
        if (events.getEventsArrayCount() > 0) {
            currentEvents.addAllEventsArray(events.getEventsArrayList());
            adapter.setmValues(currentEvents.getEventsArrayList());
        }
    }
}
