/*
 * Shows a list of test events, one row per event, each with its time and its localized event text.
 * The caller passes the whole list to refreshEvent, which replaces the reference and redraws every
 * row. resetData empties the view by passing null. Rows are bound by index straight into that
 * list.
 */
package com.rennebex.netbox.vperf.result.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.StringUtil;
import com.rennebex.netbox.vperf.result.model.VperfResultEvent;

import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {
    private List<VperfResultEvent> resultEvents;

    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vperf_test_detail_event, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        VperfResultEvent event = resultEvents.get(position);
        holder.setTime(event.time);
        holder.setEvent(event.events);
    }

    public static class EventViewHolder extends RecyclerView.ViewHolder {
        private TextView itemTimeTv;
        private TextView itemEventTv;

        EventViewHolder(@NonNull View itemView) {
            super(itemView);
            itemTimeTv = itemView.findViewById(R.id.item_time_tv);
            itemEventTv = itemView.findViewById(R.id.item_event_tv);
        }

        public void setTime(String s) {
            itemTimeTv.setText(s);
        }

        public void setEvent(String s) {
            // The text is trimmed before the lookup, so surrounding whitespace is not part of the
            // lookup key.
            itemEventTv.setText(StringUtil.getLocalizedString(s.trim()));
        }
    }

    /**
     * The list is kept by reference, not copied, so changing it later without calling this again
     * leaves the rows stale.
     */
    public void refreshEvent(List<VperfResultEvent> resultEvents) {
        this.resultEvents = resultEvents;
        notifyDataSetChanged();
    }

    public void resetData() {
        refreshEvent(null);
    }


    @Override
    public int getItemCount() {
        // A null list, as set by resetData, counts as zero rows.
        return resultEvents == null ? 0 : resultEvents.size();
    }
}
