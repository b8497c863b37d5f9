/*
 * Holds where and how a result is saved: folder, file name, a PDF flag and an attached
 * STV300ResultADVInfo. The job, account, location, comment, technician and GPS setters forward to
 * whichever info object advInfo holds when they are called. Objects that ship with the saved
 * result can therefore be filled through this one object.
 */
package com.rennebex.netbox.Model;

import java.io.Serializable;

public class SaveResultSettings implements Serializable {
    /**
     * Folder and file name default to empty strings, and nothing here checks them.
     */
    private String folder = "";
    private String fileName = "";
    private boolean saveAsPDF = false;
    private STV300ResultADVInfo advInfo = new STV300ResultADVInfo();

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isSaveAsPDF() {
        return saveAsPDF;
    }

    public void setSaveAsPDF(boolean saveAsPDF) {
        this.saveAsPDF = saveAsPDF;
    }

    public STV300ResultADVInfo getAdvInfo() {
        return advInfo;
    }

    /**
     * Later forwarding setters write into the new object, not the old one. Passing null makes
     * those setters throw NullPointerException.
     */
    public void setAdvInfo(STV300ResultADVInfo advInfo) {
        this.advInfo = advInfo;
    }

    public void setJobId(String jobId) {
        advInfo.setJobId(jobId);
    }
    public void setAccountId(String accountId) {
        advInfo.setAccountId(accountId);
    }
    public void setLocation(String location) {
        advInfo.setLocation(location);
    }
    public void setComment(String comment) {
        advInfo.setComment(comment);
    }
    public void setTechId(String techId) {
        advInfo.setTechId(techId);
    }
    public void setTechName(String techName) {
        advInfo.setTechName(techName);
    }
    public void setGpsLat(String gpsLat) {
        advInfo.setGpsLat(gpsLat);
    }
    public void setGpsLng(String gpsLng) {
        advInfo.setGpsLng(gpsLng);
    }
    public void setGpsAlt(String gpsAlt) {
        advInfo.setGpsAlt(gpsAlt);
    }
}
