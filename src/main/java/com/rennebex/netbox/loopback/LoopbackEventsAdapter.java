/*
 * Feeds a RecyclerView with loopback event rows, one row for each event in the list it holds. Each
 * row shows the time and number of events, plus the event type and test name after trimming and
 * passing through StringUtil.getLocalizedString. The list is replaced whole through setmValues,
 * which also tells the RecyclerView to redraw every row.
 */
package com.rennebex.netbox.loopback;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgLoopBack;
import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.StringUtil;

import java.util.List;

public class LoopbackEventsAdapter extends RecyclerView.Adapter<LoopbackEventsAdapter.ViewHolder> {

    private java.util.List<NetboxMsgLoopBack.proto_stEthLoopBackResult_events_array> mValues;

    /**
     * notifyDataSetChanged is needed because the list reference changes. Without it, rows already
     * on screen would keep showing the old list.
     */
    public void setmValues(List<NetboxMsgLoopBack.proto_stEthLoopBackResult_events_array> mValues) {
        this.mValues = mValues;
        notifyDataSetChanged();
    }

    public LoopbackEventsAdapter(List<NetboxMsgLoopBack.proto_stEthLoopBackResult_events_array> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_loopback_events, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Each field is read from the item at position. The type and test strings are trimmed
        // first, so surrounding spaces do not reach the lookup.
        holder.mItem = mValues.get(position);
        holder.timeLabel.setText(mValues.get(position).getTime());
        holder.typeLabel.setText(StringUtil.getLocalizedString(mValues.get(position).getEventType().trim()));
        holder.numberLabel.setText(mValues.get(position).getNumOfEvents());
        holder.testNameLabel.setText(StringUtil.getLocalizedString(mValues.get(position).getTest().trim()));
    }

    @Override
    public int getItemCount() {
        // The row count follows the current list, so it changes after each setmValues call.
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final TextView timeLabel;
        public final TextView typeLabel;
        public final TextView numberLabel;
        public final TextView testNameLabel;
        public NetboxMsgLoopBack.proto_stEthLoopBackResult_events_array mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            timeLabel = view.findViewById(R.id.timeLabel);
            typeLabel = view.findViewById(R.id.typeLabel);
            numberLabel = view.findViewById(R.id.numberLabel);
            testNameLabel = view.findViewById(R.id.testNameLabel);
        }
    }
}
