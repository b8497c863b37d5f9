/*
 * Wraps a row view in a plain RecyclerView holder, and serves as the shared supertype of the
 * per-stream TCP and UDP row holders.
 */
package com.rennebex.netbox.vperf.result.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
