/*
 * Single-choice dropdown whose only option is Broadcast.
 */
package com.rennebex.netbox.portsetup.entity;

public class DHCPModeDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{"Broadcast"};
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }
}
