package com.rennebex.netbox.Model;

/**
 * Four eEth types followed by two SFP types, with no count entry.
 */
public enum eEthPortType {

eEthPORTTYPE_1G,
        eEthPORTTYPE_2G,
        eEthPORTTYPE_3G,
        eEthPORTTYPE_4G,
        eSfpPORTTYPE_1G,		///< SFP port type
        eSfpPORTTYPE_2G5,		///< SFP port type

}
