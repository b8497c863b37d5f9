/*
 * Keeps one PortSetupSettings per test port and finds one by TestPortId. The six slots are in this
 * order: RJ45 ports 1 to 4, then the 1G SFP port, then the SFP_25 port. getPortSetupSettings maps
 * each id to its slot.
 */
package com.rennebex.netbox.Model;

import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;

import java.io.Serializable;

public class AllPortSetupSettings implements Serializable {
    public boolean sameForAllPorts = false;
    public PortSetupSettings[] portSetupSettings = {
            new PortSetupSettings(),
            new PortSetupSettings(),
            new PortSetupSettings(),
            new PortSetupSettings(),
            new PortSetupSettings(),
            new PortSetupSettings(),
    };
    /**
     * Returns the stored slot object rather than a copy, so a caller's edits persist here. An id
     * outside the six listed cases returns null.
     */
    public PortSetupSettings getPortSetupSettings(NetboxMsgFormat.TestPortId portId){
        switch (portId) {
            case eRJ45_1:
                return portSetupSettings[0];
            case eRJ45_2:
                return portSetupSettings[1];
            case eRJ45_3:
                return portSetupSettings[2];
            case eRJ45_4:
                return portSetupSettings[3];
            case eSFP_1G:
                return portSetupSettings[4];
            case eSFP_25:
                return portSetupSettings[5];
            default:
                break;
        }
        return null;
    }
}
