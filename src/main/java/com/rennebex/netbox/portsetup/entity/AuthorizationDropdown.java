/*
 * Single-choice dropdown listing PAP, CHAP and "CHAP or PAP" in that index order.
 */
package com.rennebex.netbox.portsetup.entity;

public class AuthorizationDropdown extends Dropdown {
    @Override
    public String[] getOptions() {
        return new String[]{"PAP", "CHAP", "CHAP or PAP"};
    }

    @Override
    public DropdownType getType() {
        return DropdownType.SINGLE;
    }
}
