package com.rennebex.netbox.Model;

/**
 * eEthFlowControlNum counts the four real modes and must stay last.
 */
public enum eEthFlowControl_1G {
    eEthTx_FlowCtrl,		///< The port handing Tx Flow control
    eEthRx_FlowCtrl,		///< The port handling Rx flow control
    eEthBoth_FlowCtrl,		///< The port handing both Tx/Rx flowcontrol
    eEthNone_FlowCtrl,		///< No flow control
    eEthFlowControlNum	///< The total number of valid flow control
}
