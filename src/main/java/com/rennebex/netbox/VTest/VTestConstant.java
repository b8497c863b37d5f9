/*
 * Holds a shared speed constant of 1000 as a double.
 */
package com.rennebex.netbox.VTest;

public interface VTestConstant {

    double SPEED_1000 = 1000D;
}
