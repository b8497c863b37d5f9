/*
 * String helpers: blank checks and trimming built on one null-or-whitespace test, fixed-decimal
 * float formatting, first-letter capitalization, and a lookup that turns fixed English status and
 * event labels into resource text through App.getLocalizedString. All methods are static and keep
 * no state, so they can be called in any order. main only prints a sample format result.
 */
package com.rennebex.netbox.utils;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

/**
 * Declared abstract with only static members, so it is used without creating instances.
 */
public abstract class StringUtil {
    /**
     * 判断字符串不为合法字符串
     * @param str
     * @return
     */
    public static boolean isBlank(String str) {
        // Null, empty and whitespace-only input are all blank. trim() strips chars up to U+0020,
        // so a string of spaces and tabs is blank, while one holding only a non-breaking space is
        // not.
        return  str == null ? true : str.trim().equals("") ? true : false;
    }

    /**
     * 判断字符串为合法字符串
     * @param str
     * @return
     */
    public static boolean isNotBlank(String str) {
        // Exact inverse of isBlank, so null is never treated as a valid string here.
        return !isBlank(str);
    }

    /**
     * 对合法字符串进行去头去尾操作，对非法字符串返回""
     * @param str
     * @return
     */
    public static String trimIllegal(String str) {
        // Blank input yields the empty string rather than null, so the result is never null; "  ab
        // " becomes "ab".
        if (isBlank(str)) {
            return "";
        } else {
            return str.trim();
        }
    }

    /**
     * @param x float数字
     * @param n 保留小数的位数
     * @return
     */
    public final static String format(float x, int n) {
        // The pattern is built from n, so format(2.456f, 2) uses "%.2f" and returns "2.46" with
        // half-up rounding. String.format uses the default locale, so the decimal separator may be
        // a comma. A negative n produces an invalid pattern, and String.format throws.
        return String.format("%." + n + "f", new Object[] {x});
    }

    /**
     * 首字母大写，其它字母小写
     * @return
     */
    public static String capitalized(String str) {
        // A null str throws NullPointerException here, and an empty string returns "".
        int len = str.length();
        // The capacity equals the input length because the result has exactly as many chars.
        StringBuilder capitalizedStr = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            // Only index 0 is uppercased and every later char lowercased, so "hELLO wORLD" becomes
            // "Hello world"; the whole string is capitalized once, not each word.
            if (i == 0) {
                capitalizedStr.append(Character.toUpperCase(ch));
            } else {
                capitalizedStr.append(Character.toLowerCase(ch));
            }
        }
        return capitalizedStr.toString();
    }

    /**
     * Maps an exact, case-sensitive English label to the text of its string resource. Any label
     * not listed, such as "test done" in lowercase, is returned unchanged. A null str makes the
     * String switch throw NullPointerException.
     */
    public final static String getLocalizedString(String str) {
        switch (str) {
            case "Global":
                // Each case hands a resource id to App.getLocalizedString, and the language of the
                // returned text depends on that method.
                return App.getLocalizedString(R.string.global);
            case "Per Stream":
                return App.getLocalizedString(R.string.per_stream);
            case "Connecting Server":
                return App.getLocalizedString(R.string.connecting_server);
            case "Waiting for Client to connect":
                return App.getLocalizedString(R.string.waiting_for_client_to_connect);
            case "Connecting":
                return App.getLocalizedString(R.string.connecting);
            case "Monitor":
                return App.getLocalizedString(R.string.monitor);
            case "Dual Monitor":
                return App.getLocalizedString(R.string.dual_monitor);
            case "Disabled":
                return App.getLocalizedString(R.string.disabled);
            case "Initiating Test":
                return App.getLocalizedString(R.string.initiating_test);
            case "Test Started":
                return App.getLocalizedString(R.string.test_started);
            case "Inprogress":
                return App.getLocalizedString(R.string.in_progress);
            case "Test Complete":
                return App.getLocalizedString(R.string.test_completed);
            case "Test Done":
                return App.getLocalizedString(R.string.test_done);
            case "Test Failed":
                return App.getLocalizedString(R.string.test_failed);
            case "End Test":
                return App.getLocalizedString(R.string.end_test);
            case "Ethernet System":
                return App.getLocalizedString(R.string.ethernet_system);
            case "Ethernet Loopback":
                return App.getLocalizedString(R.string.ethernet_loopback);
            case "Throughput":
                return App.getLocalizedString(R.string.throughput);
            case "Loss of Signal":
                return App.getLocalizedString(R.string.loss_of_signal);
            case "End of Loss of Signal":
                return App.getLocalizedString(R.string.end_of_loss_of_signal);
            case "LOS Begin":
                return App.getLocalizedString(R.string.los_begin);
            case "LOS End":
                return App.getLocalizedString(R.string.los_end);
            case "Loss of Sync.":
                return App.getLocalizedString(R.string.loss_of_sync);
            case "Bit Errors":
                return App.getLocalizedString(R.string.bit_errors);
            case "CRC Errors":
                return App.getLocalizedString(R.string.crc_errors);
            case "Code Error":
                return App.getLocalizedString(R.string.code_error);
            case "Symbol Errors":
                return App.getLocalizedString(R.string.symbol_errors);
            // "Lost Frames" and the later "Frame Loss" both resolve to R.string.frame_loss, so the
            // two labels show the same text.
            case "Lost Frames":
                return App.getLocalizedString(R.string.frame_loss);
            case "Pattern Loss":
                return App.getLocalizedString(R.string.pattern_loss);
            // Case labels must match the incoming text character for character, including
            // punctuation such as "(ms)<=" here and the trailing dots in "Loss of Sync." and
            // "Pending...".
            case "Service Disruption(ms)<=":
                return App.getLocalizedString(R.string.service_disruption_ms_);
            case "Sync Header":
                return App.getLocalizedString(R.string.sync_header);
            case "Flow Control frames":
                return App.getLocalizedString(R.string.flow_control_frames);
            case "Runt Frames":
                return App.getLocalizedString(R.string.runt_frames);
            case "Jabber Frames":
                return App.getLocalizedString(R.string.jabber_frames);
            case "IP Chk Error":
                return App.getLocalizedString(R.string.ip_chk_error);
            case "UDP/TCP Chk Error":
                return App.getLocalizedString(R.string.udp_tcp_chk_error);
            case "Latency":
                return App.getLocalizedString(R.string.latency);
            case "Frame Loss":
                return App.getLocalizedString(R.string.frame_loss);
            case "Remote Fault Started":
                return App.getLocalizedString(R.string.remote_fault_started);
            case "Remote Fault Ended":
                return App.getLocalizedString(R.string.remote_fault_ended);
            case "Local Fault Started":
                return App.getLocalizedString(R.string.local_fault_started);
            case "Local Fault Ended":
                return App.getLocalizedString(R.string.local_fault_ended);
            case "PCS-LOBL Started":
                return App.getLocalizedString(R.string.pcs_lobl_started);
            case "PCS-LOBL Ended":
                return App.getLocalizedString(R.string.pcs_lobl_ended);
            case "PCS-HI-BER Started":
                return App.getLocalizedString(R.string.pcs_hi_ber_started);
            case "PCS-HI-BER Ended":
                return App.getLocalizedString(R.string.pcs_hi_ber_ended);
            case "TCP Throughput Start":
                return App.getLocalizedString(R.string.tcp_throughput_start);
            case "TCP Throughput Done":
                return App.getLocalizedString(R.string.tcp_throughput_done);
            case "Throughput Start":
                return App.getLocalizedString(R.string.throughput_start);
            case "Throughput Done":
                return App.getLocalizedString(R.string.throughput_done);
            case "MTU Search Start":
                return App.getLocalizedString(R.string.mtu_search_start);
            case "MTU Search Done":
                return App.getLocalizedString(R.string.mtu_search_done);
            case "RTT Search Start":
                return App.getLocalizedString(R.string.rtt_search_start);
            case "RTT Search Done":
                return App.getLocalizedString(R.string.rtt_search_done);
            case "SDT Violation":
                return App.getLocalizedString(R.string.sdt_violation);
            case "RTD Violation":
                return App.getLocalizedString(R.string.rtd_violation);
            case "Burst":
                return App.getLocalizedString(R.string.burst);
            case "Pending...":
                return App.getLocalizedString(R.string.pending);
            case "Idle...":
                return App.getLocalizedString(R.string.idle);
            case "EthLatec":
                return App.getLocalizedString(R.string.ethlatec);
            case "Loop Up":
                return App.getLocalizedString(R.string.loop_up);
            case "Loop Down":
                return App.getLocalizedString(R.string.loop_down);
            case "Block Type":
                return App.getLocalizedString(R.string.block_type);
            case "Test Stopped":
                return App.getLocalizedString(R.string.test_stopped);
            case "Test Aborted":
                return App.getLocalizedString(R.string.test_aborted);
            case "End of Loss of Sync":
                return App.getLocalizedString(R.string.end_of_loss_of_sync);
            case "EtherIP":
                return App.getLocalizedString(R.string.etherip);
            case "End of Pattern Loss":
                return App.getLocalizedString(R.string.end_of_pattern_loss);
            // Unknown labels come back as given, so they appear untranslated instead of causing a
            // failure.
            default:
                return str;
        }
    }

    /**
     * Prints "2.46" under a locale whose decimal separator is a dot.
     */
    public static void main(String[] args) {
        String format = StringUtil.format(2.456f,2);
        System.out.println(format);
    }
}
