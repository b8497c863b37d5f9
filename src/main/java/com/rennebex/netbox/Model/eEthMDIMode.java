package com.rennebex.netbox.Model;

/**
 * Two forced modes and one automatic mode; unlike most sibling enums there is no count entry.
 */
public enum eEthMDIMode {

    eEth_MANUAL_MDI,    ///< MDI forced manually
    eEth_MANUAL_MDIX,   ///< MDIX forced manually
    eEth_AUTO_MDIX,     ///< Auto MDIX

}
