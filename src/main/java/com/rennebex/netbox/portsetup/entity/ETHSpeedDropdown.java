/*
 * Single-choice dropdown offering 10 Mbps and 100 Mbps, in that order.
 */
package com.rennebex.netbox.portsetup.entity;

public class ETHSpeedDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{"10 Mbps", "100 Mbps"};
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }
}
