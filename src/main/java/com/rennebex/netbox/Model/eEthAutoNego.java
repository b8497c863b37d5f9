/*
 * Lists the auto-negotiation choices, with a final entry that counts them.
 */
package com.rennebex.netbox.Model;

public enum eEthAutoNego {

    eEthAN_ENABLE,
    eEthAN_DISABLE,
    ETH_NUM_OF_AUTONEGO
}
