/*
 * Single-choice dropdown whose sole option is 2500 Mbps.
 */
package com.rennebex.netbox.portsetup.entity;

public class Speed25GDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{"2500 Mbps"};
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }
}
