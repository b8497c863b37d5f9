/*
 * Reports the rated speed of the currently selected test port as one of 10, 100, 1000, 2500 or
 * 10000, matching the line-rate names. It reads the port type from the user settings singleton and
 * that port's status from the port manager singleton.
 */
package com.rennebex.netbox.utils;

import com.rennebex.netbox.Model.PortManager;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgPort;

public abstract class PortKit {
    public static int getPortSpeed() {
        NetboxMsgFormat.TestPortId tid = UserSettings.getInstance().allVeTestSettings.currentPortType;
        // The port type's number indexes the status array directly, so it must lie within the
        // bounds of portStatus.
        NetboxMsgPort.proto_stEthPortStatus PortStatus = PortManager.getInstance().portStatus[tid.getNumber()];
        // A port counts as active only when getLOS() and getFrame() are both true. Otherwise the
        // default is returned whatever speed the port reports, and an active port with an unlisted
        // rate also keeps 1000.
        boolean active = PortStatus.getLOS() && PortStatus.getFrame();
        // 1000M unless the port reports another line rate
        int RatedSpeed = 1000;
        if (active) {
            switch (PortStatus.getSpeed()) {
                case proto_eETH_LINERATE_10M:
                    RatedSpeed = 10;
                    break;
                case proto_eETH_LINERATE_100M:
                    RatedSpeed = 100;
                    break;
                case proto_eETH_LINERATE_2500M:
                    RatedSpeed = 2500;
                    break;
                case proto_eETH_LINERATE_10GE:
                    RatedSpeed = 10000;
                    break;
                default:
                    break;
            }
        }
        return RatedSpeed;
    }
}
