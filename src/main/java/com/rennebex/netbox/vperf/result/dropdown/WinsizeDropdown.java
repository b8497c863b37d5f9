/*
 * Supplies eight window-size options in kB plus two trailing entries with value 0 and empty text,
 * as a multi-select list. canUpdateSelectedStatus reports whether more than one option is
 * selected.
 */
package com.rennebex.netbox.vperf.result.dropdown;

import com.google.common.collect.Lists;
import com.rennebex.netbox.portsetup.entity.OptionItem;

import java.util.List;

public class WinsizeDropdown extends Dropdown {

    @Override
    public List<OptionItem> getOptions() {
        // Both trailing entries have value 0, so getItem(0) and setSelected(0) reach only the
        // first of them.
        return Lists.newArrayList(
                new OptionItem(8, "8 (kB)"),
                new OptionItem(16, "16 (kB)"),
                new OptionItem(32, "32 (kB)"),
                new OptionItem(64, "64 (kB)"),
                new OptionItem(128, "128 (kB)"),
                new OptionItem(256, "256 (kB)"),
                new OptionItem(512, "512 (kB)"),
                new OptionItem(1024, "1024 (kB)"),
                new OptionItem(0, ""),
                new OptionItem(0, "")
        );
    }

    @Override
    public DropdownType getType() {
        return DropdownType.MULTI;
    }

    /**
     * True only when at least two items are selected; for example, one selected item gives a count
     * of 1 and returns false.
     */
    public boolean canUpdateSelectedStatus() {
        int selectedCount = 0;
        boolean result = false;
        for (OptionItem item : getItems()) {
            if (item.isSelected()) {
                selectedCount++;
            }
        }

        if (selectedCount > 1) {
            result = true;
        }

        return result;
    }
}
