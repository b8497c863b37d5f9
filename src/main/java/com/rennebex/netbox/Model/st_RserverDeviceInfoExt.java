/*
 * Extends the 209-byte device record with a 32-byte supervisor ID at offsets 209-240, 241 bytes in
 * total, and converts it both ways. Writing clamps each string to its slot width by char count and
 * keeps the low byte of each char. Reading decodes each slot with the default charset and cuts it
 * at the first zero if there is one, so full-width values are read back whole.
 * st_TestsetAllCheckInfo embeds this record right after its server info.
 */
package com.rennebex.netbox.Model;

public class st_RserverDeviceInfoExt {
    public char cDeviceType;
    public String szSerialNum;
    public byte[] Mac = new byte[6];
    public byte[] CMMac = new byte[6];
    public String szVersion;

    public String szTechID;
    public String TechnicianName;

    public String szCompany;

    public String szSupervisorID;

    /**
     * The sum is 241. The order of the terms differs from the slot order, but both methods use
     * fixed literal offsets.
     */
    public static int size = 1 + 16 + 6 + 6 + 128 + 16 + 20 + 16 + 32;

    public byte[] getRserverDeviceInfoExtToByte() {
        byte[] bybuf = null;

        try {
            bybuf = new byte[size];

            // Only the low 8 bits are kept. load sign-extends them, so 0x80 reads back as 0xFF80.
            bybuf[0] = (byte) this.cDeviceType;

            // serial number up to company are only written when a serial number is set
            if (this.szSerialNum != null) {
                if (this.szSerialNum.length() != 0) {
                    this.szSerialNum.getBytes(0, this.szSerialNum.length() > 16 ? 16 : this.szSerialNum.length(), bybuf, 1);
                }

                if (this.Mac != null) {
                    // The copy length is the array's own length, so Mac must stay 6 bytes to fit
                    // slot 17-22, and CMMac likewise for 23-28.
                    System.arraycopy(this.Mac, 0, bybuf, 17, this.Mac.length);
                }

                if (this.CMMac != null) {
                    System.arraycopy(this.CMMac, 0, bybuf, 23, this.CMMac.length);
                }

                if (this.szVersion != null && this.szVersion.length() != 0) {
                    this.szVersion.getBytes(0, (this.szVersion.length() > 128 ? 128 : this.szVersion.length()), bybuf, 29);
                }

                if (this.szTechID != null && this.szTechID.length() != 0) {
                    this.szTechID.getBytes(0, this.szTechID.length() > 16 ? 16 : this.szTechID.length(), bybuf, 29 + 128);
                }

                if (this.TechnicianName != null && this.TechnicianName.length() != 0) {
                    this.TechnicianName.getBytes(0, (this.TechnicianName.length() > 16 ? 16 : this.TechnicianName.length()), bybuf, 29 + 128 + 16);
                }

                if (this.szCompany != null && this.szCompany.length() != 0) {
                    this.szCompany.getBytes(0, (this.szCompany.length() > 20 ? 20 : this.szCompany.length()), bybuf, 29 + 128 + 16 + 16);
                }
            }

            // Unlike the fields above, the supervisor ID is written even when szSerialNum is null.
            // A record with only a supervisor set has zeros in bytes 1-208, with the type in byte
            // 0.
            if (this.szSupervisorID != null && this.szSupervisorID.length() != 0) {
                this.szSupervisorID.getBytes(0, (this.szSupervisorID.length() > 32 ? 32 : this.szSupervisorID.length()), bybuf, 29 + 128 + 16 + 16 + 20);
            }

        } catch (Exception ex) {
            bybuf = null;

        }

        return bybuf;
    }

    /**
     * buf must hold at least 241 bytes. Each string slot ends at its first zero byte, or at the
     * end of the slot.
     */
    public static st_RserverDeviceInfoExt load(byte[] buf) {
        st_RserverDeviceInfoExt s = new st_RserverDeviceInfoExt();
        s.cDeviceType = (char) buf[0];
        s.szSerialNum = new String(buf, 1, 16);
        if (s.szSerialNum.indexOf(0) >= 0)
            s.szSerialNum = s.szSerialNum.substring(0, s.szSerialNum.indexOf(0));

        System.arraycopy(buf, 17, s.Mac, 0, 6);  //17 ~ 22
        System.arraycopy(buf, 23, s.CMMac, 0, 6); //23 ~ 28

        s.szVersion = new String(buf, 29, 128);
        if (s.szVersion.indexOf(0) >= 0)
            s.szVersion = s.szVersion.substring(0, s.szVersion.indexOf(0));

        s.szTechID = new String(buf, 157, 16);
        if (s.szTechID.indexOf(0) >= 0)
            s.szTechID = s.szTechID.substring(0, s.szTechID.indexOf(0));

        s.TechnicianName = new String(buf, 173, 16);
        if (s.TechnicianName.indexOf(0) >= 0)
            s.TechnicianName = s.TechnicianName.substring(0, s.TechnicianName.indexOf(0));

        s.szCompany = new String(buf, 189, 20);
        if (s.szCompany.indexOf(0) >= 0)
            s.szCompany = s.szCompany.substring(0, s.szCompany.indexOf(0));

        // A 32-char ID written by getRserverDeviceInfoExtToByte leaves no zero in the slot, so
        // indexOf is -1 and all 32 chars are kept.
        s.szSupervisorID = new String(buf, 209, 32);
        if (s.szSupervisorID.indexOf(0) >= 0)
            s.szSupervisorID = s.szSupervisorID.substring(0, s.szSupervisorID.indexOf(0));

        return s;
    }
}
