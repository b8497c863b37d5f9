/*
 * Shows a round-trip-time summary as at most one RecyclerView row with minimum, maximum, average
 * and current values. The adapter starts with no result and an Idle status, so it reports zero
 * rows until refreshData supplies a result. That call also clears the status, after which binding
 * formats the four numbers from the stored result instead of repeating a status text in every
 * field.
 */
package com.rennebex.netbox.vperf.result.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.StringUtil;
import com.rennebex.netbox.vperf.result.model.VPerfResultStatusWrapper;

public class RTTAdapter extends RecyclerView.Adapter<RTTAdapter.EventViewHolder> {
    /**
     * Latest RTT result; while it is null getItemCount returns 0, so no row is bound.
     */
    private NetboxMsgVPerf.proto_ethVPerfResult_RTT item;
    /**
     * When non-null, every field of the row shows this status text instead of numbers; refreshData
     * sets it to null.
     */
    private NetboxMsgVPerf.proto_ethVPerfResultStatus status = NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle ;

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View eventView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vperf_test_detail_rtt,parent,false);
        return new EventViewHolder(eventView);
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        // The status check comes first, so a row showing a status never reads item.
        if(status != null)
        {
            String statusStr = getStatus(status);
            holder.setMin(statusStr);
            holder.setMax(statusStr);
            holder.setAverage(statusStr);
            holder.setCurrent(statusStr);
        }else {
            // Each number comes straight from the stored result and is passed to StringUtil.format
            // with 2 as its second argument.
            holder.setMin(StringUtil.format(item.getMin(),2));
            holder.setMax(StringUtil.format(item.getMax(),2));
            holder.setAverage(StringUtil.format(item.getAvg(), 2));
            holder.setCurrent(StringUtil.format(item.getCur(),2));
        }



    }

    private String getStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
        VPerfResultStatusWrapper statusWrapper = new VPerfResultStatusWrapper(status);

        return statusWrapper.status();
    }

    /**
     * Stores a new result, clears the status so the next bind shows numbers, and rebinds through
     * notifyDataSetChanged; passing null drops the row count back to 0.
     */
    public void refreshData(NetboxMsgVPerf.proto_ethVPerfResult_RTT item)
    {
        this.item = item;
        this.status = null;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero or one row, because the adapter holds a single result.
        return item == null ? 0:1;
    }

    public static class EventViewHolder extends RecyclerView.ViewHolder {

        private TextView itemMinTv;
        private TextView itemMaxTv;
        private TextView itemAverageTv;
        private TextView itemCurrentTv;;

        EventViewHolder(View view) {
            super(view);
            itemMinTv = view.findViewById(R.id.item_min_tv);
            itemMaxTv = view.findViewById(R.id.item_max_tv);
            itemAverageTv = view.findViewById(R.id.item_average_tv);
            itemCurrentTv = view.findViewById(R.id.item_current_tv);
        }

        public void setMin(String value) {
            itemMinTv.setText(value);
        }

        public void setMax(String value) {
            itemMaxTv.setText(value);
        }

        public void setAverage(String value) {
            itemAverageTv.setText(value);
        }

        public void setCurrent(String value) {
            itemCurrentTv.setText(value);
        }

    }

}
