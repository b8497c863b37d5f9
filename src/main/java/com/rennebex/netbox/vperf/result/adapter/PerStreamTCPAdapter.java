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
import com.rennebex.netbox.vperf.result.model.WinSizeItem;
import com.rennebex.netbox.vperf.result.widget.ScrollListenerHorizontalScrollView;

import java.util.List;

/**
 * Shows one row per TCP window size, filling each row either with a single status text across
 * every metric or with that window's measured results. The adapter is in one of two modes: while
 * status is non-null every row shows that status, and after refreshResult status is null and row n
 * reads clientResult entry n. refreshStatus and refreshResult each switch the mode and redraw
 * everything, and resetData returns to the starting Idle state. Rows that are horizontal scroll
 * views get the shared scroll listener at bind time.
 */
public class PerStreamTCPAdapter extends RecyclerView.Adapter<PerStreamTCPAdapter.PerStreamTCPViewHolder> {

    /**
     * Starts at Idle, so rows show the idle text until the first refresh; null here is what
     * selects result mode.
     */
    NetboxMsgVPerf.proto_ethVPerfResultStatus status = NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle;
    List<NetboxMsgVPerf.proto_ethVPerfClientResult> clientResult;
    /**
     * Drives the row count, so it must be non-null before the list is shown; refreshResult with
     * one argument keeps it, and only the two-argument overload replaces it.
     */
    List<WinSizeItem> winSizeItems;

    public PerStreamTCPAdapter(List<WinSizeItem> winSizeItems) {
        this.winSizeItems = winSizeItems;
    }

    @NonNull
    @Override
    public PerStreamTCPViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = getLayoutId();
        return createViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PerStreamTCPViewHolder holder, int position) {
        // In result mode clientResult must hold at least as many entries as winSizeItems, since
        // both are read at the same position; with 3 window sizes, entries 0 to 2 are needed.
        WinSizeItem winSizeItem = winSizeItems.get(position);
        if (status != null) {
            holder.renderStatus(winSizeItem, status);
        } else {
            holder.renderResult(winSizeItem, clientResult.get(position));
        }
        // The listener is set on every bind, so one passed to setScrollViewListener reaches rows
        // as they are bound after that call, and a recycled row picks up the current one.
        if (holder.itemView instanceof ScrollListenerHorizontalScrollView) {
            ((ScrollListenerHorizontalScrollView) holder.itemView).setScrollViewListener(scrollViewListener);
        }
    }

    /**
     * Public hook that onCreateViewHolder goes through, together with getLayoutId, to build the
     * holder from the inflated view.
     */
    public PerStreamTCPViewHolder createViewHolder(View view) {
        return new PerStreamTCPViewHolder(view);
    }

    public void refreshResult(List<NetboxMsgVPerf.proto_ethVPerfClientResult> clientResult) {
        this.status = null;
        this.clientResult = clientResult;
        notifyDataSetChanged();
    }

    /**
     * Use this when the window-size list changes along with the results, so the row count and the
     * result list stay matched.
     */
    public void refreshResult(List<NetboxMsgVPerf.proto_ethVPerfClientResult> clientResult, List<WinSizeItem> winSizeItems) {
        this.status = null;
        this.clientResult = clientResult;
        this.winSizeItems = winSizeItems;
        notifyDataSetChanged();
    }

    public void refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
        this.status = status;
        // The result list is dropped so that status mode holds no old results; the next
        // refreshResult supplies a fresh one.
        this.clientResult = null;
        notifyDataSetChanged();
    }

    public void resetData() {
        refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle);
    }

    @Override
    public int getItemCount() {
        return winSizeItems.size();
    }

    private ScrollListenerHorizontalScrollView.ScrollViewListener scrollViewListener;

    public void setScrollViewListener(ScrollListenerHorizontalScrollView.ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public static class PerStreamTCPViewHolder extends BaseViewHolder {
        private TextView winsizeTv;
        private TextView avgRttTv;
        private TextView rateMinTv;
        private TextView rateMaxTv;
        private TextView rateAvgTv;
        private TextView expectedTv;
        private TextView fileSizeTv;
        private TextView durationTv;
        private TextView timeRatioTv;
        private TextView efficiencyTv;
        private TextView bufferDlyTv;
        private TextView txFrmTv;
        private TextView reTranFrmTv;

        public PerStreamTCPViewHolder(@NonNull View itemView) {
            super(itemView);
            winsizeTv = itemView.findViewById(R.id.winsize_tv);
            avgRttTv = itemView.findViewById(R.id.avg_rtt_tv);
            rateMinTv = itemView.findViewById(R.id.rate_min_tv);
            rateMaxTv = itemView.findViewById(R.id.rate_max_tv);
            rateAvgTv = itemView.findViewById(R.id.rate_avg_tv);
            expectedTv = itemView.findViewById(R.id.expected_tv);
            fileSizeTv = itemView.findViewById(R.id.file_size_tv);
            durationTv = itemView.findViewById(R.id.duration_tv);
            timeRatioTv = itemView.findViewById(R.id.time_ratio_tv);
            efficiencyTv = itemView.findViewById(R.id.efficiency_tv);
            bufferDlyTv = itemView.findViewById(R.id.buffer_dly_tv);
            txFrmTv = itemView.findViewById(R.id.tx_frm_tv);
            reTranFrmTv = itemView.findViewById(R.id.re_tran_frm_tv);
        }

        /**
         * Puts the window-size label in the first column and the same status text, from
         * VPerfResultStatusWrapper, into all twelve metric columns.
         */
        public void renderStatus(WinSizeItem winSizeItem, NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
            winsizeTv.setText(winSizeItem.key);

            String status1 = getStatus(status);
            avgRttTv.setText(status1);
            rateMinTv.setText(status1);
            rateMaxTv.setText(status1);
            rateAvgTv.setText(status1);
            expectedTv.setText(status1);
            fileSizeTv.setText(status1);
            durationTv.setText(status1);
            timeRatioTv.setText(status1);
            efficiencyTv.setText(status1);
            bufferDlyTv.setText(status1);
            txFrmTv.setText(status1);
            reTranFrmTv.setText(status1);
        }

        private String getStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
            return new VPerfResultStatusWrapper(status).status();
        }

        /**
         * Maps a result's status onto what the row shows: Idle and Disable appear as themselves,
         * Aborted is folded into Failed, Inprogress and TestDone show the numbers, and any other
         * status shows as Pending.
         */
        public void renderResult(WinSizeItem winSizeItem, NetboxMsgVPerf.proto_ethVPerfClientResult result) {
            // A result without a status is shown as Pending, so a recycled holder never keeps
            // whatever text it showed before.
            if (!result.hasStatus()) {
                renderStatus(winSizeItem, NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Pending);
                return;
            }
            NetboxMsgVPerf.proto_ethVPerfResultStatus status = result.getStatus();
            if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle) {
                renderStatus(winSizeItem, status);
            } else if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Aborted ||
                    status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Failed
            ) {
                renderStatus(winSizeItem, NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Failed);
            } else if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {
                renderStatus(winSizeItem, NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable);
            } else if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress ||
                    status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_TestDone
            ) {
                // Each metric shows '-' when its field is absent, otherwise the value with two
                // decimals and a unit; a rateAvg of 12.346 shows as 12.35 M. String.format uses
                // the default locale, so the decimal mark can be a comma.
                winsizeTv.setText(winSizeItem.key);
                avgRttTv.setText(!result.hasAvgRtt() ? "-" : String.format("%.2f", result.getAvgRtt()) + " ms");
                rateMinTv.setText(!result.hasRateMin() ? "-" : String.format("%.2f", result.getRateMin()) + " M");
                rateMaxTv.setText(!result.hasRateMax() ? "-" : String.format("%.2f", result.getRateMax()) + " M");
                rateAvgTv.setText(!result.hasRateAvg() ? "-" : String.format("%.2f", result.getRateAvg()) + " M");
                expectedTv.setText(!result.hasExpected() ? "-" : String.format("%.2f", result.getExpected()) + " M");
                fileSizeTv.setText(!result.hasFileSize() ? "-" : String.format("%.2f", result.getFileSize()) + " MB");
                durationTv.setText(!result.hasDuration() ? "-" : String.format("%.2f", result.getDuration()) + " s");
                // Time ratio and the two frame counts are printed with String.valueOf, so they get
                // no rounding and no unit.
                timeRatioTv.setText(!result.hasTimeRatio() ? "-" : String.valueOf(result.getTimeRatio()));
                efficiencyTv.setText(!result.hasEfficiency() ? "-" : String.format("%.2f", result.getEfficiency()) + " %");
                bufferDlyTv.setText(!result.hasBufferDly() ? "-" : String.format("%.2f", result.getBufferDly()));
                txFrmTv.setText(!result.hasTxFrm() ? "-" : String.valueOf(result.getTxFrm()));
                reTranFrmTv.setText(!result.hasRetranFrm() ? "-" : String.valueOf(result.getRetranFrm()));
            } else {
                renderStatus(winSizeItem, NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Pending);
            }
        }
    }

    /**
     * Row layout for this adapter, read once for each holder created.
     */
    public int getLayoutId() {
        return R.layout.item_vperf_test_detail_perstream_tcp;
    }
}
