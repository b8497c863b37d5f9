package com.rennebex.netbox.Model;

/**
 * 1G port settings. The enum fields start null, and speedAdv starts with every speed advertised.
 */
public class stEthPortConfig1GPort  {

    public eEthPortMode mode_1G;
    public eEthLineRate speed;      ///< Port local-link speed for 1G port
    public eEthDuplexMode duplex;		///< see duplex mode
    public eEthMDIMode MDI;		///< port MDI mode, Auto-MDIX, MDIX and MDI
    public eEthAutoNego autoNego;    ///< enable or disable auto negotiation
    public eEthFlowControl_1G flowCtr_1G;	///< Flow control
    public stEthSpeedAdver speedAdv = new stEthSpeedAdver();///< link speed advertisement
    public short clkOffset_1G; 	///< Reference clock offset
    public char master_slave;      ///< port master/slave role
    public char clkOffsetSwich;         ///< If False, no adjust clock offset
}
