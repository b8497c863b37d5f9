/*
 * The two page-turn directions, next and previous.
 */
package com.rennebex.netbox.vperf.result.enums;

public enum PageEvent {
    Next,
    Prev
}
