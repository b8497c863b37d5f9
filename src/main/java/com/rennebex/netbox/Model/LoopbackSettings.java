/*
 * Keeps one loopback test profile. Each header field holds a value plus an enabled flag, and copy
 * duplicates a profile with or without its identity.
 */
package com.rennebex.netbox.Model;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

import java.io.Serializable;
import java.util.UUID;

public class LoopbackSettings implements Serializable {
    /**
     * Each new instance, copies included, gets a fresh random ID and the localized default name.
     */
    public UUID profileID = UUID.randomUUID();
    public String profileName = App.getLocalizedString(R.string._default);

    public int layer = 0;

    public String vlanID = "0";
    public boolean vlanIDEnabled = false;
    public String vlanPriority = "0";
    public boolean vlanPriorityEnabled = false;

    public String macSource = "";
    public boolean macSourceEnabled = false;

    public String macDestination = "";
    public boolean macDestinationEnabled = false;

    public String ipSource = "";
    public boolean ipSourceEnabled = false;

    public String ipDestination = "";
    public boolean ipDestinationEnabled = false;

    public int precedence = 0;
    public boolean precedenceEnabled = false;

    public int tosValues = 0;
    public boolean tosValuesEnabled = false;

    public String udpSourcePort = "1";
    public boolean udpSourcePortEnabled = false;

    public String udpDestinationPort = "65535";
    public boolean udpDestinationPortEnabled = false;

    /**
     * The new object starts with its own random ID, and sameID replaces it with this profile's ID.
     * Every field is a String, int, boolean or UUID, so assigning them makes an independent copy.
     * For example, copy(false) yields an equal profile that still counts as a different one by
     * profileID.
     */
    public LoopbackSettings copy(boolean sameID){
        LoopbackSettings loopbackSettings = new LoopbackSettings();
        if (sameID) {
            loopbackSettings.profileID = this.profileID;
        }
        loopbackSettings.profileName = this.profileName;
        loopbackSettings.layer = this.layer;
        loopbackSettings.vlanID = this.vlanID;
        loopbackSettings.vlanIDEnabled = this.vlanIDEnabled;
        loopbackSettings.vlanPriority = this.vlanPriority;
        loopbackSettings.vlanPriorityEnabled = this.vlanPriorityEnabled;
        loopbackSettings.macSource = this.macSource;
        loopbackSettings.macSourceEnabled = this.macSourceEnabled;
        loopbackSettings.macDestination = this.macDestination;
        loopbackSettings.macDestinationEnabled = this.macDestinationEnabled;
        loopbackSettings.ipSource = this.ipSource;
        loopbackSettings.ipSourceEnabled = this.ipSourceEnabled;
        loopbackSettings.ipDestination = this.ipDestination;
        loopbackSettings.ipDestinationEnabled = this.ipDestinationEnabled;
        loopbackSettings.precedence = this.precedence;
        loopbackSettings.precedenceEnabled = this.precedenceEnabled;
        loopbackSettings.tosValues = this.tosValues;
        loopbackSettings.tosValuesEnabled = this.tosValuesEnabled;
        loopbackSettings.udpSourcePort = this.udpSourcePort;
        loopbackSettings.udpSourcePortEnabled = this.udpSourcePortEnabled;
        loopbackSettings.udpDestinationPort = this.udpDestinationPort;
        loopbackSettings.udpDestinationPortEnabled = this.udpDestinationPortEnabled;
        return loopbackSettings;
    }
}
