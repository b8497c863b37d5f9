/*
 * Renders WinSizeItem keys as single-choice buttons, with the checked one in blue and the rest in
 * black. A tap unchecks every item in the list, checks the tapped one, notifies the listener and
 * rebinds every row so the colors update. The list reference is fixed at construction, and the
 * items' checked flags are the only selection state.
 */
package com.rennebex.netbox.vperf.result.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.R;
import com.rennebex.netbox.vperf.result.model.WinSizeItem;

import java.util.List;

public class WinsizeHeaderAdapter extends RecyclerView.Adapter<WinsizeHeaderAdapter.WinsizeHeaderHolder> {

    /**
     * Held by reference and never replaced; this class has no refresh method.
     */
    private final List<WinSizeItem> winsizes;
    private final Context context;

    private OnWinsizeSelectedListener onWinsizeSelectedListener;

    public WinsizeHeaderAdapter(List<WinSizeItem> winsizes, Context context) {
        this.winsizes = winsizes;
        this.context = context;
    }

    @NonNull
    @Override
    public WinsizeHeaderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_summary_winsize_header, parent, false);
        return new WinsizeHeaderHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WinsizeHeaderHolder holder, final int position) {
        WinSizeItem item = winsizes.get(position);
        if (item.isChecked()) {
            holder.winsizeBtn.setTextColor(context.getResources().getColor(R.color.blue));
        } else {
            holder.winsizeBtn.setTextColor(context.getResources().getColor(R.color.black));
        }

        holder.winsizeBtn.setText(item.key);
        holder.itemView.setOnClickListener(it -> {
            // Clearing every item before checking the tapped one leaves exactly one item checked
            // after a tap.
            winsizes.forEach(l -> l.setChecked(false));
            item.setChecked(true);
            // Called without a null check, so setOnWinsizeSelectedListener must be called before
            // any tap.
            onWinsizeSelectedListener.onSelected(item);
            // A full refresh is used because the previously checked row's position is not tracked,
            // and that row also needs recoloring.
            notifyDataSetChanged();
        });
    }

    public void setOnWinsizeSelectedListener(OnWinsizeSelectedListener onWinsizeSelectedListener) {
        this.onWinsizeSelectedListener = onWinsizeSelectedListener;
    }

    @Override
    public int getItemCount() {
        return winsizes.size();
    }

    static class WinsizeHeaderHolder extends RecyclerView.ViewHolder {

        private TextView winsizeBtn;

        WinsizeHeaderHolder(View itemView) {
            super(itemView);
            winsizeBtn = itemView.findViewById(R.id.item_winsize_btn);
        }
    }

    public interface OnWinsizeSelectedListener {
        void onSelected(WinSizeItem winSizeItem);
    }
}
