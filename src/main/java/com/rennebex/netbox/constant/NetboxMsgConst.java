/*
 * Collects string keys for values such as the test port id, menu state, result message and vperf
 * settings; whoever writes and reads a value must use the same constant, so changing a key's text
 * affects both sides.
 */
package com.rennebex.netbox.constant;

public class NetboxMsgConst {

    public static final String TEST_PORT_ID_KEY = "TestPortId";
    public static final String MENU_STATE_KEY = "menuState";

    public static final String RESULT_MSG_KEY = "msg";
    public static final String RESULT_OOKLA_PING_SERVER_CHANGED_KEY = "RESULT_OOKLA_PING_SERVER_CHANGED";

    public static final String PARAM_PAGE_INDEX = "PARAM_PAGE_INDEX";

    public static final String PARAM_SAVE_SETTINGS = "save_settings";

    public static final String PORT_SETUP_SELECT_TYPE = "PORT_SETUP_SELECT_TYPE";

    /**
     * The vperf group covers thresholds, start state, window size, per-stream index and per-stream
     * graph data.
     */
    public static final String PARAM_VPERF_RTT_THRESHOLD = "vperf_rtt_threshold";
    public static final String PARAM_VPERF_THRPT_THRESHOLD = "vperf_thrpt_threshold";
    public static final String PARAM_VPERF_TEST_STARTED = "vperf_test_started";
    public static final String PARAM_VPERF_WINSIZE_CHANGE = "vperf_winsize_change";
    public static final String PARAM_VPERF_PERSTREAM_INDEX_CHANGE = "vperf_perstream_index_change";
    public static final String CURRENT_STREAM_ID = "currentStreamID";
    public static final String PARAM_VPERF_PERSTREAM_DATA = "vperf_perstream_graphs";
}
