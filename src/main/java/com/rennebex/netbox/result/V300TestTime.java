package com.rennebex.netbox.result;

/**
 * Each IPCPingResult creates its own instance, so results share no timing state.
 */
public class V300TestTime {
    public long time_start; // test set start time, in seconds
    public int time_elapse; //the test last time, for download version, it's short.
}
