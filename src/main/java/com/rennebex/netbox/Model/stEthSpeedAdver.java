package com.rennebex.netbox.Model;

/**
 * Each flag is a char where 1 means advertised, so all six speeds are advertised by default.
 * reserved starts at 2.
 */
public class stEthSpeedAdver {
    public char reserved = 0b10;
    public char H_10M = 0b1;///< Link half duplex 10M advertisement. TRUE when advertised, FALSE when not
    public char F_10M = 0b1;///< Link full duplex 10M advertisement. TRUE when advertised, FALSE when not
    public char H_100M = 0b1;///< Link half duplex 100M advertisement. TRUE when advertised, FALSE when not
    public char F_100M = 0b1;///< Link full duplex 100M advertisement. TRUE when advertised, FALSE when not
    public char H_1000M = 0b1;///< Link half duplex 1000M advertisement. TRUE when advertised, FALSE when not
    public char F_1000M = 0b1;///< Link full duplex 1000M advertisement. TRUE when advertised, FALSE when not

}
