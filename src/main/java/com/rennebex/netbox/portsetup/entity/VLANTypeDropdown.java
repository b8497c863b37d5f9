/*
 * Single-choice dropdown offering 8100 and 88a8, in that order.
 */
package com.rennebex.netbox.portsetup.entity;

public class VLANTypeDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{"8100", "88a8"};
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }
}
