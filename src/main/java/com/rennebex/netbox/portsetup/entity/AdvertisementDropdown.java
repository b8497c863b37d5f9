/*
 * Single-choice dropdown with one localized option, default_all_speed, so its only item sits at
 * index 0.
 */
package com.rennebex.netbox.portsetup.entity;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

public class AdvertisementDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{App.getLocalizedString(R.string.default_all_speed)};
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }
}
