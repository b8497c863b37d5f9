/*
 * Packs a frame header into a fixed 72-byte array by writing each field in turn at a running
 * offset.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public final class FRAMEHEAD {
    public final static int TOTAL_LENGTH = 72;
    public byte[] AppID = new byte[12];
    public byte[] TIP = new byte[20];
    public int TPort;
    public byte[] SIP = new byte[20];
    public int SPort;
    public short Dlen;
    public short IPPNum;
    public short IPPNo;
    public byte CType;
    public byte Flag;
    public int ulChkSum;

    /**
     * The offsets are AppID 0, TIP 12, TPort 32, SIP 36, SPort 56, Dlen 60, IPPNum 62, IPPNo 64,
     * CType 66, Flag 67 and ulChkSum 68. These add up as 12+20+4+20+4+2+2+2+1+1+4 = 72, which only
     * holds while the arrays keep their 12/20/20 lengths. Dlen is the only field written with the
     * extra true argument to shortToBytes.
     */
    public byte[] toBytes() {
        byte[] byteArray = new byte[TOTAL_LENGTH];
        int currentPos = 0;
        if (this.AppID != null) {
            System.arraycopy(this.AppID, 0, byteArray, 0, this.AppID.length);
        }
        currentPos += this.AppID.length;
        if (this.TIP != null) {
            System.arraycopy(this.TIP, 0, byteArray, currentPos, this.TIP.length);
        }
        currentPos += this.TIP.length;
        DataConverter.intToBytes(byteArray, currentPos, this.TPort);
        currentPos += 4;
        if (this.SIP != null) {
            System.arraycopy(this.SIP, 0, byteArray, currentPos, this.SIP.length);
        }
        currentPos += this.SIP.length;
        DataConverter.intToBytes(byteArray, currentPos, this.SPort);
        currentPos += 4;
        DataConverter.shortToBytes(byteArray, currentPos, this.Dlen, true);
        currentPos += 2;
        DataConverter.shortToBytes(byteArray, currentPos, this.IPPNum);
        currentPos += 2;
        DataConverter.shortToBytes(byteArray, currentPos, this.IPPNo);
        currentPos += 2;
        byteArray[currentPos] = this.CType;
        currentPos += 1;
        byteArray[currentPos] = this.Flag;
        currentPos += 1;
        DataConverter.intToBytes(byteArray, currentPos, this.ulChkSum);
        return byteArray;
    }
}
