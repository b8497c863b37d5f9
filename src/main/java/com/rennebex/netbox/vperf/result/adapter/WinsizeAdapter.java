/*
 * Lists ten window-size options backed by a WinsizeDropdown. Positions 0 to 7 are fixed choices
 * toggled by tapping, and positions 8 and 9 are editable custom sizes. The dropdown's OptionItems
 * hold the selection flags and values. updateDatas copies them in from an EthVPerfWinFrame, and
 * the tap and editor handlers change them in place and then report to the OnWinsizeChangeListener.
 * The dropdown's canUpdateSelectedStatus decides whether a selected option may be cleared.
 */
package com.rennebex.netbox.vperf.result.adapter;

import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.Model.EthVPerfWinFrame;
import com.rennebex.netbox.R;
import com.rennebex.netbox.portsetup.entity.OptionItem;
import com.rennebex.netbox.vperf.result.dropdown.WinsizeDropdown;

public class WinsizeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types; getItemViewType chooses between them by position alone.
     */
    private static final int TEXT = 0;
    private static final int EDIT = 1;

    private WinsizeDropdown winsizeDropdown;
    private OnWinsizeChangeListener changeListener;

    public WinsizeAdapter(WinsizeDropdown winsizeDropdown) {
        this.winsizeDropdown = winsizeDropdown;
    }

    /**
     * The frame's arrays are read at the same indices as the dropdown and need at least
     * winsizeDropdown.size() entries. A null element in isValid throws on unboxing. Fixed slots
     * (below 8) only take the selected flag, while selected custom slots also take their value and
     * text from winsize.
     */
    public void updateDatas(EthVPerfWinFrame winFrame) {
        Integer[] winsize = winFrame.winsize;
        Boolean[] isValid = winFrame.isValid;

        for (int i = 0; i < winsizeDropdown.size(); i++) {
            OptionItem optionItem = winsizeDropdown.getByIndex(i);
            optionItem.setSelected(isValid[i]);
            if (i >= 8 && optionItem.isSelected()) {
                optionItem.setValue(winsize[i]);
                optionItem.setText(String.valueOf(winsize[i]));
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Compares against the literal 0, which equals TEXT.
        if (viewType == 0) {
            View createView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vperf_test_detail_winsize, parent, false);
            return new WinsizeViewHolder(createView);
        } else {
            View createView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vperf_test_detail_winsize_edit, parent, false);
            return new WinsizeEditViewHolder(createView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == TEXT) {
            WinsizeViewHolder winsizeViewHolder = (WinsizeViewHolder) holder;
            OptionItem optionItem = winsizeDropdown.getByIndex(position);
            winsizeViewHolder.bind(optionItem);
            // Tapping a selected option does nothing when canUpdateSelectedStatus returns false;
            // otherwise the flag flips, the row redraws and the listener hears of it.
            winsizeViewHolder.itemView.setOnClickListener(v -> {
                if (optionItem.isSelected() && !winsizeDropdown.canUpdateSelectedStatus()) { return; }
                optionItem.setSelected(!optionItem.isSelected());
                notifyItemChanged(position);
                if (changeListener != null) {
                    changeListener.onChange(position, optionItem);
                }
            });
        } else {
            WinsizeEditViewHolder winsizeEditViewHolder = (WinsizeEditViewHolder) holder;
            OptionItem optionItem = winsizeDropdown.getByIndex(position);
            winsizeEditViewHolder.bind(optionItem);
            // Runs only on an editor action such as the keyboard's done key, so typed text is not
            // stored until then.
            winsizeEditViewHolder.itemWinsizeEt.setOnEditorActionListener((v, actionId, event) -> {
                CharSequence charSequence = v.getText();
                // Empty input deselects the slot when deselecting is allowed. Otherwise the slot
                // is reset to the minimum, 4, and kept selected.
                if (TextUtils.isEmpty(charSequence)) {
                    if (winsizeDropdown.canUpdateSelectedStatus()) {
                        optionItem.setValue(0);
                        optionItem.setText("");
                        optionItem.setSelected(false);
                    } else {
                        optionItem.setValue(4);
                        optionItem.setText("4");
                        optionItem.setSelected(true);
                    }
                } else {
                    String content = charSequence.toString();
                    // parseInt throws on text that is not an integer. Clamping example: 50000
                    // becomes "32768" and 2 becomes "4".
                    int value = Integer.parseInt(content);
                    // Keep the custom window size within 4..32768
                    if (value < 4) {
                        content = "4";
                    } else if (value > 32768) {
                        content = "32768";
                    }
                    // Writing the clamped text back keeps the field in step with the stored value.
                    v.setText(content);
                    optionItem.setText(content);
                    optionItem.setValue(Integer.parseInt(content));
                    optionItem.setSelected(true);
                }
                v.clearFocus();
                if (changeListener != null) {
                    changeListener.onChange(position, optionItem);
                }
                notifyItemChanged(position);
                // Returning false leaves the editor action unconsumed, so the system's default
                // handling for it still runs.
                return false;
            });
        }
    }

    public void setCheckedChange(OnWinsizeChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Fixed at ten rows, eight fixed plus two custom, so the dropdown needs at least ten items.
     */
    @Override
    public int getItemCount() {
        return 10;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < 8) {
            return TEXT;
        } else {
            return EDIT;
        }
    }

    static class WinsizeViewHolder extends RecyclerView.ViewHolder {
        private ImageView itemWinsizeIv;
        private TextView itemWinsizeTv;

        public WinsizeViewHolder(@NonNull View itemView) {
            super(itemView);
            itemWinsizeIv = itemView.findViewById(R.id.item_winsize_iv);
            itemWinsizeTv = itemView.findViewById(R.id.item_winsize_tv);
        }

        /**
         * The tick shows only for a selected option. INVISIBLE rather than GONE keeps its space,
         * so the text stays aligned.
         */
        public void bind(OptionItem optionItem) {
            if (optionItem.isSelected()) {
                itemWinsizeIv.setVisibility(View.VISIBLE);
            } else {
                itemWinsizeIv.setVisibility(View.INVISIBLE);
            }
            itemWinsizeTv.setText(optionItem.getText());
        }
    }

    static class WinsizeEditViewHolder extends RecyclerView.ViewHolder {
        public EditText itemWinsizeEt;

        public WinsizeEditViewHolder(@NonNull View itemView) {
            super(itemView);
            itemWinsizeEt = itemView.findViewById(R.id.item_winsize_et);
            // Six characters allow entries up to 999999 before the editor handler clamps them.
            itemWinsizeEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        }

        /**
         * An unselected custom slot shows an empty field, whatever text the item holds.
         */
        public void bind(OptionItem optionItem) {
            if (optionItem.isSelected()) {
                itemWinsizeEt.setText(optionItem.getText());
            } else {
                itemWinsizeEt.setText("");
            }
        }
    }

    public interface OnWinsizeChangeListener {
        void onChange(int position, OptionItem optionItem);
    }
}
