package com.rennebex.netbox.result;

// The http download test result data of FPGA test.
public class V300FpgaHttpDnInfo {
    public long file_size; // http entity content size

    public long downloaded_bytes; // the downloaded bytes.

    /**
     * Null until assigned; no initial state is set.
     */
    public V300FpgaDnStatus status; // http download status.
    public int pro_type; // report to user, pro_type: 0 for http; 1 for https。
    public int host_type; // report to user, host_type: 0 for ipv4, 1 for ipv6.

    public int  instant_v_max;// in mbps, not micro bps.  max download speed.
    public int  instant_v_min; // in mbps, not micro bps. min download speed.
    public int  instant_v_cur; // in mbps, not micro bps. current download speed
    public int  average_v; // in mbps, not micro bps. average download speed
    public long start_time; // eth mode, blaster mode started time. in seconds.  the value will not be changed during test running, even test is stopped.
    public long end_time; // eth mode, blaster mode end time.
    /**
     * These times are marked as seconds, while V300FpgaHttpUploadInfo marks its times as
     * milliseconds. Convert the units before comparing the two.
     */
    public int  connection_time; // unit second. connected time for TCP connection，set to zero outside
    public int  head_response_time; // unit second. response time for TCP connection，set to zero outside.
    public int  data_trans_time; // unit second.
    public int  pause_frame;

    public int  tx_linerate_min; // unit Kbps
    public int  tx_linerate_max; // unit Kbps
    public int  tx_linerate_avg; // unit Kbps
    public int  tx_linerate_cur;
    /**
     * Totals are long because they count bits. For example, 1 Gbps for 10 s is 10,000,000,000
     * bits, which is beyond int range.
     */
    public long tx_linerate_total; // in bits

    public int  rx_linerate_min; // unit Kbps
    public int  rx_linerate_max; // unit Kbps
    public int  rx_linerate_avg; // unit Kbps
    public int  rx_linerate_cur;
    public long rx_linerate_total; // in bits

    public int  with_tx_linerate; // bool, fill it with false when not supported
    public int  with_rx_linerate; // bool, fill it with false when not supported

    public int  addr_resolve_time;
    /**
     * Non-null on a new object even before a server address is filled in.
     */
    public String server_str_ip = "0.0.0.0"; // server IP address, in string format
}
