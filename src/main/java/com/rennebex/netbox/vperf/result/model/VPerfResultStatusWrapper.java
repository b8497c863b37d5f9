/*
 * Converts a VPerf result status into a localized display string through App.getLocalizedString.
 * It also tests whether the status comes before the in-progress stage by its numeric protocol
 * value, and whether it is exactly in progress. The wrapped status never changes after
 * construction.
 */
package com.rennebex.netbox.vperf.result.model;

import com.rennebex.netbox.App;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.R;

public class VPerfResultStatusWrapper {
    private NetboxMsgVPerf.proto_ethVPerfResultStatus status;

    public VPerfResultStatusWrapper(NetboxMsgVPerf.proto_ethVPerfResultStatus status) {
        this.status = status;
    }

    public String status() {
        String text;
        // Each listed constant maps to one string resource. Unlisted constants fall to the default
        // and give an empty string, and a null status throws NullPointerException.
        switch (status) {
            case proto_VPerf_Result_Status_Idle: {
                text = App.getLocalizedString(R.string.idle);
                break;
            }
            case proto_VPerf_Result_Status_Waiting: {
                text = App.getLocalizedString(R.string.waiting_for_client_to_connect);
                break;
            }
            case proto_VPerf_Result_Status_Inprogress: {
                text = App.getLocalizedString(R.string.in_progress);
                break;
            }
            case proto_VPerf_Result_Status_Complete: {
                text = App.getLocalizedString(R.string.test_completed);
                break;
            }
            case proto_VPerf_Result_Status_Aborted: {
                text = App.getLocalizedString(R.string.test_aborted);
                break;
            }
            case proto_VPerf_Result_Status_Pending: {
                text = App.getLocalizedString(R.string.pending);
                break;
            }
            case proto_VPerf_Result_Status_Disable:
                text = App.getLocalizedString(R.string.disabled);
                break;

            // These cases cover the later stage statuses. Each stage's start and done state maps
            // to its own resource.
            case proto_VPerf_Result_Status_TestDone:
                text = App.getLocalizedString(R.string.test_done);
                break;
            case proto_VPerf_Result_Status_Failed:
                text = App.getLocalizedString(R.string.test_failed);
                break;

            case proto_VPerf_Result_Status_Connecting:
                text = App.getLocalizedString(R.string.connecting_server);
                break;
            case proto_VPerf_Result_Status_MTUInprogress:
                text = App.getLocalizedString(R.string.mut_search_start);
                break;
            case proto_VPerf_Result_Status_MTUDone:
                text = App.getLocalizedString(R.string.mut_search_done);
                break;
            case proto_VPerf_Result_Status_RTTInprogress:
                text = App.getLocalizedString(R.string.rtt_search_start);
                break;
            case proto_VPerf_Result_Status_RTTDone:
                text = App.getLocalizedString(R.string.rtt_search_done);
                break;
            case proto_VPerf_Result_Status_TCPInprogress:
                text = App.getLocalizedString(R.string.tcp_throughput_start);
                break;
            case proto_VPerf_Result_Status_TCPDone:
                text = App.getLocalizedString(R.string.tcp_throughput_done);
                break;

            default:
                text = "";
                break;
        }

        return text;
    }

    /**
     * Compares protocol numbers, not enum declaration order, so the result follows the numbering
     * in the message definition. Only numbers strictly below Inprogress return true; Inprogress
     * itself returns false.
     */
    public boolean beforeInprogress() {
        return status.getNumber() < NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress.getNumber();
    }

    public boolean isInProgress() {
        // True only for Inprogress itself; the MTU, RTT and TCP in-progress stages return false.
        return status == NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Inprogress;
    }
}
