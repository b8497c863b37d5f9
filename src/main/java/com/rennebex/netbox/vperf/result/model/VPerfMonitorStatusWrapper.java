/*
 * Turns a monitor status enum value into the English label Pass, Warning or Fail.
 */
package com.rennebex.netbox.vperf.result.model;

import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;

public class VPerfMonitorStatusWrapper {
    private NetboxMsgVPerf.proto_ethVPerfMonitorStatus status;

    public VPerfMonitorStatusWrapper(NetboxMsgVPerf.proto_ethVPerfMonitorStatus status) {
        this.status = status;
    }

    public String status() {
        String text;
        // Any other constant gives an empty string; a null status makes the switch throw
        // NullPointerException.
        switch (status) {
            case VPerf_Monitor_Status_Pass:
                text = "Pass";
                break;
            case VPerf_Monitor_Status_Warning:
                text = "Warning";
                break;
            case VPerf_Monitor_Status_Fail:
                text = "Fail";
                break;
            default:
                text = "";
                break;
        }

        return text;
    }
}
