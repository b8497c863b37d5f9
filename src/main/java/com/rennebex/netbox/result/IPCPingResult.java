package com.rennebex.netbox.result;

import java.net.Inet4Address;
import java.net.Inet6Address;

/**
 * Ping result. Only one destination address family applies at a time, and use_inet6 says which.
 */
public class IPCPingResult {

    /**
     * Starts at em_step_unknown, so a new result never holds a null step.
     */
    public MeasStepType overall_step = MeasStepType.em_step_unknown;

    public int rtp_max;// the reply time maximum of blaster. ms
    public int rtp_min;// the reply time minimum of blaster. ms
    public int rtp_avg;// the reply time average of blaster.
    public int rtp_cur;// the reply time current of blaster.

    public Inet4Address dst_addr4;
    public Inet6Address dst_addr6;

    public int use_inet6; // for parser show message, 0:Use Ipv4. 1:Use Ipv6.

    public int pkt_recv;
    public int pkt_sent;
    public int pkt_dup;
    public int pkt_miss;
    public int test_running; // Indicate the test is running (TRUE) or not.

    public int pkt_unreach_net; // The net is missing.
    public int pkt_unreach_host; // The host is missing.
    public int pkt_unreach_port; // The port reach fail.

    // If fail to get the IP address by the URL value from server configuration,
    // the value of dns_fail will be increased
    public int dns_fail;


    public Inet4Address mInet4Address;

    /**
     * Created eagerly, so test_time is non-null on a new result and is not shared with other
     * results.
     */
    public V300TestTime test_time = new V300TestTime();
}
