/*
 * Lists the Tx unlink-control choices, with a final entry that counts them.
 */
package com.rennebex.netbox.Model;

public enum eEthUnlinkControlTx {
    eEthUL_ENABLE,
    eEthUL_DISABLE,
    ETH_NUM_OF_UNLINKCTRTX
}
