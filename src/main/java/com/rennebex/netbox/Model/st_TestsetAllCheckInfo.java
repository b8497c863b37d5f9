/*
 * Bundles a device's full check state into one buffer and back: a status byte, server info,
 * extended device info, admin setting, lock flag, software version, org chart status and org chart
 * info. Both directions walk the nested records in the same order. Each advances an offset by
 * every record's static size and hands that slice to the record's own serializer or load. The
 * status sits in byte 0 ahead of three zero bytes, server info starts at 4 and device info at 128.
 */
package com.rennebex.netbox.Model;

import java.util.Arrays;

public class st_TestsetAllCheckInfo {

    /**
     * Ordinals follow declaration order, 0 for Unregistered through 8 for UnregisterFailed, so
     * inserting a constant shifts every later value.
     */
    public enum DeviceStatus {
        Unregistered, //0x00
        RegisteredAuthorized, //0x01
        RegisteredUnauthorized, //0x02
        RegisteredRMA,
        Unknown,
        RegisterSucceed,
        RegisterFailed,
        UnregisterSucceed,
        UnregisterFailed
    }

    public st_SyncServerInfo ServerInfo;

    public st_RserverDeviceInfoExt DeviceInfo;

    public st_AdminSetting AdminMode;

    public char LockRegistration;

    public st_CurrentVersion SWVersion;

    public st_OrgChartStatus OrgChartStatus;

    public st_OrgChartInfo OrgChartInfo;

    /**
     * The default 0xFFFF becomes byte 0xFF when written, and load sign-extends it back to 0xFFFF.
     * Only values 0-0x7F and 0xFF80-0xFFFF survive the round trip unchanged.
     */
    public char RegisterStatus = (char) 0xFFFF;

    /**
     * One status byte, 3 pad bytes, the nested records, and one lock-registration byte. The order
     * must match both getSyncServerInfoToByte and load.
     */
    public static int size = 4
            + st_SyncServerInfo.size
            + st_RserverDeviceInfoExt.size
            + st_AdminSetting.size
            + 1
            + st_CurrentVersion.size
            + st_OrgChartStatus.size
            + st_OrgChartInfo.size
            ;


    public byte[] getSyncServerInfoToByte()
    {
        byte[] bybuf = null;

        try
        {
            // Any null nested field, or a nested serializer that returns null, makes a call below
            // throw. The catch then returns null for the whole buffer.
            bybuf = new byte[size];
            bybuf[0] = (byte)RegisterStatus;

            int nFindLength = 0;
            int nCopyLength = 0;
            // Bytes 1-3 are never written and stay zero.
            System.arraycopy(this.ServerInfo.getSyncServerInfoToByte(), 0, bybuf, 4, st_SyncServerInfo.size);
            // This is 4 + 124 = 128, the start of the device info.
            nFindLength += 4 + st_SyncServerInfo.size;

            nCopyLength = st_RserverDeviceInfoExt.size;
            System.arraycopy(this.DeviceInfo.getRserverDeviceInfoExtToByte(), 0, bybuf, nFindLength, nCopyLength);
            // Device info occupies 128-368 (241 bytes), so the admin setting begins at 369.
            nFindLength += nCopyLength;

            nCopyLength = st_AdminSetting.size;
            System.arraycopy(this.AdminMode.getAdminSettingToByte(), 0, bybuf, nFindLength, nCopyLength);
            nFindLength += nCopyLength;

            // Only the low 8 bits of LockRegistration are stored.
            bybuf[nFindLength] = (byte)LockRegistration;
            nFindLength += 1;

            nCopyLength = st_CurrentVersion.size;
            System.arraycopy(this.SWVersion.getCurrentVersionToByte(), 0, bybuf, nFindLength, nCopyLength);
            nFindLength += nCopyLength;

            nCopyLength = st_OrgChartStatus.size;
            System.arraycopy(this.OrgChartStatus.getOrgChartStatusToByte(), 0, bybuf, nFindLength, nCopyLength);
            nFindLength += nCopyLength;

            nCopyLength = st_OrgChartInfo.size;
            // No offset update follows this last slice because nothing comes after it; its end
            // equals size.
            System.arraycopy(this.OrgChartInfo.getOrgChartInfoToByte(), 0, bybuf, nFindLength, nCopyLength);
        }
        catch (Exception ex) {
            bybuf = null;
        }

        return bybuf;
    }

    public static st_TestsetAllCheckInfo load(byte[] bybuf) {
        st_TestsetAllCheckInfo info = new st_TestsetAllCheckInfo();

        // This is sign extension: a status byte of 0xFF comes back as 0xFFFF.
        info.RegisterStatus = (char) bybuf[0];
        int nIndex = 4;
        int nReadLen = 0;

        // Server Info
        nReadLen = st_SyncServerInfo.size;
        // copyOfRange gives each load its own slice. It zero-pads the slice if bybuf ends early
        // but throws if nIndex is already past the end. The direct reads of byte 0 and of the lock
        // byte also throw on a short buffer.
        info.ServerInfo = st_SyncServerInfo.load(Arrays.copyOfRange(bybuf, nIndex, nIndex + nReadLen));
        nIndex += nReadLen;

        // DeviceInfo
        nReadLen = st_RserverDeviceInfoExt.size;
        info.DeviceInfo = st_RserverDeviceInfoExt.load(Arrays.copyOfRange(bybuf, nIndex, nIndex + nReadLen));
        nIndex += nReadLen;

        // AdminMode setting
        nReadLen = st_AdminSetting.size;
        info.AdminMode = st_AdminSetting.load(Arrays.copyOfRange(bybuf, nIndex, nIndex + nReadLen));
        nIndex += nReadLen;

        // Registration setting
        info.LockRegistration = (char) bybuf[nIndex];
        nIndex += 1;

        // Software Version
        nReadLen = st_CurrentVersion.size;
        info.SWVersion = st_CurrentVersion.load(Arrays.copyOfRange(bybuf, nIndex, nIndex + nReadLen));
        nIndex += nReadLen;

        // OrgChart Status
        nReadLen = st_OrgChartStatus.size;
        info.OrgChartStatus = st_OrgChartStatus.load(Arrays.copyOfRange(bybuf, nIndex, nIndex + nReadLen));
        nIndex += nReadLen;

        nReadLen = st_OrgChartInfo.size;
        info.OrgChartInfo = st_OrgChartInfo.load(Arrays.copyOfRange(bybuf, nIndex, nIndex + nReadLen));
        nIndex += nReadLen;

        return info;
    }
}
