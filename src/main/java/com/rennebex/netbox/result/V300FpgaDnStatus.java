/*
 * Numbers the states of an HTTP download test with codes 0 to 14, the type held in
 * V300FpgaHttpDnInfo.status. getNumber and forNumber convert between a constant and its code. The
 * V300_FPGA_DN_STATUS_ ints repeat each code for places that need a plain int or a switch label.
 * The codes follow the order of the constants, so each code equals the constant's ordinal.
 */
package com.rennebex.netbox.result;

// Define the http download device status item.
public enum V300FpgaDnStatus {
    /**
     * Code 14 is reached through the name DN_STATUS_STOPING, unlike the STATUS_ prefix of the
     * others; its int twin is V300_FPGA_DN_STATUS_STOPING.
     */
    STATUS_INIT(0), STATUS_RESOLVING(1), STATUS_RESOLVED(2), STATUS_RESOLVE_FAILED(3), STATUS_CONECTING(4), STATUS_CONECTED(5), STATUS_CONECT_FAILED(6), STATUS_GET_RESPONSING(7), STATUS_GET_RESPONSED(8), STATUS_GET_RESPONSE_FAILED(9), STATUS_DOWNLOADING(10), STATUS_DOWNLOAD_DONE(11), STATUS_DOWNLOAD_FAILED(12), STATUS_STOP(13),DN_STATUS_STOPING(14);
    /**
     * The code given to the constructor, fixed for each constant and returned by getNumber.
     */
    private final int value;



    /**
     * Each int must equal the code of the constant with the matching name; forNumber uses the same
     * numbers, so changing one means changing all three places.
     */
    public final static int  V300_FPGA_DN_STATUS_INIT = 0;
    public final static int  V300_FPGA_DN_STATUS_RESOLVING = 1;
    public final static int  V300_FPGA_DN_STATUS_RESOLVED = 2;
    public final static int  V300_FPGA_DN_STATUS_RESOLVE_FAILED = 3;
    public final static int  V300_FPGA_DN_STATUS_CONECTING = 4;
    public final static int  V300_FPGA_DN_STATUS_CONECTED = 5;
    public final static int  V300_FPGA_DN_STATUS_CONECT_FAILED = 6;
    public final static int  V300_FPGA_DN_STATUS_GET_RESPONSING = 7;
    public final static int  V300_FPGA_DN_STATUS_GET_RESPONSED = 8;
    public final static int  V300_FPGA_DN_STATUS_GET_RESPONSE_FAILED = 9;
    public final static int  V300_FPGA_DN_STATUS_DOWNLOADING = 10;
    public final static int  V300_FPGA_DN_STATUS_DOWNLOAD_DONE = 11;
    public final static int  V300_FPGA_DN_STATUS_DOWNLOAD_FAILED = 12;
    public final static int  V300_FPGA_DN_STATUS_STOP = 13;//Test not start or already stopped.
    public final static int  V300_FPGA_DN_STATUS_STOPING = 14;//During to stop.

    V300FpgaDnStatus(int value) {
        this.value = value;
    }

    public final int getNumber() {
        return value;
    }
    /**
     * Walks the codes in order: 11 gives STATUS_DOWNLOAD_DONE and 14 gives DN_STATUS_STOPING. Any
     * code outside 0 to 14, such as 15 or -1, gives null, so callers need a null check.
     */
    public static V300FpgaDnStatus forNumber(int value) {
        switch (value) {
            case 0:
                return STATUS_INIT;
            case 1:
                return STATUS_RESOLVING;
            case 2:
                return STATUS_RESOLVED;
            case 3:
                return STATUS_RESOLVE_FAILED;
            case 4:
                return STATUS_CONECTING;
            case 5:
                return STATUS_CONECTED;
            case 6:
                return STATUS_CONECT_FAILED;
            case 7:
                return STATUS_GET_RESPONSING;
            case 8:
                return STATUS_GET_RESPONSED;
            case 9:
                return STATUS_GET_RESPONSE_FAILED;
            case 10:
                return STATUS_DOWNLOADING;
            case 11:
                return STATUS_DOWNLOAD_DONE;
            case 12:
                return STATUS_DOWNLOAD_FAILED;
            case 13:
                return STATUS_STOP;
            case 14:
                return DN_STATUS_STOPING;
            default:
                return null;
        }
    }
}
