/*
 * Lists the four link-partner states: link down, checking, yes and no.
 */
package com.rennebex.netbox.Model;

public enum eEthPartnerStat {
    eEth_LP_Linkdown,
    eEth_LP_Checking,
    eEth_LP_Yes,
    eEth_LP_No
}
