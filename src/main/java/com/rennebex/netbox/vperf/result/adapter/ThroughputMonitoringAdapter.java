/*
 * Lists throughput monitoring results as RecyclerView rows, one per window-size entry given at
 * construction, each showing a monitor state and green, yellow and red seconds. The adapter
 * switches between result mode, where refreshResult clears the status, and status mode, where
 * refreshStatus or resetData clears the results. In result mode it reads the monitor entry at each
 * row's originalIndex. A TCP flag fixed at construction hides the window size cell on every row.
 */
package com.rennebex.netbox.vperf.result.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.R;
import com.rennebex.netbox.vperf.result.model.VPerfMonitorStatusWrapper;
import com.rennebex.netbox.vperf.result.model.VPerfResultStatusWrapper;
import com.rennebex.netbox.vperf.result.model.WinSizeItem;

import java.util.List;
import java.util.Locale;

public class ThroughputMonitoringAdapter extends RecyclerView.Adapter<ThroughputMonitoringAdapter.ThroughputMonitoringViewHolder> {
    /**
     * Monitor results indexed by originalIndex; null while a status is shown.
     */
    private List<NetboxMsgVPerf.proto_ethVPerfResultMonitor> thrptMonitorings;
    private NetboxMsgVPerf.proto_ethVPerfResultStatus status = NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle ;
    /**
     * When true, binding passes a null WinSizeItem to the holder, which hides the window size
     * cell.
     */
    private boolean isTCP;
    private List<WinSizeItem> winSizeItems;
    public ThroughputMonitoringAdapter(boolean isTCP , List<WinSizeItem> winSizeItems)
    {
        this.isTCP = isTCP;
        this.winSizeItems = winSizeItems;
    }

    @Override
    public ThroughputMonitoringViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View eventView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vperf_test_detail_monitoring,parent,false);
        return new ThroughputMonitoringViewHolder(eventView);
    }

    @Override
    public void onBindViewHolder(ThroughputMonitoringViewHolder holder, int position) {
        WinSizeItem winSizeItem = winSizeItems.get(position);
        // Read before the TCP branch nulls winSizeItem, because the result lookup still needs the
        // index.
        int originalIndex = winSizeItem.originalIndex;

        // TCP rows hide the window size column
        if(isTCP)
            winSizeItem = null;


        // A null status means refreshResult ran last.
        if(status == null)
        {
            NetboxMsgVPerf.proto_ethVPerfResultMonitor item = thrptMonitorings.get(originalIndex);

            holder.renderResult(winSizeItem,item);
        }else {

            holder.renderStatus(winSizeItem,status);
        }



    }

    /**
     * Turns a monitor state into text through VPerfMonitorStatusWrapper; the view holder has its
     * own copies of both wrapper lookups.
     */
    private String getStatus(NetboxMsgVPerf.proto_ethVPerfMonitorStatus status) {
        VPerfMonitorStatusWrapper statusWrapper = new VPerfMonitorStatusWrapper(status);

        return statusWrapper.status();
    }

    public void refreshResult(List<NetboxMsgVPerf.proto_ethVPerfResultMonitor> thrptMonitorings)
    {
        this.status = null;
        this.thrptMonitorings = thrptMonitorings;

        this.notifyDataSetChanged();

    }

    /**
     * Clearing the results means a later status bind never reads an old list.
     */
    public void refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status)
    {
        this.thrptMonitorings = null;
        this.status = status;

        this.notifyDataSetChanged();
    }

    public void resetData()
    {
        refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle);
    }

    @Override
    public int getItemCount() {
        // Rows come from the window-size list alone, so the same number of rows shows in either
        // mode.
        return winSizeItems.size();
    }

    public static class ThroughputMonitoringViewHolder extends RecyclerView.ViewHolder {

        private TextView winSizeTv;
        private TextView nameTv;
        private TextView greenTv;
        private TextView yellowTv;
        private TextView redTv;;

        ThroughputMonitoringViewHolder(View view) {
            super(view);
            winSizeTv = view.findViewById(R.id.rtt_win_size_tv);
            nameTv = view.findViewById(R.id.item_name_tv);
            greenTv = view.findViewById(R.id.item_green_tv);
            yellowTv = view.findViewById(R.id.item_yellow_tv);
            redTv = view.findViewById(R.id.item_red_tv);
        }

        /**
         * Sets visibility in both directions, so a recycled holder whose cell was hidden shows it
         * again for a non-null item.
         */
        public void setWinsize(WinSizeItem value) {
            if(value == null) {
                winSizeTv.setVisibility(View.GONE);
            }else {

                winSizeTv.setText(value.key);
                winSizeTv.setVisibility(View.VISIBLE);
            }
        }

        public void renderResult(WinSizeItem winSizeItem , NetboxMsgVPerf.proto_ethVPerfResultMonitor item)
        {
            setWinsize(winSizeItem);
            nameTv.setText(getMonitorStatus(item.getStatus()));
            // Seconds print as whole numbers in the default locale, e.g. 7 becomes "7 s".
            greenTv.setText(String.format(Locale.getDefault(), "%d s",item.getGreenSec()));
            yellowTv.setText(String.format(Locale.getDefault(), "%d s",item.getYellowSec()));
            redTv.setText(String.format(Locale.getDefault(), "%d s",item.getRedSec()));
        }

        /**
         * Puts the same status text in the name cell and all three colour cells; the window size
         * cell follows the same TCP rule as in result mode.
         */
        public void renderStatus(WinSizeItem winSizeItem , NetboxMsgVPerf.proto_ethVPerfResultStatus status)
        {

            String statusStr = getStatus( status);
            setWinsize(winSizeItem);
            nameTv.setText(statusStr);
            greenTv.setText( statusStr);
            redTv.setText(statusStr);
            yellowTv.setText(statusStr);
        }

        private String getStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
            VPerfResultStatusWrapper statusWrapper = new VPerfResultStatusWrapper(status);

            return statusWrapper.status();
        }

        private String getMonitorStatus(NetboxMsgVPerf.proto_ethVPerfMonitorStatus status) {
            VPerfMonitorStatusWrapper statusWrapper = new VPerfMonitorStatusWrapper(status);

            return statusWrapper.status();
        }



    }

}
