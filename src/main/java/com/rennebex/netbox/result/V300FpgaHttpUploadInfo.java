package com.rennebex.netbox.result;

// The http upload test result data of FPGA test.
public class V300FpgaHttpUploadInfo{

    public long file_size; // http entity content size

    public long uploaded_bytes; // the uploaded bytes.

    /**
     * Null until assigned; no initial state is set.
     */
    public V300FpgaUpStatus status;

    /**
     * Speeds are long here but int in V300FpgaHttpDnInfo, so copying between the two can need a
     * narrowing cast.
     */
    public long instant_v_max;// in mbps, not micro bps.  max upload speed.
    public long instant_v_min; // in mbps, not micro bps. min upload speed.
    public long instant_v_cur; // in mbps, not micro bps. current upload speed

    public long average_v; // in mbps, not micro bps. average upload speed

    public long start_time; // eth mode, blaster mode started time. in seconds.  the value will not be changed during test running, even test is stopped.
    public long end_time; // eth mode, blaster mode end time.

    /**
     * Milliseconds here, while V300FpgaHttpDnInfo marks the same fields as seconds.
     */
    public int  connection_time; // unit millisec. connected time for TCP connection. stop time if connected

    public int  head_response_time; // unit millisec. response time for TCP connection，set to zero outside.

    public int  data_trans_time; // unit millisec.

    public int  pause_frame;

    public int  tx_linerate_min; // unit Kbps
    public int  tx_linerate_max; // unit Kbps
    public int  tx_linerate_avg; // unit Kbps
    public int  tx_linerate_cur;
    public long tx_linerate_total; // in bits

    public int  rx_linerate_min; // unit Kbps
    public int  rx_linerate_max; // unit Kbps
    public int  rx_linerate_avg; // unit Kbps
    public int  rx_linerate_cur;
    /**
     * Long because this counts bits. For example, 1 Gbps for 10 s is 10,000,000,000 bits, which
     * exceeds int range.
     */
    public long rx_linerate_total; // in bits

    public int  with_tx_linerate; // bool, fill it with false when not supported
    public int  with_rx_linerate; // bool, fill it with false when not supported

    public int  addr_resolve_time; // unit millisec.

    /**
     * Created eagerly, so both are non-null on a new object. Their fields are package-private.
     */
    public TimeVal trans_start_time = new TimeVal();  // transferring start time: when get a valid response
    public TimeVal trans_time_last = new TimeVal(); // the time of last transmitting data.

    public int pro_type; // http mode, 0 for http; 1 for https

    public String server_str_ip = "0.0.0.0"; // server IP address, in string format
}
