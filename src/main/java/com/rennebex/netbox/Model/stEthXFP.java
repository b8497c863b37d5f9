package com.rennebex.netbox.Model;

/**
 * Every flag defaults to 1 except sync_status, which starts at 0b100, that is 4.
 */
public class stEthXFP {
    public  char LOS = 0b1;///< XFP/SFP is sensing LOS
    public  char tx_ready = 0b1;///< Wan tx ready
    public  char sync_status = 0b100;///< Wan Sync status
    public  char phy_recv_status = 0b1;///< Wan phy Rx/Tx Ready
    public  char reserved = 0b1;
}
