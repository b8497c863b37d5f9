/*
 * Single-choice flow-control dropdown with four localized options, tx_on, rx_on, both_on and off,
 * at indexes 0 to 3; the texts are read when the instance is built.
 */
package com.rennebex.netbox.portsetup.entity;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

public class FlowControlDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{
            App.getLocalizedString(R.string.tx_on),
                    App.getLocalizedString(R.string.rx_on),
                    App.getLocalizedString(R.string.both_on),
                    App.getLocalizedString(R.string.off)
        };
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }
}
