/*
 * Packs a result's descriptive text fields and a language code into one fixed 588-byte record.
 * Each string is encoded in the platform default charset and copied into its own zero-filled slot
 * at a fixed offset, cut to the slot width. The language code's ordinal fills the last four bytes
 * through DataConverter.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_ResultDetailInfo
{
    public String name;

    public String job_id;

    public String location;

    public String comment;

    public String account_id;

    public String node_id;

    public String Lat;

    public String Longt;

    public String Alt;

    public String clientInfo;

    public st_LanguageCode languageCode;

    /**
     * Slots are name 0-255, job_id 256-277, location 278-309, comment 310-341, account_id 342-363,
     * node_id 364-395, Lat 396-415, Longt 416-435, Alt 436-455, clientInfo 456-583 and the ordinal
     * at 584-587. A value that exactly fills its slot leaves no zero after it. A longer value is
     * cut: a 40-byte location keeps only its first 32 bytes.
     */
    public byte[] getBytes() {
        byte[] bybuf = null;
        try
        {
            bybuf = new byte[588];

            if (name != null) {
                System.arraycopy(name.getBytes(), 0, bybuf, 0, Math.min(name.getBytes().length, 256));
            }

            if (job_id != null) {
                System.arraycopy(job_id.getBytes(), 0, bybuf, 256, Math.min(job_id.getBytes().length, 22));
            }

            if (location != null) {
                System.arraycopy(location.getBytes(), 0, bybuf, 278, Math.min(location.getBytes().length, 32));
            }

            if (comment != null) {
                System.arraycopy(comment.getBytes(), 0, bybuf, 310, Math.min(comment.getBytes().length, 32));
            }

            if (account_id != null) {
                System.arraycopy(account_id.getBytes(), 0, bybuf, 342, Math.min(account_id.getBytes().length, 22));
            }

            if (node_id != null) {
                System.arraycopy(node_id.getBytes(), 0, bybuf, 364, Math.min(node_id.getBytes().length, 32));
            }

            if (Lat != null) {
                System.arraycopy(Lat.getBytes(), 0, bybuf, 396, Math.min(Lat.getBytes().length, 20));
            }

            if (Longt != null) {
                System.arraycopy(Longt.getBytes(), 0, bybuf, 416, Math.min(Longt.getBytes().length, 20));
            }

            if (Alt != null) {
                System.arraycopy(Alt.getBytes(), 0, bybuf, 436, Math.min(Alt.getBytes().length, 20));
            }

            if (clientInfo != null) {
                System.arraycopy(clientInfo.getBytes(), 0, bybuf, 456, Math.min(clientInfo.getBytes().length, 128));
            }

            // languageCode has no default. While it is null this call throws, and the catch below
            // returns null instead of a partial record.
            DataConverter.intToBytes(bybuf, 584, languageCode.ordinal());
        }
        catch (Exception ex)
        {
            bybuf = null;
        }

        return bybuf;
    }

    /**
     * Empty strings make every text slot encode as all zeros. languageCode is not set here, so it
     * must be assigned before getBytes can return a record.
     */
    public st_ResultDetailInfo()
    {
        name = "";
        job_id = "";
        location = "";
        comment = "";

        account_id = "";
        node_id = "";

        Lat = "";
        Longt = "";
        Alt = "";
        clientInfo = "";
    }
}
