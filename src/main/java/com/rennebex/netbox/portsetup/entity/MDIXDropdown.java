/*
 * Single-choice dropdown with three localized options, on, off and auto, at indexes 0, 1 and 2;
 * the texts are read when the instance is built.
 */
package com.rennebex.netbox.portsetup.entity;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

public class MDIXDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{App.getLocalizedString(R.string.on),
                App.getLocalizedString(R.string.off),
                App.getLocalizedString(R.string.auto)};
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }
}
