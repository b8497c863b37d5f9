/*
 * Lists the two port modes, with a final entry that holds their count.
 */
package com.rennebex.netbox.Model;

public enum eEthPortMode  {

    eEth_PORTMODE_BT,
    eEth_PORTMODE_FX,
    ETH_NUM_OF_PORT_MODE

}
