/*
 * Holds the Wi-Fi connection fields in serializable form; every string starts empty and automatic
 * connection starts off.
 */
package com.rennebex.netbox.Model;

import java.io.Serializable;

public class WiFiConnectionSetupSettings implements Serializable {

    public String ip = "";
    public String bSSID = "";
    public String ssid = "";
    public String password = "";
    public String apSSID = "";
    public String apPassword = "";
    public boolean autoConnect = false;
}
