package com.rennebex.netbox.result;

/**
 * Fields are package-private, so only com.rennebex.netbox.result can read them directly.
 */
public class TimeVal {
    long tv_sec; // Seconds.
    int tv_usec; // Microseconds.
}
