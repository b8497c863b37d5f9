/*
 * Lists the five line-rate choices, with ordinals running from 0 to 4.
 */
package com.rennebex.netbox.Model;

public enum eEthLineRate {
    eETH_LINERATE_10BT,
    eETH_LINERATE_100BT,
    eETH_LINERATE_1000,
    eETH_LINERATE_2500,
    eETH_LINERATE_10GE
}
