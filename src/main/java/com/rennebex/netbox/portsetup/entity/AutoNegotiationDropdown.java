/*
 * Multi-choice dropdown of five localized duplex and speed combinations. Each selectX helper sets
 * the flag of the item at a fixed index, so the helpers depend on the order in getOptions.
 */
package com.rennebex.netbox.portsetup.entity;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

public class AutoNegotiationDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{
            App.getLocalizedString(R.string.half_10M),
                    App.getLocalizedString(R.string.half_100M),
                    App.getLocalizedString(R.string.full_10M),
                    App.getLocalizedString(R.string.full_100M),
                    App.getLocalizedString(R.string.full_1000M)
        };
    }

    @Override
    public DropdownType getType() {
        return DropdownType.MULTI;
    }

    /**
     * Uses getByIndex, so an index outside 0 to 4 makes List.get throw IndexOutOfBoundsException.
     * Other items keep their flags, unlike Dropdown.setSelected, which clears them.
     */
    private void selectedByIndex(int i, boolean selected) {
        getByIndex(i).setSelected(selected);
    }

    public void selectHalf10(boolean selected) {
        selectedByIndex(0, selected);
    }
    public void selectHalf100(boolean selected) {
        selectedByIndex(1, selected);
    }
    public void selectFull10(boolean selected) {
        selectedByIndex(2, selected);
    }
    public void selectFull100(boolean selected) {
        selectedByIndex(3, selected);
    }
    public void selectFull1000(boolean selected) {
        selectedByIndex(4, selected);
    }
}
