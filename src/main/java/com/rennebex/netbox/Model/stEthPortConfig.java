package com.rennebex.netbox.Model;

/**
 * Port configuration. _1GPort is created eagerly, while _10gport and type start null.
 */
public class stEthPortConfig {
    public _10GPort _10gport;

    //! Port number configured by user
    public int portid;

    //!< 1G or 10G port setup
    public eEthPortType type;
    public eEthUnlinkControlTx unlinkCtrTx = eEthUnlinkControlTx.eEthUL_ENABLE;

    public stEthPortConfig1GPort _1GPort = new stEthPortConfig1GPort();
    /**
     * Non-static inner class, so an instance needs an enclosing stEthPortConfig. Its fields are
     * package-private.
     */
    public class _10GPort{
        eEthLinkFaultResp lfResp;
        eEth10GMode mode;		///< see 10G mode
        eEth10GWisMode wismode;	///< only meaningful in WAN mode
        eEthFlowControl_10G flowCtr_10G; ///< Flow control
        int clkOffset; 			///< Reference clock offset
    }

    public enum eEthLinkFaultResp {
        eEthRES_DISABLE,
        eEthRES_ENABLE,
        ETH_NUM_OF_RESP		///< The total number
    }

    //! 10G Port mode, LAN/WAN
    public enum eEth10GMode {
        eEthLAN,		///< 10G LAN port
        eEthWAN_WIS,	//10G WAN port
        eEthLAN_BT,		//10G LAN Base-T port
        ETH_NUM_OF_10GMODE
    }
    //! 10G WAN port mode, SDH,SONET
    public enum eEth10GWisMode {
        eSDHMODE,
        eSONETMODE,
        ETH_NUM_OF_10GWISMODE
    }

    //! The 10G flow control setting
    public enum eEthFlowControl_10G {
        eEthFlowCtr_Enable,	///< Flow control enable
        eEthFlowCtr_Disable,	///< Flow control disable
        ETH_NUM_OF_FLOWCTR_10G
    }
}
