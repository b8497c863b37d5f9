/*
 * Lists the link kinds: RJ45, Bluetooth and WiFi.
 */
package com.rennebex.netbox.Model;

public enum ConnectionType {
    RJ45,
    Bluetooth,
    WiFi,
}
