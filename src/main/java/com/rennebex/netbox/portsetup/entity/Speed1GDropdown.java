/*
 * Single-choice dropdown with 1000 Mbps first and 100 Mbps second.
 */
package com.rennebex.netbox.portsetup.entity;

public class Speed1GDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{"1000 Mbps", "100 Mbps"};
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }
}
