/*
 * Three port states named green, orange and red.
 */
package com.rennebex.netbox.Model;

public enum PortStatus {
    green,
    orange,
    red
}
