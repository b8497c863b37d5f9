/*
 * Keeps only the newest down and up info entries and turns them into four table rows. Every update
 * rebuilds all four rows from both kept entries and then refreshes the whole list, so updating one
 * direction leaves the other column as it was. The list always has four rows, starting at
 * construction, and row i takes index i of the rate arrays that buildModels fills in NAMES order.
 */
package com.rennebex.netbox.VTest.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVTest;
import com.rennebex.netbox.R;
import com.rennebex.netbox.VTest.result.VTestThroughputModel;
import com.rennebex.netbox.utils.FormatUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitor page's throughput table for the shown stream: rows current, minimum, maximum and
 * average, columns download and upload, from the newest entry of each history list. Rates are in
 * Mbit/s with two decimals (linerate bytes/s × 8 ÷ 1,000,000); a direction without data shows
 * "--".
 */
public class VTestMonitorThroughputAdapter extends RecyclerView.Adapter<VTestMonitorThroughputAdapter.ThroughputViewHolder> {
    /**
     * Row labels; their order must match the order of the four getters in buildModels.
     */
    private static final String[] NAMES = {"Current", "Minimum", "Maximum", "Average"};

    /**
     * Null means no data for that direction, shown as "--".
     */
    private NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO dnInfo;
    private NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO upInfo;
    private final List<VTestThroughputModel> models = new ArrayList<>();

    public VTestMonitorThroughputAdapter() {
        // Fills four "--" rows before any data arrives, so the table never starts empty.
        buildModels();
    }

    public void updateDnInfos(List<NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO> dnInfos) {
        // Only the last element is used; a null or empty list sets the download column back to
        // "--".
        dnInfo = last(dnInfos);
        buildModels();
        notifyDataSetChanged();
    }

    public void updateUpInfos(List<NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO> upInfos) {
        // Likewise for the upload column.
        upInfo = last(upInfos);
        buildModels();
        notifyDataSetChanged();
    }

    /**
     * Both directions at once, as on a stream switch; an empty list shows "--" for its column.
     */
    public void updateUpDnInfos(List<NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO> upInfos,
                                List<NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO> dnInfos) {
        upInfo = last(upInfos);
        dnInfo = last(dnInfos);
        buildModels();
        notifyDataSetChanged();
    }

    /**
     * Back to "--" in every cell; the four rows stay.
     */
    public void clearData() {
        dnInfo = null;
        upInfo = null;
        buildModels();
        notifyDataSetChanged();
    }

    /**
     * Null-safe newest element: the list's last entry, or null for a null or empty list.
     */
    private static <T> T last(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private void buildModels() {
        // Index order is current, minimum, maximum, average, matching NAMES; a null entry skips
        // the array so the whole column shows "--".
        int[] dn = dnInfo == null ? null : new int[]{dnInfo.getRxLinerateCur(), dnInfo.getRxLinerateMin(),
                dnInfo.getRxLinerateMax(), dnInfo.getRxLinerateAvg()};
        int[] up = upInfo == null ? null : new int[]{upInfo.getTxLinerateCur(), upInfo.getTxLinerateMin(),
                upInfo.getTxLinerateMax(), upInfo.getTxLinerateAvg()};
        // Rows are replaced, not added to, so the count stays at four.
        models.clear();
        for (int i = 0; i < NAMES.length; i++) {
            models.add(new VTestThroughputModel.Bulider()
                    .setThroughput(NAMES[i])
                    .setDownload(dn == null ? "--" : toMbps(dn[i]))
                    .setUpload(up == null ? "--" : toMbps(up[i]))
                    .build());
        }
    }

    /**
     * Multiplying by 8.0 makes the arithmetic double, so a large int rate cannot overflow. For
     * example, 12,500,000 bytes/s × 8 ÷ 1,000,000 gives 100.00.
     */
    private static String toMbps(int linerate) {
        return FormatUtil.formatDouble(linerate * 8.0 / 1000 / 1000, 2);
    }

    @Override
    public ThroughputViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vtest_monitor_throughput, parent, false);
        return new ThroughputViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ThroughputViewHolder holder, int position) {
        // Position is 0 to 3, always within models, because every rebuild makes exactly four rows.
        VTestThroughputModel model = models.get(position);
        holder.throughputTv.setText(model.getThroughput());
        holder.downloadTv.setText(model.getDownload());
        holder.uploadTv.setText(model.getUpload());
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Holds the row's three text views so that binding does no lookups.
     */
    public static class ThroughputViewHolder extends RecyclerView.ViewHolder {
        private final TextView throughputTv;
        private final TextView downloadTv;
        private final TextView uploadTv;

        ThroughputViewHolder(View view) {
            super(view);
            throughputTv = view.findViewById(R.id.item_throughput_tv);
            downloadTv = view.findViewById(R.id.item_download_tv);
            uploadTv = view.findViewById(R.id.item_upload_tv);
        }
    }
}
