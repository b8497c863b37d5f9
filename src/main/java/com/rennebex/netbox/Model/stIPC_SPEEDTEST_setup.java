/*
 * Holds speed-test setup values such as URL parts, port and modes as plain fields; size is fixed
 * at 36, and no byte conversion happens here.
 */
package com.rennebex.netbox.Model;

public class stIPC_SPEEDTEST_setup {
    public int nType;
    public String szName; ///< Required by core/profile library
    public int iReserve;

    public int testmode;
    public String url_group;
    public String url_server;
    public String url_path;
    public int url_port;
    public int ntg_mode;
    public int svr_mode;

    public static int size = 36;
}
