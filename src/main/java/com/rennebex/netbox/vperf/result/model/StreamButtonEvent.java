/*
 * The two stream navigation directions, previous and next.
 */
package com.rennebex.netbox.vperf.result.model;

public enum StreamButtonEvent {
    Prev,
    Next
}
