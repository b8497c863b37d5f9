/*
 * Holds one named Ethernet port setup profile: auto-negotiation, advertisement, flow control,
 * mdix, speed and duplex values, plus five link-mode flags that all default to true. copy makes a
 * field-by-field duplicate that keeps the profile ID only when asked.
 */
package com.rennebex.netbox.Model;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

import java.io.Serializable;
import java.util.UUID;

public class PortSetupSetting implements Serializable {
    /**
     * Drawn at random for each new object, so two default profiles never share an ID.
     */
    public UUID profileID = UUID.randomUUID();
    public String profileName = App.getLocalizedString(R.string._default);
    public boolean autoNegotiation = true;
    public int advertisement = 0;
    public int flowControl = 2;
    public int mdix = 2;
    public int speed = 0;
    public int duplex = 1;

    public boolean _10m_half = true;
    public boolean _100m_half = true;

    public boolean _10m_full = true;
    public boolean _100m_full = true;

    public boolean _1000m_full = true;

    public PortSetupSetting copy(boolean withProfileID) {
        PortSetupSetting copy = new PortSetupSetting();
        // Without the flag, the copy keeps the random ID its own constructor drew and counts as a
        // separate profile.
        if(withProfileID)
            copy.profileID = this.profileID;
        copy.profileName = this.profileName;
        copy.autoNegotiation = this.autoNegotiation;
        copy.advertisement = this.advertisement;
        copy.flowControl = this.flowControl;
        copy.mdix = this.mdix;
        copy.speed = this.speed;
        copy.duplex = this.duplex;

        copy._10m_half = this._10m_half;
        copy._100m_half = this._100m_half;

        copy._10m_full = this._10m_full;
        copy._100m_full = this._100m_full;

        copy._1000m_full = this._1000m_full;

        return copy;
    }
}
