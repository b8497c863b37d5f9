/*
 * Holds one port's saved IP profiles and the profile being edited. The constructor seeds two saved
 * profiles.
 */
package com.rennebex.netbox.Model;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

import java.io.Serializable;
import java.util.ArrayList;

public class PortIPSettings implements Serializable {
    public PortIPSetting currentSetting = new PortIPSetting();
    public ArrayList<PortIPSetting> savedPortSetupSettings = new ArrayList<>();
    public PortIPSettings(){
        PortIPSetting first = new PortIPSetting();
        PortIPSetting second = new PortIPSetting();
        second.profileName = App.getLocalizedString(R.string.last_configuration);
        this.savedPortSetupSettings.add(first);
        this.savedPortSetupSettings.add(second);
        // Same profileID as the first saved entry, but a separate object, so edits don't reach the
        // list.
        this.currentSetting = first.copy(true);
    }
}
