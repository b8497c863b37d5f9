package com.rennebex.netbox.Model;

import java.io.Serializable;

public class EthernetConnectionSetupSettings implements Serializable {
    /**
     * Starts empty, unlike the Bluetooth settings, which carry a default address.
     */
    public String ip = "";
}
