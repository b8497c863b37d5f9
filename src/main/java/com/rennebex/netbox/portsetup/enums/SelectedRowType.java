/*
 * Enumerates the selectable settings rows, with None meaning no row; enum constants are serialized
 * by name.
 */
package com.rennebex.netbox.portsetup.enums;

import java.io.Serializable;

public enum SelectedRowType implements Serializable {
    None,
    Profile,
    Speed,
    Duplex,
    FlowControl,
    Advertisement,
    Mdix,
    AutoNegotiation,
    IpAddress,
    Mode,
    Authorization,
    VLAN1Type,
    VLAN2Type
}
