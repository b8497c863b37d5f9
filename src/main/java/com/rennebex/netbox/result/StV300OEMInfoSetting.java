/*
 * Declares an empty Serializable class with no fields or methods.
 */
package com.rennebex.netbox.result;

import java.io.Serializable;

public class StV300OEMInfoSetting implements Serializable {
}
