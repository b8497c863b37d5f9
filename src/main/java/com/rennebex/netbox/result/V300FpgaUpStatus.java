/*
 * Numbers the states of an HTTP upload test with codes 0 to 15, the type held in
 * V300FpgaHttpUploadInfo.status. getNumber and forNumber convert between a constant and its code,
 * and the _VALUE ints repeat the codes for plain int use. STATUS_FILE_NOT_FOUND takes code 1, so
 * the shared names sit one step higher than in V300FpgaDnStatus. For example, STATUS_RESOLVING is
 * 2 here but 1 there, so a code from one enum must not go to the other's forNumber.
 */
package com.rennebex.netbox.result;

// Define the http upload device status item.
public enum V300FpgaUpStatus {
    /**
     * The codes follow the order of the constants, so each code equals the constant's ordinal;
     * STATUS_POST at 8 has no counterpart in the download states.
     */
    STATUS_INIT(0), STATUS_FILE_NOT_FOUND(1), STATUS_RESOLVING(2), STATUS_RESOLVED(3), STATUS_RESOLVE_FAILED(4), STATUS_CONECTING(5), STATUS_CONECTED(6), STATUS_CONECT_FAILED(7), STATUS_POST(8), STATUS_GET_RESPONSED(9), STATUS_GET_RESPONSE_FAILED(10), STATUS_UPLOADING(11), STATUS_UPLOAD_DONE(12), STATUS_UPLOAD_FAILED(13), STATUS_STOP(14), STATUS_STOPPING(15);
    private final int value;

    /**
     * Each _VALUE int must equal the code of the constant with the matching name and the matching
     * case in forNumber.
     */
    public final static int V300_FPGA_UP_STATUS_INIT_VALUE = 0;
    public final static int V300_FPGA_UP_STATUS_FILE_NOT_FOUND_VALUE = 1;
    public final static int V300_FPGA_UP_STATUS_RESOLVING_VALUE = 2;
    public final static int V300_FPGA_UP_STATUS_RESOLVED_VALUE = 3;
    public final static int V300_FPGA_UP_STATUS_RESOLVE_FAILED_VALUE = 4;
    public final static int V300_FPGA_UP_STATUS_CONECTING_VALUE = 5;
    public final static int V300_FPGA_UP_STATUS_CONECTED_VALUE = 6;
    public final static int V300_FPGA_UP_STATUS_CONECT_FAILED_VALUE = 7;
    public final static int V300_FPGA_UP_STATUS_POST_VALUE = 8;
    public final static int V300_FPGA_UP_STATUS_GET_RESPONSED_VALUE = 9;
    public final static int V300_FPGA_UP_STATUS_GET_RESPONSE_FAILED_VALUE = 10;
    public final static int V300_FPGA_UP_STATUS_UPLOADING_VALUE = 11;
    public final static int V300_FPGA_UP_STATUS_UPLOAD_DONE_VALUE = 12;
    public final static int V300_FPGA_UP_STATUS_UPLOAD_FAILED_VALUE = 13;
    public final static int V300_FPGA_UP_STATUS_STOP_VALUE = 14;
    public final static int V300_FPGA_UP_STATUS_STOPPING_VALUE = 15;


    V300FpgaUpStatus(int value) {
        this.value = value;
    }

    public final int getNumber() {
        return value;
    }

    /**
     * Walks the codes in order: 8 gives STATUS_POST and 12 gives STATUS_UPLOAD_DONE. Any code
     * outside 0 to 15, such as 16 or -1, gives null, so callers must check before using the
     * result.
     */
    public static V300FpgaUpStatus forNumber(int value) {
        switch (value) {
            case 0:
                return STATUS_INIT;
            case 1:
                return STATUS_FILE_NOT_FOUND;
            case 2:
                return STATUS_RESOLVING;
            case 3:
                return STATUS_RESOLVED;
            case 4:
                return STATUS_RESOLVE_FAILED;
            case 5:
                return STATUS_CONECTING;
            case 6:
                return STATUS_CONECTED;
            case 7:
                return STATUS_CONECT_FAILED;
            case 8:
                return STATUS_POST;
            case 9:
                return STATUS_GET_RESPONSED;
            case 10:
                return STATUS_GET_RESPONSE_FAILED;
            case 11:
                return STATUS_UPLOADING;
            case 12:
                return STATUS_UPLOAD_DONE;
            case 13:
                return STATUS_UPLOAD_FAILED;
            case 14:
                return STATUS_STOP;
            case 15:
                return STATUS_STOPPING;
            default:
                return null;
        }
    }
}
