/*
 * Enumerates four page kinds; the order of the constants fixes each one's ordinal().
 */
package com.rennebex.netbox.portsetup.enums;

public enum FragmentPageType {
    SFPPortSetup, IpSetup, PortStatus, ETHPortSetup
}
