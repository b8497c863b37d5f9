/*
 * Lists RTT monitoring results as RecyclerView rows, one per entry of a window-size list given at
 * construction, each showing a monitor state and the seconds spent in green, yellow and red. The
 * adapter works in one of two modes. refreshResult stores monitor results and clears the status,
 * while refreshStatus, and resetData which passes Idle, clears the results and stores a status.
 * Binding picks the mode by whether status is null, and in result mode it reads the monitor entry
 * at the row's originalIndex rather than at the row position.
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

public class RTTMonitoringAdapter extends RecyclerView.Adapter<RTTMonitoringAdapter.RTTMonitoringViewHolder> {
    /**
     * Monitor results indexed by WinSizeItem.originalIndex; null whenever a status is shown.
     */
    private List<NetboxMsgVPerf.proto_ethVPerfResultMonitor> rttMonitorings;
    private NetboxMsgVPerf.proto_ethVPerfResultStatus status = NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle ;
    /**
     * Fixes the row count and the order of rows.
     */
    private List<WinSizeItem> winSizeItems;

    public RTTMonitoringAdapter(List<WinSizeItem> winSizeItems)
    {

        this.winSizeItems = winSizeItems;
    }
    @Override
    public RTTMonitoringViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View eventView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vperf_test_detail_monitoring,parent,false);
        return new RTTMonitoringViewHolder(eventView);
    }

    @Override
    public void onBindViewHolder(RTTMonitoringViewHolder holder, int position) {
        // Position and result index can differ: the position picks the WinSizeItem, whose
        // originalIndex then picks the monitor entry, so the result list needs an entry at every
        // originalIndex in use.
        WinSizeItem winSizeItem = winSizeItems.get(position);

        // A null status means refreshResult ran last; otherwise every cell shows the status text.
        if(status == null)
        {
            NetboxMsgVPerf.proto_ethVPerfResultMonitor item = rttMonitorings.get(winSizeItem.originalIndex);
            holder.renderResult(winSizeItem,item);
        }else{
            holder.renderStatus(winSizeItem,status);
        }


    }

    /**
     * Clearing the status switches binding to result mode; notifyDataSetChanged redraws all rows.
     */
    public void refreshResult(List<NetboxMsgVPerf.proto_ethVPerfResultMonitor> rttMonitorings)
    {
        this.status = null;
        this.rttMonitorings = rttMonitorings;

        this.notifyDataSetChanged();

    }

    /**
     * Drops the results so old numbers are not read while a status is shown.
     */
    public void refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status)
    {
        this.rttMonitorings = null;
        this.status = status;

        this.notifyDataSetChanged();
    }

    public void resetData()
    {
        refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle);
    }

    @Override
    public int getItemCount() {
        // The row count does not depend on the results, so rows exist in status mode too,
        // including the initial Idle.
        return winSizeItems.size();
    }

    public static class RTTMonitoringViewHolder extends RecyclerView.ViewHolder {

        private TextView winSizeTv;
        private TextView nameTv;
        private TextView greenTv;
        private TextView yellowTv;
        private TextView redTv;;

        RTTMonitoringViewHolder(View view) {
            super(view);
            winSizeTv = view.findViewById(R.id.rtt_win_size_tv);
            nameTv = view.findViewById(R.id.item_name_tv);
            greenTv = view.findViewById(R.id.item_green_tv);
            yellowTv = view.findViewById(R.id.item_yellow_tv);
            redTv = view.findViewById(R.id.item_red_tv);
        }

        /**
         * Hides the window size cell for a null item and shows it again otherwise, so a recycled
         * row that had it hidden becomes visible.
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
            winSizeTv.setText(winSizeItem.key);
            nameTv.setText(getMonitorStatus(item.getStatus()));
            // Seconds print as whole numbers in the default locale, e.g. a green time of 12
            // becomes "12 s".
            greenTv.setText(String.format(Locale.getDefault(), "%d s",item.getGreenSec()));
            yellowTv.setText(String.format(Locale.getDefault(), "%d s",item.getYellowSec()));
            redTv.setText(String.format(Locale.getDefault(), "%d s",item.getRedSec()));
        }

        /**
         * Puts the same status text in the name cell and all three colour cells, keeping only the
         * window size label.
         */
        public void renderStatus(WinSizeItem winSizeItem , NetboxMsgVPerf.proto_ethVPerfResultStatus status)
        {
            String statusStr = getStatus( status);
            winSizeTv.setText(winSizeItem.key);
            nameTv.setText(statusStr);
            greenTv.setText( statusStr);
            redTv.setText(statusStr);
            yellowTv.setText(statusStr);
        }
        private String getStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
            VPerfResultStatusWrapper statusWrapper = new VPerfResultStatusWrapper(status);

            return statusWrapper.status();
        }

        /**
         * Monitor states go through VPerfMonitorStatusWrapper, a different wrapper from the one
         * used for overall result states.
         */
        private String getMonitorStatus(NetboxMsgVPerf.proto_ethVPerfMonitorStatus status) {
            VPerfMonitorStatusWrapper statusWrapper = new VPerfMonitorStatusWrapper(status);

            return statusWrapper.status();
        }



    }

}
