/*
 * Holds the port setup being edited plus a list of saved profiles. A new instance starts with two
 * saved entries: a default profile first, then one named "last configuration".
 */
package com.rennebex.netbox.Model;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

import java.io.Serializable;
import java.util.ArrayList;

public class PortSetupSettings implements Serializable {
    public PortSetupSetting currentSetting = new PortSetupSetting();
    public ArrayList<PortSetupSetting> savedPortSetupSettings = new ArrayList<>();

    public PortSetupSettings() {
        PortSetupSetting lastSavedSetting = new PortSetupSetting();
        PortSetupSetting lastSetting = new PortSetupSetting();
        lastSetting.profileName = App.getLocalizedString(R.string.last_configuration);
        savedPortSetupSettings.add(lastSavedSetting);
        savedPortSetupSettings.add(lastSetting);

        // The current setting is a separate object with the first entry's ID. Edits to it leave
        // the saved list unchanged until it is copied back.
        currentSetting = lastSavedSetting.copy(true);
    }
}
