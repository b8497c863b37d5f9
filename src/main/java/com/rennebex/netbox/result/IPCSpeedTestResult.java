package com.rennebex.netbox.result;

// Speed utility result for care data.
public class IPCSpeedTestResult {

    // Test utility overall result.
    public IPCPingResult pinginfo = new IPCPingResult();
    /**
     * Both parts are created up front and are non-null on a new object, but their status fields
     * start null.
     */
    public V300FpgaHttpDnInfo downinfo = new V300FpgaHttpDnInfo();
    public V300FpgaHttpUploadInfo upinfo = new V300FpgaHttpUploadInfo();

    // Test utility overall current test stage.
    public int iCurStage;
    public int iReserve;
}
