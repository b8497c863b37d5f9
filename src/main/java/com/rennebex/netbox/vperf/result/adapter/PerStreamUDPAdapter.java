package com.rennebex.netbox.vperf.result.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.R;
import com.rennebex.netbox.vperf.result.model.VPerfResultStatusWrapper;
import com.rennebex.netbox.vperf.result.widget.ScrollListenerHorizontalScrollView;

import java.util.List;

/**
 * Shows a single row of UDP stream metrics, filled either with one status text in every column or
 * with the numbers from the first client result. As in the TCP version, a non-null status means
 * status mode and null means result mode. refreshStatus and refreshResult switch between the two
 * and redraw, and resetData goes back to Idle. If the row is a horizontal scroll view, it gets the
 * shared scroll listener at bind time.
 */
public class PerStreamUDPAdapter extends RecyclerView.Adapter<PerStreamUDPAdapter.PerStreamUDPViewHolder> {

    /**
     * Idle at start, so the row shows idle text before any refresh; refreshResult sets it to null
     * to select result mode.
     */
    private NetboxMsgVPerf.proto_ethVPerfResultStatus status = NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle;
    private List<NetboxMsgVPerf.proto_ethVPerfClientResult> clientResult;

    @NonNull
    @Override
    public PerStreamUDPViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = getLayoutId();
        return createViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PerStreamUDPViewHolder holder, int position) {
        if (status != null) {
            holder.renderStatus(status);
        } else {
            // Because the count is fixed at 1, position is always 0 here, so only the first client
            // result is shown and the list must not be empty in result mode.
            holder.renderResult(clientResult.get(position));
        }
        if (holder.itemView instanceof ScrollListenerHorizontalScrollView) {
            ((ScrollListenerHorizontalScrollView) holder.itemView).setScrollViewListener(scrollViewListener);
        }
    }

    @Override
    public int getItemCount() {
        // One row whatever the mode, even when clientResult is null in status mode.
        return 1;
    }

    public void refreshResult(List<NetboxMsgVPerf.proto_ethVPerfClientResult> clientResult) {
        this.status = null;
        this.clientResult = clientResult;
        notifyDataSetChanged();
    }

    public void refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
        this.status = status;
        // Clearing the results means status mode never holds a list from an earlier run.
        this.clientResult = null;
        notifyDataSetChanged();
    }

    public void resetData() {
        refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle);
    }

    /**
     * Public hook that builds the holder from the view inflated with getLayoutId.
     */
    public PerStreamUDPViewHolder createViewHolder(View view) {
        return new PerStreamUDPViewHolder(view);
    }

    private ScrollListenerHorizontalScrollView.ScrollViewListener scrollViewListener;

    /**
     * Only rows bound after this call get the new listener, since the listener is handed to the
     * row in onBindViewHolder.
     */
    public void setScrollViewListener(ScrollListenerHorizontalScrollView.ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public static class PerStreamUDPViewHolder extends BaseViewHolder {

        private TextView rateMinTv;
        private TextView rateMaxTv;
        private TextView rateAvgTv;
        private TextView fileSizeTv;
        private TextView durationTv;
        private TextView frameLossTv;
        private TextView totalDatagramsTv;
        private TextView lostDatagramsTv;
        private TextView jitterTv;

        public PerStreamUDPViewHolder(@NonNull View itemView) {
            super(itemView);
            rateMinTv = itemView.findViewById(R.id.rate_min_tv);
            rateMaxTv = itemView.findViewById(R.id.rate_max_tv);
            rateAvgTv = itemView.findViewById(R.id.rate_avg_tv);
            fileSizeTv = itemView.findViewById(R.id.file_size_tv);
            durationTv = itemView.findViewById(R.id.duration_tv);
            frameLossTv = itemView.findViewById(R.id.frame_loss_tv);
            totalDatagramsTv = itemView.findViewById(R.id.total_datagrams_tv);
            lostDatagramsTv = itemView.findViewById(R.id.lost_datagrams_tv);
            jitterTv = itemView.findViewById(R.id.jitter_tv);
        }

        /**
         * Uses the same status mapping as the TCP row: Idle and Disable appear as themselves,
         * Aborted shows as Failed, Inprogress and TestDone show the numbers, and anything else
         * shows as Pending.
         */
        public void renderResult(NetboxMsgVPerf.proto_ethVPerfClientResult result) {
            // With no status, the method returns without setting any text, so the fields keep
            // whatever the holder showed before.
            if (!result.hasStatus()) {
                return;
            }
            NetboxMsgVPerf.proto_ethVPerfResultStatus status = result.getStatus();
            if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle) {
                renderStatus(status);
            } else if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Aborted ||
                    status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Failed
            ) {
                renderStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Failed);
            } else if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {
                renderStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable);
            } else if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress ||
                    status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_TestDone
            ) {
                // Absent fields show '-'; present ones get two decimals and, for rates, size,
                // duration and jitter, a unit, so a duration of 5.0 shows as 5.00 s.
                rateMinTv.setText(!result.hasRateMin() ? "-" : String.format("%.2f", result.getRateMin()) + " M");
                rateMaxTv.setText(!result.hasRateMax() ? "-" : String.format("%.2f", result.getRateMax()) + " M");
                rateAvgTv.setText(!result.hasRateAvg() ? "-" : String.format("%.2f", result.getRateAvg()) + " M");
                fileSizeTv.setText(!result.hasFileSize() ? "-" : String.format("%.2f", result.getFileSize()) + " MB");
                durationTv.setText(!result.hasDuration() ? "-" : String.format("%.2f", result.getDuration()) + " s");
                // Frame loss and the two datagram counts are shown with two decimals and no unit.
                frameLossTv.setText(!result.hasFrameLoss() ? "-" : String.format("%.2f", result.getFrameLoss()));
                totalDatagramsTv.setText(!result.hasTotalDatagrams() ? "-" : String.format("%.2f", result.getTotalDatagrams()));
                lostDatagramsTv.setText(!result.hasLostDatagrams() ? "-" : String.format("%.2f", result.getLostDatagrams()));
                jitterTv.setText(!result.hasJitter() ? "-" : String.format("%.2f", result.getJitter()) + " ms");
            } else {
                renderStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Pending);
            }

        }

        /**
         * Unlike the TCP row there is no label column, so all nine metric fields get the same text
         * from VPerfResultStatusWrapper.
         */
        public void renderStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
            String status1 = getStatus(status);
            rateMinTv.setText(status1);
            rateMaxTv.setText(status1);
            rateAvgTv.setText(status1);
            fileSizeTv.setText(status1);
            durationTv.setText(status1);
            frameLossTv.setText(status1);
            totalDatagramsTv.setText(status1);
            lostDatagramsTv.setText(status1);
            jitterTv.setText(status1);
        }

        private String getStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
            return new VPerfResultStatusWrapper(status).status();
        }
    }

    /**
     * Row layout that onCreateViewHolder inflates.
     */
    public int getLayoutId() {
        return R.layout.item_vperf_test_detail_perstream_udp;
    }
}
