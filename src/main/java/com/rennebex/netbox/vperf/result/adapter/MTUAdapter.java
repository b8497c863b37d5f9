/*
 * Lists MTU probe results, one row per entry, each with the probed size, its MSS and a pass or
 * fail label. refreshData swaps in a new list by reference and redraws all rows. resetData clears
 * the list with null, which getItemCount turns into zero rows.
 */
package com.rennebex.netbox.vperf.result.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.App;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.R;

import java.util.List;

public class MTUAdapter extends RecyclerView.Adapter<MTUAdapter.MTUViewHolder> {
    private List<NetboxMsgVPerf.proto_ethVPerfResult_MTU> data;

    @Override
    public MTUViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vperf_test_detail_mtu, parent, false);
        return new MTUViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull MTUViewHolder holder, int position) {
        NetboxMsgVPerf.proto_ethVPerfResult_MTU item = data.get(position);
        // Concatenating with an empty string turns the numeric size and MSS into plain decimal
        // text with no unit.
        holder.setMTU("" + item.getSize());
        holder.setMSS("" + item.getMss());
        // Only a status of exactly 0 reads as fail; any other value, such as 1 or 2, reads as
        // pass.
        holder.setStatus(App.getLocalizedString(item.getStatus() == 0 ? R.string.fail : R.string.pass));
    }

    static class MTUViewHolder extends RecyclerView.ViewHolder {
        private TextView itemMtuTv;
        private TextView itemMssTv;
        private TextView itemStatusTv;

        MTUViewHolder(@NonNull View itemView) {
            super(itemView);
            itemMtuTv = itemView.findViewById(R.id.item_mtu_tv);
            itemMssTv = itemView.findViewById(R.id.item_mss_tv);
            itemStatusTv = itemView.findViewById(R.id.item_status_tv);
        }

        public void setMTU(String s) {
            itemMtuTv.setText(s);
        }

        public void setMSS(String s) {
            itemMssTv.setText(s);
        }

        public void setStatus(String s) {
            itemStatusTv.setText(s);
        }
    }

    /**
     * No copy is made, so the adapter reads whatever the caller's list holds at bind time.
     */
    public void refreshData(List<NetboxMsgVPerf.proto_ethVPerfResult_MTU> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void resetData() {
        refreshData(null);
    }


    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}
