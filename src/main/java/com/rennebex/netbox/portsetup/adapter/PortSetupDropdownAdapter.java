/*
 * Shows the options of one Dropdown as RecyclerView rows and reports taps to the caller.
 * setDropdown supplies the data and must be called before the list is laid out, because the item
 * count, view type and row creation all read it. The dropdown's type picks the row holder: a
 * single-choice or a multi-choice one, both sharing OptionViewHolder.bind to draw an item's text
 * and selected flag. A single-choice tap passes the tapped item to OnSingleItemSelectListener. A
 * multi-choice tap flips that item's flag and passes the whole item list to
 * OnMultiItemSelectListener.
 */
package com.rennebex.netbox.portsetup.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.R;
import com.rennebex.netbox.portsetup.entity.Dropdown;
import com.rennebex.netbox.portsetup.entity.OptionItem;

import java.util.List;

public class PortSetupDropdownAdapter extends RecyclerView.Adapter<PortSetupDropdownAdapter.OptionViewHolder> {

    private Dropdown dropdown;

    private OnSingleItemSelectListener onSingleSelectListener;
    private OnMultiItemSelectListener onMultiItemSelectListener;

    public interface OnSingleItemSelectListener {
        void onItemSelect(OptionItem optionItem);
    }

    public interface OnMultiItemSelectListener {
        void onItemsSelect(List<OptionItem> selectedItems);
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout follows the dropdown's type rather than the viewType argument; the two agree
        // because getItemViewType returns that same type's ordinal.
        switch (dropdown.getType()) {
            case SINGLE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_port_setup_single, parent, false);
                return new SingleOptionViewHolder(view);
            }
            case MULTI: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_port_setup_multi, parent, false);
                return new MultiOptionViewHolder(view);
            }
        }

        throw new RuntimeException("not support type");
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        final OptionItem data = dropdown.getByIndex(position);

        holder.bind(data);

        Dropdown.DropdownType type = dropdown.getType();
        switch (type) {
            case SINGLE: {
                // A single-choice tap changes no flags here; the listener gets the tapped item and
                // decides what becomes selected. The listener must be set before any row is
                // tapped.
                holder.itemView.setOnClickListener(v -> onSingleSelectListener.onItemSelect(data));
                break;
            }
            case MULTI:
                holder.itemView.setOnClickListener(v -> {
                    // The flag is flipped on the shared item itself, so the listener receives the
                    // live list from getItems with every current choice. For example, after
                    // tapping half_10M and full_100M, both are true.
                    data.setSelected(!data.isSelected());
                    onMultiItemSelectListener.onItemsSelect(dropdown.getItems());
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        return dropdown.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the ordinal (MULTI 0, SINGLE 1) keeps RecyclerView from reusing a holder of
        // the other layout after setDropdown swaps in a dropdown of a different type.
        return dropdown.getType().ordinal();
    }

    public void setDropdown(Dropdown dropdown) {
        this.dropdown = dropdown;
        // Rebinds every row, since the count, texts and type may all differ from the previous
        // dropdown.
        notifyDataSetChanged();
    }

    public void setOnSingleSelectListener(OnSingleItemSelectListener onSingleSelectListener) {
        this.onSingleSelectListener = onSingleSelectListener;
    }

    public void setOnMultiItemSelectListener(OnMultiItemSelectListener onMultiItemSelectListener) {
        this.onMultiItemSelectListener = onMultiItemSelectListener;
    }

    public static class MultiOptionViewHolder extends OptionViewHolder {
        private TextView optionTv;
        private ImageView optionIv;

        public MultiOptionViewHolder(@NonNull View itemView) {
            super(itemView);

            optionIv = itemView.findViewById(R.id.option_im);
            optionTv = itemView.findViewById(R.id.option_tv);
        }

        @Override
        public void bind(OptionItem item) {
            optionTv.setText(item.getText());

            if (item.isSelected()) {
                optionIv.setVisibility(View.VISIBLE);
            } else {
                optionIv.setVisibility(View.GONE);
            }
        }
    }

    public static class SingleOptionViewHolder extends OptionViewHolder {
        private TextView optionTv;

        public SingleOptionViewHolder(@NonNull View itemView) {
            super(itemView);

            optionTv = itemView.findViewById(R.id.option_tv);
        }

        @Override
        public void bind(OptionItem item) {
            optionTv.setText(item.getText());

            if (item.isSelected()) {
                // Selected rows show their text in orange and all other rows in black; unlike the
                // multi-choice row, there is no check icon.
                optionTv.setTextColor(itemView.getResources().getColor(R.color.orange));
            } else {
                optionTv.setTextColor(itemView.getResources().getColor(R.color.black));
            }
        }
    }

    public static abstract class OptionViewHolder extends RecyclerView.ViewHolder {
        public abstract void bind(OptionItem dataItem);

        public OptionViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
