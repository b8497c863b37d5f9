/*
 * Keeps one port IP profile, covering addressing mode, DHCP, static address, gateway and DNS,
 * PPPoE credentials and up to two VLAN tags. copy duplicates a profile and decides whether the
 * duplicate keeps the same profile identity.
 */
package com.rennebex.netbox.Model;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

import java.io.Serializable;
import java.util.UUID;

public class PortIPSetting implements Serializable{
    /**
     * Each new instance, copies included, gets a fresh random ID and the localized default name.
     */
    public UUID profileID = UUID.randomUUID();
    public String profileName = App.getLocalizedString(R.string._default);

    public int mode = 0;

    public int ipAddress = 0;

    // DHCP mode
    public int dhcpMode = 0;

    public boolean dhcpRenewal = true;
    public boolean gatewayAndDNS = true;
    public String localIP = "0.0.0.0";
    public String subnet = "255.255.255.0";
    public int prefixLength = 64;
    public String gateway = "0.0.0.0";
    public boolean gatewayOn = true;
    public String dnsPrimary = "0.0.0.0";
    public boolean dnsPrimaryOn = true;
    public String dnsSecondary = "0.0.0.0";
    public boolean dnsSecondaryOn = true;

    public PPPoeAuthorizationEnum authorization = PPPoeAuthorizationEnum.PAP;
    public String userID = "";
    public String password = "";

    // VLAN
    public boolean vlan1 = false;
    public boolean vlan2 = false;
    public String ceVlanID = "";
    public String vlan1Priority = "";
    public VLANType vlan1Type = VLANType._8100;
    public String seVlanID = "";
    public String vlan2Priority = "";
    public VLANType vlan2Type = VLANType._8100;

    /**
     * The new object starts with its own random ID, which sameID overwrites with this one's. Each
     * field (profileID aside) is assigned across, including prefixLength at the end. All of them
     * are Strings, primitives or enum constants, so the copy shares nothing mutable. For example,
     * PortIPSettings calls copy(true) so its current setting keeps the first saved profile's ID
     * while being a separate object that can be edited without touching the saved profile.
     */
    public PortIPSetting copy(boolean sameID){
        PortIPSetting portIPSetting = new PortIPSetting();
        if (sameID) {
            portIPSetting.profileID = this.profileID;
        }
        portIPSetting.profileName = this.profileName;
        portIPSetting.mode = this.mode;
        portIPSetting.ipAddress = this.ipAddress;
        portIPSetting.dhcpMode = this.dhcpMode;
        portIPSetting.dhcpRenewal = this.dhcpRenewal;
        portIPSetting.gatewayAndDNS = this.gatewayAndDNS;
        portIPSetting.localIP = this.localIP;
        portIPSetting.subnet = this.subnet;
        portIPSetting.gateway = this.gateway;
        portIPSetting.gatewayOn = this.gatewayOn;
        portIPSetting.dnsPrimary = this.dnsPrimary;
        portIPSetting.dnsPrimaryOn = this.dnsPrimaryOn;
        portIPSetting.dnsSecondary = this.dnsSecondary;
        portIPSetting.dnsSecondaryOn = this.dnsSecondaryOn;
        portIPSetting.authorization = this.authorization;
        portIPSetting.userID = this.userID;
        portIPSetting.password = this.password;
        portIPSetting.vlan1 = this.vlan1;
        portIPSetting.vlan2 = this.vlan2;
        portIPSetting.ceVlanID = this.ceVlanID;
        portIPSetting.vlan1Priority = this.vlan1Priority;
        portIPSetting.vlan1Type = this.vlan1Type;
        portIPSetting.seVlanID = this.seVlanID;
        portIPSetting.vlan2Priority = this.vlan2Priority;
        portIPSetting.vlan2Type = this.vlan2Type;
        portIPSetting.prefixLength = this.prefixLength;
        return portIPSetting;
    }
}
