package com.rennebex.netbox.Model;

/**
 * eEth_DUPMODE_COUNT counts the real modes and must stay last.
 */
public enum eEthDuplexMode {
    eEth_DUPMODE_Half,
    eEth_DUPMODE_Full,
    eEth_DUPMODE_COUNT		///< The number of supported duplex mode
}
