/*
 * Holds the saved Vperf profiles, the profile being edited and the selected test port. The
 * constructor seeds a default profile and a "last configuration" profile, and add appends more.
 */
package com.rennebex.netbox.Model;

import com.rennebex.netbox.App;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AllVperfTestSettings implements Serializable {
    public List<VperfTestSetting> vperfTestSettings = new ArrayList<>();
    public VperfTestSetting currentSetting = new VperfTestSetting();
    public NetboxMsgFormat.TestPortId currentPortType = NetboxMsgFormat.TestPortId.eRJ45_1;

    /**
     * The second profile is renamed with the localized "last configuration" text. currentSetting
     * is then built from the first entry through copy(true) rather than pointing at it.
     */
    public AllVperfTestSettings(){
        VperfTestSetting first = new VperfTestSetting();
        VperfTestSetting second = new VperfTestSetting();
        second.profileName = App.getLocalizedString(R.string.last_configuration);
        vperfTestSettings.add(first);
        vperfTestSettings.add(second);
        this.currentSetting = first.copy(true);
    }

    public void add(VperfTestSetting vperfTestSetting){
        this.vperfTestSettings.add(vperfTestSetting);
    }
}
