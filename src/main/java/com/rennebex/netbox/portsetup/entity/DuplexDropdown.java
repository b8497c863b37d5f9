/*
 * Single-choice dropdown with Half at index 0 and Full at index 1.
 */
package com.rennebex.netbox.portsetup.entity;

public class DuplexDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{"Half", "Full"};
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }
}
