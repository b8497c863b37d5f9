/*
 * Single-choice dropdown listing IPv4, IPv6 and PPPoE in that order.
 */
package com.rennebex.netbox.portsetup.entity;

public class ModeDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{"IPv4", "IPv6", "PPPoE"};
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }
}
