/*
 * Lists the PPPoE authorization choices: PAP, CHAP or both.
 */
package com.rennebex.netbox.Model;

public enum PPPoeAuthorizationEnum {
    PAP,
    CHAP,
    PAP_CHAP
}
