/*
 * Keeps one PortIPSettings per test port and finds one by TestPortId. The six slots are in this
 * order: RJ45 ports 1 to 4, then the 1G SFP port, then the SFP_25 port. getPortIPSettings maps
 * each id to its slot.
 */
package com.rennebex.netbox.Model;

import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;

import java.io.Serializable;

public class AllPortIPSettings implements Serializable {
    public boolean sameForAllPorts = false;
    public PortIPSettings[] portIPSettings = {
            new PortIPSettings(),
            new PortIPSettings(),
            new PortIPSettings(),
            new PortIPSettings(),
            new PortIPSettings(),
            new PortIPSettings(),
    };
    /**
     * Returns the stored slot object itself, so changes the caller makes land in this holder. An
     * id outside the six listed cases returns null.
     */
    public PortIPSettings getPortIPSettings(NetboxMsgFormat.TestPortId portId){
        switch (portId) {
            case eRJ45_1:
                return portIPSettings[0];
            case eRJ45_2:
                return portIPSettings[1];
            case eRJ45_3:
                return portIPSettings[2];
            case eRJ45_4:
                return portIPSettings[3];
            case eSFP_1G:
                return portIPSettings[4];
            case eSFP_25:
                return portIPSettings[5];
            default:
                break;
        }
        return null;
    }
}
