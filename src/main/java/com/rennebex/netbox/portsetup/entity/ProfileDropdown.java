/*
 * Single-choice profile menu whose first three items are the localized delete, save and save_as
 * actions.
 */
package com.rennebex.netbox.portsetup.entity;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

import java.util.List;

public class ProfileDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{App.getLocalizedString(R.string.delete),
                App.getLocalizedString(R.string.save),
                App.getLocalizedString(R.string.save_as)};
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }

    public void addAll(List<OptionItem> items) {
        // Appends the given items after those three, so the fixed actions always stay at indexes 0
        // to 2.
        this.items.addAll(items);
    }
}
