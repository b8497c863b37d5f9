package com.rennebex.netbox.Model;

/**
 * Same speed flags as stEthSpeedAdver, plus a remote fault flag; all flags default to 1.
 * PartnerAck starts null.
 */
public class stLinkPartnerAdver {
    public  eEthPartnerStat PartnerAck;      ///< Link partner acknowledge status
    public  char reserved = 0b1;

    public  char H_10M = 0b1;      ///< Link half duplex 10M advertisement. TRUE when advertised, FALSE when not
    public  char F_10M  = 0b1;   ///< Link full duplex 10M advertisement. TRUE when advertised, FALSE when not
    public  char H_100M  = 0b1;///< Link half duplex 100M advertisement. TRUE when advertised, FALSE when not
    public  char F_100M  = 0b1; ///< Link full duplex 100M advertisement. TRUE when advertised, FALSE when not
    public  char H_1000M  = 0b1;///< Link half duplex 1000M advertisement. TRUE when advertised, FALSE when not
    public  char F_1000M  = 0b1;///< Link full duplex 1000M advertisement. TRUE when advertised, FALSE when not
    public  char RemoteFault  = 0b1;///< Indicates remote fault in the link from link partner
}
