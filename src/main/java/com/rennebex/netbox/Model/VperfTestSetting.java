package com.rennebex.netbox.Model;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

import java.io.Serializable;
import java.util.UUID;

/**
 * Settings for one vPerf test profile. It is Serializable so it can be stored, and Cloneable so
 * copy() can start from a field-for-field clone.
 */
public class VperfTestSetting implements Serializable,Cloneable{

    //Profile info
    public UUID profileID = UUID.randomUUID();
    public String profileName = App.getLocalizedString(R.string._default);
    //mode: server, client
    public int mode = 1;
    public int compatibility = 1;  //0: IPerf(V2), 1:IPerf3
    public int modeBidi = 1;  // use Bi-direction mode
    //link stream numbers
    public int[] linkStreamNum = new int[]{0,0,0,0,0,0,0,0,0,0};
    //0: TCP,1:UDP
    public int protocol = 0;
    //Tx Rx mode > 0:Client->Server  1: Server -> Client 2: bi-directional
    public int rsvMode = 0;
    //set the port number for communication
    public int tcpPort = 5201;
    //ClientTest mode, same values as rsvMode
    public int clientTestMode = 0;
    //test for MTU. if disable this item, use the entered MTU.
    public boolean mtuEnable = true;
    //byte length
    public int mtuSize = 1500;
    public int mtuMaxValue = 10000; //bytes
    //number of stream for transmitting data in parallel
    public int streamNumSel = 1; //0: auto, 1:manual
    public int streamNum = 1;
    //default server address
    public String serverIP = "192.168.8.17";
    public int serverPort = 5201;
    //Measure Two-way round trip time
    public boolean rttEnable = true;
    public float rttValue = 0.5f;
    public int rttValueUnit = 0; //0: ms, 1:s
    public int rttDuration = 10;
    public int rttDurationUnit = 0;
    //enable Bandwidth threshold
    public boolean thresholdMonitoring = false;
    //Bandwidth threshold
    public double bandwidthValue = 100.0;
    public int bandwidthUnit = 0;
    //Socket Read/Write Setting --- UDP not support this setting
    public int windowSizeSel = 0; //0: Auto, 1:Manual
    //window size setting
    public EthVPerfWinFrame windowFrame = new EthVPerfWinFrame();
    //0: filesize, 1: duration
    public int thrptMode = 1;
    //file size
    public int thrptFilesize = 50;
    //file size unit
    public int thrptFilesizeUnit = 0; //0: MB, 1:GB
    //duration
    public int thrptDuration = 10;
    //transmitting buffer length
    public int bufferLen = 8192;
    //Save As USB
    public String usbfilename = "VperfResult";
    public boolean save2usb = false;
    public String serverMac = "";
    public String localMac = "";
    //enable/disable Threshold setting
    public int thMonEnable = 0;
    //enable/disable Throughput Threshold setting
    public int thrptThEnable = 0;
    //enable/disable RTT  Threshold setting
    public int rttThEnable = 0;
    //Throughput Threshold value
    public EthVPerfThreshold thrptThreshold = new EthVPerfThreshold(100000.0f, 90, 40, 90);
    public EthVPerfThreshold rttThreshold = new EthVPerfThreshold(10.0f, 40, 90, 90);
    //For Bi-directional Settings
    public int biSeparated = 0; //separate settings on Client and Server
    public int biBandwidthValue = 100000;
    public int biBandwidthValueUnit = 0;
    public int biThEnable = 1;
    public EthVPerfThreshold biThrptThreshold = new EthVPerfThreshold(100000.0f, 90, 40, 90);


    /**
     * Object.clone is shallow, so linkStreamNum, windowFrame and the three thresholds stay shared
     * until copy() replaces them.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * With cloneID true the copy keeps this profileID. With false it gets a fresh random UUID and
     * so counts as a separate profile.
     */
    public VperfTestSetting copy(boolean cloneID) {
        try {
            VperfTestSetting newItem = (VperfTestSetting) clone();
            if(cloneID)
                newItem.profileID = profileID;
            else
                newItem.profileID = UUID.randomUUID();
            // These replacements stop edits to the copy's array, window frame or thresholds from
            // also changing the source.
            newItem.linkStreamNum = linkStreamNum.clone();
            newItem.windowFrame = windowFrame.copy();
            newItem.thrptThreshold = thrptThreshold.copy();
            newItem.rttThreshold = rttThreshold.copy();
            newItem.biThrptThreshold = biThrptThreshold.copy();
            return newItem;
        }catch (CloneNotSupportedException e){
            // The class implements Cloneable, so this path is not expected. It is rethrown
            // unchecked so callers need no throws clause.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * This is always true in this class, and isServer() is its negation.
     */
    public boolean isClient(){
        return true;
    }

    public boolean isServer(){
        return !isClient();
    }

    /**
     * Any protocol value other than 0 counts as UDP.
     */
    public boolean isTCP() { return protocol == 0;} //Protocol::TCP
    public  boolean isUDP(){return !isTCP();}
    /**
     * Only bandwidthUnit 1 is reported as Mbps.
     */
    public boolean bandwidthIsMbps() {return bandwidthUnit == 1; }
    public boolean rttOn(){
        return rttEnable;
    }
    public boolean rttOff(){
        return !rttOn();
    }

    //for stream number
    public boolean streamModeIsAuto() { return streamNumSel == 0;} //StreamMode::Auto
    public boolean streamModeIsManual() { return !streamModeIsAuto();}

    /**
     * Only thrptMode 1 means duration; any other value is treated as file size.
     */
    public boolean isDuration() {return thrptMode == 1;} //Thrpt::Duration
    public boolean isFileSize() {return !isDuration();}


    //for WinSize
    public boolean winsizeIsManual() { return !winsizeIsAuto();}
    /**
     * Only windowSizeSel 0 is auto; any other value counts as manual.
     */
    public boolean winsizeIsAuto() { return windowSizeSel == 0;}  //CE::Auto

    /**
     * A compatibility value other than 0 or 1 makes both isIperf() and isIperf3() false.
     */
    public boolean isIperf() { return compatibility == 0;} //MtcpCompatibility::Iperf
    public boolean isIperf3() { return compatibility == 1;} //MtcpCompatibility::Iperf3

    public boolean rttThEnable(){
        return rttThEnable == 1;
    }

    public boolean thrptThEnable(){
        return thrptThEnable == 1;
    }

    public boolean thrptThDisable(){
        return !thrptThEnable();
    }

    public boolean rttThDisable(){
        return !rttThEnable();
    }

    //for Mode CLIENT_SERVER, SERVER_CLIENT, BOTH
    public boolean isClientToServer() { return rsvMode == 0;} //TxRxMode:: ClientToServer
    public boolean isNotClientToServer() { return !isClientToServer();}

    public boolean isServerToClient() { return rsvMode == 1;}
    public boolean isNotServerToClient() { return !isServerToClient();}

    public boolean isBoth() { return rsvMode == 2;}  //TxRxMode::Both

    /**
     * A manual window size applies only to TCP, so UDP never reports manual.
     */
    public boolean isManual(){
        return isTCP() && winsizeIsManual();
    }

    public boolean isNotManual(){
        return !isManual();
    }


    public boolean thrptFilesizeUnitIsMB() {return thrptFilesizeUnit == 0;} //FileSizeUnit::MB
    /**
     * Any unit other than 0 counts as GB, whereas rttValueUnitIsS() needs exactly 1.
     */
    public boolean thrptFilesizeUnitIsGB() {return thrptFilesizeUnit != 0;}

    public boolean rttValueUnitIsMS() {return rttValueUnit == 0;} //UnitRadioButtons::MS
    public boolean rttValueUnitIsS() {return rttValueUnit == 1;} //UnitRadioButtons::S

}
