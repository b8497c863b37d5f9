/*
 * Shows a list of TCPWinsize entries as single-choice text items, each in its own color, with the
 * selected one in orange. A tap clears isSelected on every entry, sets it on the tapped one,
 * reports it to the listener and redraws all rows. The adapter keeps the list reference it is
 * given, so flag changes land in those same objects.
 */
package com.rennebex.netbox.vperf.result.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.R;
import com.rennebex.netbox.vperf.result.model.TCPWinsize;

import java.util.List;

public class WinsizeColorAdapter extends RecyclerView.Adapter<WinsizeColorAdapter.WinsizeColorViewHolder> {

    private List<TCPWinsize> winsizes;
    private OnItemClickListener onItemClickListener;

    public WinsizeColorAdapter(List<TCPWinsize> winsizes) {
        this.winsizes = winsizes;
    }

    @NonNull
    @Override
    public WinsizeColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_port_setup_single, parent, false);
        return new WinsizeColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WinsizeColorViewHolder holder, final int position) {
        TCPWinsize tcpWinsize = winsizes.get(position);
        holder.setText(tcpWinsize);
        // Captures the entry present at bind time; rows are rebound after refreshData, so captures
        // follow the new list.
        holder.itemView.setOnClickListener(it -> {
            winsizes.forEach(l -> l.isSelected = false);
            tcpWinsize.isSelected = true;
            // Called without a null check, so setOnItemClickListener must be called before the
            // first tap.
            onItemClickListener.onItemClick(tcpWinsize);
            notifyDataSetChanged();
        });
    }

    /**
     * Swaps the list reference; the selection flags in the old list are left unchanged.
     */
    public void refreshData(List<TCPWinsize> winsizes) {
        this.winsizes = winsizes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return winsizes.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    static class WinsizeColorViewHolder extends RecyclerView.ViewHolder {

        private TextView itemTv;

        public WinsizeColorViewHolder(@NonNull View itemView) {
            super(itemView);
            itemTv = itemView.findViewById(R.id.option_tv);
        }

        public void setText(TCPWinsize winsize) {
            itemTv.setText(winsize.desc);
            // winsize.color is a color resource id, resolved through the item view's resources.
            if (winsize.isSelected) {
                itemTv.setTextColor(itemView.getResources().getColor(R.color.orange));
            } else {
                itemTv.setTextColor(itemView.getResources().getColor(winsize.color));
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(TCPWinsize winsize);
    }
}
