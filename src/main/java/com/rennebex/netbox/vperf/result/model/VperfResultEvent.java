/*
 * Pairs an event time string with its event text, both stored as given.
 */
package com.rennebex.netbox.vperf.result.model;

public class VperfResultEvent {
    public String time;
    public String events;

    public VperfResultEvent(String time, String events) {
        this.time = time;
        this.events = events;
    }
}
