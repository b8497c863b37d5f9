/*
 * Single-choice dropdown with the localized auto text at index 0, then the fixed, unlocalized
 * Static at index 1.
 */
package com.rennebex.netbox.portsetup.entity;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

public class IPv6AddressDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{App.getLocalizedString(R.string.auto), "Static"};
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }
}
