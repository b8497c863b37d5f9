/*
 * Two VLAN type choices as enum constants, _8100 and _88a8.
 */
package com.rennebex.netbox.Model;

public enum VLANType {
    _8100,
    _88a8
}
