/*
 * Holds plain text details about one speed-test server, all initially empty.
 */
package com.rennebex.netbox.Model;

public class OoklaServerInfo {
    public String isp = "";
    public String serverID = "";
    public String host = "";
    public String name = "";
    public String country = "";
    public String sponsor = "";
}
