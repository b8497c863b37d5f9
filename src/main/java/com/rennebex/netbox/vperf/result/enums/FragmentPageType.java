/*
 * Names the three TCP result pages: main, monitoring and graph.
 */
package com.rennebex.netbox.vperf.result.enums;

public enum FragmentPageType {
    TCP_MAIN,
    TCP_MONITORING,
    TCP_GRAPH
}
