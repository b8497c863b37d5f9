/*
 * Single-choice dropdown with DHCP at index 0 and the localized _static text at index 1.
 */
package com.rennebex.netbox.portsetup.entity;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

public class IPv4AddressDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{"DHCP", App.getLocalizedString(R.string._static)};
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }
}
