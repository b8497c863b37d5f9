/*
 * Shows one row summarizing a UDP test, in one of two modes. In status mode every field shows the
 * same status label; in result mode the first client result's figures are formatted. refreshResult
 * and refreshStatus switch modes by nulling the other field, and onBindViewHolder picks status
 * mode whenever status is non-null. Each bind also passes the adapter's scroll listener to the row
 * when its root view is a ScrollListenerHorizontalScrollView.
 */
package com.rennebex.netbox.vperf.result.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.R;
import com.rennebex.netbox.vperf.result.model.VPerfResultStatusWrapper;
import com.rennebex.netbox.vperf.result.widget.ScrollListenerHorizontalScrollView;

import java.util.List;

public class UDPSummaryAdapter extends RecyclerView.Adapter<UDPSummaryAdapter.UDPSummaryViewHolder> {

    /**
     * Set only through refreshResult and null in status mode; only index 0 is ever read, because
     * getItemCount returns 1.
     */
    private List<NetboxMsgVPerf.proto_ethVPerfClientResult> clientResult;
    /**
     * Starts as Idle so a new adapter shows the idle label before any data arrives; null here
     * means result mode.
     */
    private NetboxMsgVPerf.proto_ethVPerfResultStatus status = NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle;

    private ScrollListenerHorizontalScrollView.ScrollViewListener scrollViewListener;

    @NonNull
    @Override
    public UDPSummaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = getLayoutId();
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return createViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UDPSummaryViewHolder holder, int position) {
        // Status takes priority whenever it is non-null. Result mode needs clientResult to hold at
        // least one entry, since position is always 0.
        if (status != null) {
            holder.renderStatus(status);
        } else {
            holder.renderResult(clientResult.get(position));
        }

        // The listener is set again on every bind, so a listener later given to
        // setScrollViewListener reaches the row on its next rebind.
        if (holder.itemView instanceof ScrollListenerHorizontalScrollView) {
            ScrollListenerHorizontalScrollView scrollListenerHorizontalScrollView = (ScrollListenerHorizontalScrollView) holder.itemView;
            scrollListenerHorizontalScrollView.setScrollViewListener(scrollViewListener);
        }
    }



    /**
     * Switches to result mode; nulling status is what makes onBindViewHolder read the list instead
     * of the status.
     */
    public void refreshResult(List<NetboxMsgVPerf.proto_ethVPerfClientResult> clientResult) {
        status = null;
        this.clientResult = clientResult;
        notifyDataSetChanged();
    }

    /**
     * Switches to status mode and drops the list, so no earlier result stays alongside the status.
     */
    public void refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
        this.status = status;
        this.clientResult = null;
        notifyDataSetChanged();
    }

    /**
     * Idle is the adapter's initial status, so this returns the row to its starting state.
     */
    public void resetData() {
        refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle);
    }

public void setScrollViewListener(ScrollListenerHorizontalScrollView.ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    private UDPSummaryViewHolder createViewHolder(View view) {
        return new UDPSummaryViewHolder(view);
    }

    private int getLayoutId() {
        return R.layout.item_vperf_test_detail_global_udp;
    }

    /**
     * Always exactly one row, whatever the list size, so only the first client result is ever
     * displayed.
     */
    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Keeps the ten text views of the UDP summary layout, looked up once when the holder is built.
     */
    static class UDPSummaryViewHolder extends BaseViewHolder {

        private TextView rateMinTv;
        private TextView rateMaxTv;
        private TextView rateAvgTv;
        private TextView fileSizeTv;
        private TextView durationTv;
        private TextView frameLossTv;
        private TextView totalDatagramsTv;
        private TextView lostDatagramsTv;
        private TextView jitterTv;
        private TextView pauseFrmTv;

        public UDPSummaryViewHolder(View itemView) {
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
            pauseFrmTv = itemView.findViewById(R.id.pause_frm_tv);
        }

        /**
         * Writes one label, derived from the status by VPerfResultStatusWrapper, into all ten
         * fields.
         */
        public void renderStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
            String statusStr = getStatus(status);
            rateMinTv.setText(statusStr);
            rateMaxTv.setText(statusStr);
            rateAvgTv.setText(statusStr);
            fileSizeTv.setText(statusStr);
            durationTv.setText(statusStr);
            frameLossTv.setText(statusStr);
            totalDatagramsTv.setText(statusStr);
            lostDatagramsTv.setText(statusStr);
            jitterTv.setText(statusStr);
            pauseFrmTv.setText(statusStr);
        }

        public void renderResult(NetboxMsgVPerf.proto_ethVPerfClientResult result) {
            // A result without a status leaves the views as they were last bound, and reused
            // holders may still show earlier text.
            if (!result.hasStatus()) return;
            NetboxMsgVPerf.proto_ethVPerfResultStatus status = result.getStatus();
            // Statuses are grouped: Idle and Disable show as themselves and Aborted shows as
            // Failed. Inprogress and TestDone show the figures, and any other status shows as
            // Pending.
            if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle) {
                renderStatus(status);
            } else  if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Aborted || status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Failed) {
                renderStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Failed);
            } else if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {
                renderStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable);
            } else if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress || status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_TestDone) {
                // Each figure is printed to two decimals with its unit, or "-" when the field is
                // absent. For example, a rateMin of 12.345 shows as "12.35 M". String.format uses
                // the default locale, so the decimal separator follows it.
                rateMinTv.setText(result.hasRateMin() ? String.format("%.2f", result.getRateMin()) + " M" : "-");
                rateMaxTv.setText(result.hasRateMax() ? String.format("%.2f", result.getRateMax()) + " M" : "-");
                rateAvgTv.setText(result.hasRateAvg() ? String.format("%.2f", result.getRateAvg()) + " M" : "-");
                fileSizeTv.setText(result.hasFileSize() ? String.format("%.2f", result.getFileSize()) + " MB" : "-");
                durationTv.setText(result.hasDuration() ? String.format("%.2f", result.getDuration()) + " s" : "-");
                // Frame loss and the datagram counts carry no unit.
                frameLossTv.setText(result.hasFrameLoss() ? String.format("%.2f", result.getFrameLoss()) : "-");
                totalDatagramsTv.setText(result.hasTotalDatagrams() ? String.format("%.2f", result.getTotalDatagrams()) : "-");
                lostDatagramsTv.setText(result.hasLostDatagrams() ? String.format("%.2f", result.getLostDatagrams()) : "-");
                jitterTv.setText(result.hasJitter() ? String.format("%.2f", result.getJitter()) + " ms" : "-");
                // Pause frames are printed with String.valueOf rather than the two-decimal format.
                pauseFrmTv.setText(result.hasPauseFrm() ? String.valueOf(result.getPauseFrm()) : "-");
            } else {
                renderStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Pending);
            }
        }

        private String getStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
            VPerfResultStatusWrapper wrapper = new VPerfResultStatusWrapper(status);
            return wrapper.status();
        }
    }
}
