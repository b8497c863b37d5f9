/*
 * Stores Bluetooth connection defaults: target IP, paired serial, auto-connect flag.
 */
package com.rennebex.netbox.Model;

import java.io.Serializable;

public class BluetoothConnectionSetupSettings implements Serializable {
    public String ip = "10.0.10.1";
    public String pairedSN = "";
    public boolean autoConnect = false;
}
