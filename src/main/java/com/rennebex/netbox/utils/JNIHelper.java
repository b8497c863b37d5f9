/*
 * Declares two static native entry points with identical parameter lists. Each takes model,
 * firmware and serial strings, a milliseconds int, several settings and result objects, arrays of
 * Ethernet port configs and statuses, a start count, a server-info object and an output path, and
 * returns an int. All of the work happens in native code, so these declarations only fix the
 * signatures the native side must match.
 */
package com.rennebex.netbox.utils;

import com.rennebex.netbox.Model.OoklaServerInfo;
import com.rennebex.netbox.Model.STV300ResultADVInfo;
import com.rennebex.netbox.Model.stEthPortConfig;
import com.rennebex.netbox.Model.stEthPortStatus;
import com.rennebex.netbox.Model.stIPC_SPEEDTEST_setup;
import com.rennebex.netbox.Model.stV300_OEMINFO_setting;
import com.rennebex.netbox.result.IPCSpeedTestResult;

public class JNIHelper {

    /**
     * The native symbol is bound by class, method name and parameter types, so renaming or
     * reordering any parameter here leads to UnsatisfiedLinkError when the method is called.
     */
    public static native int onDumpImpl(String ModelName,
                                        String FwVersion,
                                        String SerialNumber,
                                        int milliSeconds,
                                        stV300_OEMINFO_setting oeminfo,
                                        STV300ResultADVInfo adv_info,
                                        stIPC_SPEEDTEST_setup st_speed_setup,
                                        stEthPortConfig[] portConfig,
                                        stEthPortStatus[] portStatus,
                                        IPCSpeedTestResult speedTestResult,
                                        int startCount,
                                        OoklaServerInfo oi,
                                        String outPutPath);

    /**
     * Takes exactly the same arguments as onDumpImpl but binds to a separate native function, so
     * the call site chooses between the two by name.
     */
    public native static int onDumpImpl_chs(String ModelName,
                                            String FwVersion,
                                            String SerialNumber,
                                            int milliSeconds,
                                            stV300_OEMINFO_setting oeminfo,
                                            STV300ResultADVInfo adv_info,
                                            stIPC_SPEEDTEST_setup st_speed_setup,
                                            stEthPortConfig[] portConfig,
                                            stEthPortStatus[] portStatus,
                                            IPCSpeedTestResult speedTestResult,
                                            int startCount,
                                            OoklaServerInfo oi,
                                            String outPutPath);
}
