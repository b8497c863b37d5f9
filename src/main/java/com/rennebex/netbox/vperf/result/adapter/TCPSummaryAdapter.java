/*
 * Shows a TCP client test summary as a fixed table of thirteen title/value rows, from average RTT
 * down to pause frames. The adapter holds either a status or a client result. refreshStatus and
 * resetData set a status and clear the result, refreshResult does the reverse, and each call
 * rebinds every row. Binding hands the row position to the view holder, which maps it to a
 * localized title. The holder then either repeats the status text as the value or, after checking
 * the result's own status, formats the matching result field with its unit.
 */
package com.rennebex.netbox.vperf.result.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rennebex.netbox.App;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.R;
import com.rennebex.netbox.vperf.result.model.VPerfResultStatusWrapper;

public class TCPSummaryAdapter extends RecyclerView.Adapter<TCPSummaryAdapter.TCPSummaryViewHolder> {
    /**
     * Must match cases 0 to 12 in renderStatus and renderResult; a position without a case renders
     * an empty title and value.
     */
    private static final int ROW_NUM = 13;
    /**
     * Set in refreshResult at the same time status is cleared; while status is null, binding reads
     * every field from it.
     */
    NetboxMsgVPerf.proto_ethVPerfClientResult clientResult;

    /**
     * Idle at start, so the thirteen rows show their titles with the Idle text before any result
     * arrives.
     */
    NetboxMsgVPerf.proto_ethVPerfResultStatus status = NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle ;
    @Override
    public TCPSummaryAdapter.TCPSummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout for every row; viewType is not consulted.
        int layoutId = getLayoutId();
        View eventView = LayoutInflater.from(parent.getContext()).inflate(layoutId,parent,false);
        return createViewHolder(eventView);
    }


    @Override
    public void onBindViewHolder(TCPSummaryViewHolder holder, int position) {

        // A non-null status takes priority over any stored result.
        if(status != null)
            holder.renderStatus(status,position);
        else
            holder.renderResult(clientResult,position);

    }

    /**
     * Clearing status sends every row through renderResult, which may still show a status taken
     * from the result itself.
     */
    public void refreshResult(NetboxMsgVPerf.proto_ethVPerfClientResult clientResult)
    {
        this.status = null;
        this.clientResult = clientResult;

        this.notifyDataSetChanged();
    }

    public void refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status)
    {
        this.status = status;
        this.clientResult = null;

        this.notifyDataSetChanged();
    }

    public void resetData()
    {
        refreshStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle);
    }

    private TCPSummaryAdapter.TCPSummaryViewHolder createViewHolder(View eventView) {
        return new TCPSummaryAdapter.TCPSummaryViewHolder(eventView);
    }

    private int getLayoutId() {
        return R.layout.item_vperf_test_detail_global_tcp;
    }

    @Override
    public int getItemCount() {
        // The row count is constant, so the table is drawn before any result arrives.
        return ROW_NUM;
    }

    /**
     * Extends the library's BaseViewHolder, which must be a RecyclerView.ViewHolder for the
     * adapter's type parameter, and finds its two TextViews itself.
     */
    static class TCPSummaryViewHolder extends BaseViewHolder {

        private TextView item_winsize_title_tv;
        private TextView item_winsize_value_tv;

        TCPSummaryViewHolder(View view) {
            super(view);
            item_winsize_title_tv = view.findViewById(R.id.item_winsize_title_tv);
            item_winsize_value_tv = view.findViewById(R.id.item_winsize_value_tv);

        }

        /**
         * Status mode keeps each row's metric title and puts the status text in the value, so the
         * table keeps the same shape in every state.
         */
        public void renderStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status , int position)
        {
            String statusStr = getStatus( status);
            String title = "";



            // Titles here must stay in the same order as in renderResult, or a row would change
            // its label between modes.
            switch (position)
            {
                case 0:
                    title = App.getLocalizedString(R.string.avg_rtt);
                    break;
                case 1:
                    title = App.getLocalizedString(R.string.rate_min);
                    break;
                case 2:
                    title = App.getLocalizedString(R.string.rate_max);
                    break;
                case 3:
                    title = App.getLocalizedString(R.string.rate_avg);
                    break;
                case 4:
                    title = App.getLocalizedString(R.string.expected);
                    break;
                case 5:
                    title = App.getLocalizedString(R.string.file_size);
                    break;
                case 6:
                    title = App.getLocalizedString(R.string.duration);
                    break;
                case 7:
                    title = App.getLocalizedString(R.string.time_ratio);
                    break;
                case 8:
                    title = App.getLocalizedString(R.string.efficiency);
                    break;
                case 9:
                    title =App.getLocalizedString(R.string.buffer_dly);
                    break;
                case 10:
                    title = App.getLocalizedString(R.string.tx_frm);
                    break;
                case 11:
                    title = App.getLocalizedString(R.string.re_tran_frm);
                    break;
                case 12:
                    title = App.getLocalizedString(R.string.pause_frm);
                    break;

                default:
                    break;
            }


            renderText(title, statusStr);
        }
        private String getStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
            VPerfResultStatusWrapper statusWrapper = new VPerfResultStatusWrapper(status);

            return statusWrapper.status();
        }

        /**
         * Checks the result's own status first; only Inprogress and TestDone go on to show
         * numbers.
         */
        public void renderResult(NetboxMsgVPerf.proto_ethVPerfClientResult result,int position)
        {
            // Without a status field the row shows as Pending, so a recycled holder never keeps
            // whatever it showed last.
            if(!result.hasStatus())
            {
                renderStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Pending,position);
                return ;
            }



            NetboxMsgVPerf.proto_ethVPerfResultStatus status =  result.getStatus();

            // Idle is shown as it is.
            if(status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Idle)
            {
                renderStatus(status,position);
                return ;
            } else if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Aborted ||
                    status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Failed
            ) {
                // Aborted is folded into Failed, so both show the Failed text.
                renderStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Failed,position);
                return ;

            } else if (status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable) {
                renderStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Disable,position);
                return ;

            }else if (status != NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress &&
                    status != NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_TestDone) {
                // Any status other than Inprogress and TestDone that gets this far shows Pending,
                // as a missing status does.
                renderStatus(NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Pending,position);
                return ;

            }
            String title = "";
            String desc = "";

            // Each case picks a title and formats one optional field; an unset field shows "-"
            // rather than a default value.
            switch (position)
            {
                case 0:
                    title = App.getLocalizedString(R.string.avg_rtt);
                    if(!result.hasAvgRtt()){
                        desc = "-";
                    }else {
                        // String.format without a Locale uses the default format locale, so the
                        // decimal mark may be a comma; e.g. an average RTT of 1.234 becomes "1.23
                        // ms".
                        desc = String.format("%.2f", result.getAvgRtt()) + " ms";
                    }
                    break;
                case 1:
                    title = App.getLocalizedString(R.string.rate_min);
                    if(!result.hasRateMin()){
                        desc = "-";
                    }else {
                        // Rates carry a bare "M" suffix, e.g. 95.5 shows as "95.50 M".
                        desc = String.format("%.2f", result.getRateMin()) + " M";
                    }
                    break;
                case 2:
                    title = App.getLocalizedString(R.string.rate_max);
                    if(!result.hasRateMax()){
                        desc = "-";
                    }else {
                        desc = String.format("%.2f", result.getRateMax()) + " M";
                    }
                    break;
                case 3:
                    title = App.getLocalizedString(R.string.rate_avg);
                    if(!result.hasRateAvg()){
                        desc = "-";
                    }else {
                        desc = String.format("%.2f", result.getRateAvg()) + " M";
                    }
                    break;
                case 4:
                    title = App.getLocalizedString(R.string.expected);
                    if(!result.hasExpected()){
                        desc = "-";
                    }else {
                        desc = String.format("%.2f", result.getExpected()) + " M";
                    }
                    break;
                case 5:
                    title = App.getLocalizedString(R.string.file_size);
                    if(!result.hasFileSize()){
                        desc = "-";
                    }else {
                        desc = String.format("%.2f", result.getFileSize()) + " MB";
                    }
                    break;
                case 6:
                    title = App.getLocalizedString(R.string.duration);
                    if(!result.hasDuration()){
                        desc = "-";
                    }else {
                        desc = String.format("%.2f", result.getDuration()) + " s";
                    }
                    break;
                case 7:
                    title = App.getLocalizedString(R.string.time_ratio);
                    if(!result.hasTimeRatio()){
                        desc = "-";
                    }else {
                        // The time ratio has no unit suffix.
                        desc = String.format("%.2f", result.getTimeRatio());
                    }
                    break;
                case 8:
                    title = App.getLocalizedString(R.string.efficiency);
                    if(!result.hasEfficiency()){
                        desc = "-";
                    }else {
                        // An efficiency of 87.5 shows as "87.50 %".
                        desc = String.format("%.2f", result.getEfficiency()) + " %";
                    }
                    break;
                case 9:
                    title = App.getLocalizedString(R.string.buffer_dly);
                    if(!result.hasBufferDly()){
                        desc = "-";
                    }else {
                        // Buffer delay uses the same percent suffix as efficiency.
                        desc = String.format("%.2f", result.getBufferDly()) + " %";
                    }
                    break;
                case 10:
                    title = App.getLocalizedString(R.string.tx_frm);
                    if(!result.hasTxFrm()){
                        desc = "-";
                    }else {
                        // Frame counters are printed through String.valueOf, with no unit and no
                        // decimal formatting.
                        desc = String.valueOf(result.getTxFrm()) ;
                    }
                    break;
                case 11:
                    title =App.getLocalizedString(R.string.re_tran_frm);
                    if(!result.hasRetranFrm()){
                        desc = "-";
                    }else {
                        desc = String.valueOf(result.getRetranFrm()) ;
                    }
                    break;
                case 12:
                    title = App.getLocalizedString(R.string.pause_frm);
                    if(!result.hasPauseFrm()){
                        desc = "-";
                    }else {
                        desc = String.valueOf(result.getPauseFrm()) ;
                    }
                    break;

                default:
                    break;
            }



            renderText(title,desc);
        }

        /**
         * Both TextViews are set on every bind, so a recycled holder never keeps an old title or
         * value.
         */
        private void renderText(String title, String desc) {
            item_winsize_title_tv.setText(title);
            item_winsize_value_tv.setText(desc);
        }



    }


}
