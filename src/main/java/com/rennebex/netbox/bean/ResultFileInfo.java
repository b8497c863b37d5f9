/*
 * Describes one saved test result for listing and selection: display name, date, mode, test type,
 * port, lock and check flags, plus paths to its HTML, XML, gauge picture and PDF forms. It is
 * Serializable, so any field added must be serializable or transient.
 */
package com.rennebex.netbox.bean;

import com.rennebex.netbox.App;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.R;

import java.io.Serializable;

public class ResultFileInfo implements Serializable {

    private String htmlPath;
    private String xmlPath;
    private String gaugesPicPath;
    private String pdfPath;

    private String name;
    private String date;
    /**
     * Read from the localized resources each time an instance is created, so App must be able to
     * supply strings at that point.
     */
    private String mode = App.getLocalizedString(R.string.ethernet);
    /**
     * Defaults here and below: test type V-TEST, port eRJ45_1, unlocked and unchecked.
     */
    private String test = "V-TEST";
    private boolean lock = false;
    private NetboxMsgFormat.TestPortId port = NetboxMsgFormat.TestPortId.eRJ45_1;
    /**
     * Selection flag; its accessors are named isCheck and setCheck.
     */
    private boolean isCheck = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getTest() {
        return test;
    }

    public void setTest(String test) {
        this.test = test;
    }

    public NetboxMsgFormat.TestPortId getPort() {
        return port;
    }

    public void setPort(NetboxMsgFormat.TestPortId port) {
        this.port = port;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean getLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public String getHtmlPath() {
        return htmlPath;
    }

    public void setHtmlPath(String htmlPath) {
        this.htmlPath = htmlPath;
    }

    public String getXmlPath() {
        return xmlPath;
    }

    public void setXmlPath(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }

    public String getGaugesPicPath() {
        return gaugesPicPath;
    }

    public void setGaugesPicPath(String gaugesPicPath) {
        this.gaugesPicPath = gaugesPicPath;
    }
}
