/*
 * Connects the device to an R-Server over TCP through one shared Client and exchanges typed
 * packages with it. These cover registration and check requests, profile and software-version
 * queries, and chunked uploads of test result files. Each send method first reuses the open
 * connection or makes one connect attempt to serverIP on port 33001, and returns false if that
 * fails. Replies do not come back as return values: the Client listener rebroadcasts each known
 * incoming type through LocalBroadcastManager. Result uploads choose the new or old framing from
 * new_RServer, send a header package, then stream each file in 60 KB blocks.
 */
package com.rennebex.netbox;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.Model.ConnectionType;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.st_CoreProfileInfo;
import com.rennebex.netbox.Model.st_GetProfileFile;
import com.rennebex.netbox.Model.st_ResultDirectory_RServer;
import com.rennebex.netbox.Model.st_ResultFile_RServer;
import com.rennebex.netbox.Model.st_RserverDeviceInfo;
import com.rennebex.netbox.Model.st_RserverDeviceInfoExt;
import com.rennebex.netbox.Model.st_TestsetFile2;
import com.rennebex.netbox.Model.st_TestsetResultInfoMin2;
import com.rennebex.netbox.Model.st_TestsetSWVersioninfo;
import com.rennebex.netbox.bean.ResultFileInfo;
import com.selnovio.network.Client;
import com.selnovio.network.ClientEventListener;
import com.selnovio.network.DataConst;
import com.selnovio.network.DataPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class RServerManager {


    /**
     * Built once during class initialization, so every caller shares the same Client connection,
     * serverIP and new_RServer flag.
     */
    private static final RServerManager ourInstance = new RServerManager();

    private RServerManager() {
    }

    public static RServerManager getInstance() {
        return ourInstance;
    }
    /**
     * Chooses the framing in uploadResult: true uses MSG_RESULT_INFO2 with MSG_SEND_FILE2 blocks,
     * and false (the Java default for a boolean field) uses eFolderInfo with eFileBlock blocks.
     */
    private boolean new_RServer; //判斷新舊版校正主機
    /**
     * Read from UserSettings once, when the singleton is constructed. Later changes to the
     * settings object are not seen here unless this public field is assigned again, and every
     * connect goes to this field's value.
     */
    public String serverIP = UserSettings.getInstance().rserverSettings.serverAddress;

    static final int rserverPort = 33001;//port : 33001

    /**
     * Packet type codes for the old upload protocol: one folder header, then blocks, with the last
     * block sent under eFileFinish.
     */
    public static final int eFolderInfo = 0x21;
    public static final int eFileBlock = 0x22;
    public static final int eFileFinish = 0x23;

    /**
     * Only seen as an incoming type in onReceive, where it becomes an "eRegistResult" broadcast;
     * eUnRegistResult below is handled the same way.
     */
    public static final int eRegistResult = 0x2D;

    public static final int eUnRegistResult = 0x2E;

    /**
     * Used both as the outgoing request type in send_eCheckAll and as an incoming type rebroadcast
     * as "eCheckAll".
     */
    public static final int eCheckAll = 0x1002C;

    /**
     * Outgoing type for send_eUnRegistTarget, whose payload carries only device type and serial
     * number.
     */
    public static final int eUnRegistTarget = 0x2B;


    /**
     * Holds compile-time constants only. That makes them legal in this non-static inner class, and
     * they can be read as RServerManager.ProfileType.vtest1g without any instance.
     */
    public class ProfileType {
        public static final int vtest1g = 0x244;
        public static final int vperf1g = 0x245;
    }
    /**
     * The two Get codes are requests sent by the methods below. The Info, InfoEnd, FileBlk and
     * FileEnd codes arrive from the server, and onReceive rebroadcasts them so a receiver can
     * collect a list or file until the End type arrives.
     */
    public static final int eGetProfileInfo = 0x31;
    public static final int eGetProfileFile = 0x32;
    public static final int eProfileInfo = 0x33;
    public static final int eProfileInfoEnd = 0x34;
    public static final int eProfileFileBlk = 0x35;
    public static final int eProfileFileEnd = 0x36;

    /**
     * eTestsetSWverionInfo is sent by send_eTestsetSWverionInfo. The other three come back from
     * the server and are rebroadcast under their own names.
     */
    public static final int eTestsetSWverionInfo = 0x11;
    public static final int eTestsetSWinfo =  0x12;
    public static final int eTestsetSWBLK = 0x13;
    public static final int eTestsetSWEND = 0x14;

    //新版R Server校正包API
    public static final int eRegisterTarget = 0x1002F;

    /**
     * Types for the new upload framing: one result header, then file blocks, with the last block
     * of each file sent as MSG_SEND_FILE_END2.
     */
    public static final int MSG_RESULT_INFO2 = 0x1021;
    public static final int MSG_SEND_FILE2 = 0x1022;
    public static final int MSG_SEND_FILE_END2 = 0x1023;

    /**
     * The single connection used by every method here; its listener runs whenever the Client
     * delivers a package.
     */
    Client myClient = new Client(new ClientEventListener() {
        @Override
        public void onServerClosed(Client client) {

        }

        @Override
        public void onReceive(Client client, DataPackage dp) {
            // Each recognised type becomes a local broadcast whose action string equals the
            // constant's name, carrying the package data under the extra key "msg". Receivers must
            // register for those exact action strings with the application-wide
            // LocalBroadcastManager.
            if(dp.type == eRegistResult){
                Intent intent = new Intent("eRegistResult");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }else
            if(dp.type == eUnRegistResult){
                Intent intent = new Intent("eUnRegistResult");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }else
            if(dp.type == eCheckAll){
                Intent intent = new Intent("eCheckAll");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }
             else if (dp.type == RServerManager.eGetProfileInfo) {
                Intent intent = new Intent("eGetProfileInfo");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            } else if (dp.type == RServerManager.eProfileInfo) {
                Intent intent = new Intent("eProfileInfo");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            } else if (dp.type == RServerManager.eProfileInfoEnd) {
                Intent intent = new Intent("eProfileInfoEnd");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            } else if (dp.type == RServerManager.eProfileFileBlk) {
                Intent intent = new Intent("eProfileFileBlk");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            } else if (dp.type == RServerManager.eProfileFileEnd) {
                Intent intent = new Intent("eProfileFileEnd");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            } else if (dp.type == RServerManager.eTestsetSWinfo) {
                Intent intent = new Intent("eTestsetSWinfo");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            } else if (dp.type == RServerManager.eTestsetSWBLK) {
                Intent intent = new Intent("eTestsetSWBLK");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            } else if (dp.type == RServerManager.eTestsetSWEND) {
                Intent intent = new Intent("eTestsetSWEND");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            } else {
                // Types with no branch, including every type this class only sends, are dropped
                // after a debug log line such as "unknown type 0x22".
                Log.d("R-Server", String.format("unknown type 0x%x", dp.type));
            }
        }
    });

    //透過網路連線(一律連線到目前設定的serverIP)
    public boolean connectRServer(String serverIP) {
        // checkWiFi is called only when the connection type is Bluetooth, and both branches call
        // Client.connect with this.serverIP and rserverPort. The boolean returned is connect's
        // result.
        if(UserSettings.getInstance().connectionType== ConnectionType.Bluetooth && !checkWiFi()) {//已開啟Bluetooth且無網路
            return myClient.connect(this.serverIP, rserverPort);
        } else {
            return myClient.connect(this.serverIP, rserverPort);
        }
    }

    public boolean isConnected() {
        // Reports the Client's own state; each send method below checks it before deciding whether
        // to connect.
        return myClient.isConnected();
    }

    //主動中斷網路
    public void disconnect() {
        // After disconnecting, the calling thread blocks for one second. An interruption during
        // that wait is only printed, and catching InterruptedException clears the thread's
        // interrupt flag.
        myClient.disconnect();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean send_eCheckAll(String szTechID, String TechnicianName, String szCompany, String szSupervisorID){
        // Lazy connect: if already connected nothing is opened, otherwise one connect attempt is
        // made. False means no packet was sent.
        if (!isConnected() && !connectRServer(serverIP)){
            return false;
        }else {
            st_RserverDeviceInfoExt info = new st_RserverDeviceInfoExt();
            // The device type 0xD6 is written the same way in all three registration-style
            // requests.
            info.cDeviceType = 0xD6;
            info.szSerialNum = UserSettings.getInstance().oemInfo.getSerialNumber();
            info.szTechID = szTechID;
            info.TechnicianName = TechnicianName;
            info.szCompany = szCompany;
            info.szSupervisorID = szSupervisorID;
            String macAddress = UserSettings.getInstance().oemInfo.getMacAddress();
            // Splits the colon-separated MAC string. Each part is parsed as hexadecimal and
            // narrowed to a byte, so "FF" becomes 255 and is stored as byte -1 while keeping the
            // 0xFF bit pattern. If the string does not split into exactly six parts, Mac keeps
            // whatever st_RserverDeviceInfoExt set it to.
            String[] macAddressParts = macAddress.split(":");

            // convert hex string to byte values
            if (macAddressParts.length == 6) {
                for (int i = 0; i < macAddressParts.length; i++) {
                    info.Mac[i] = (byte) Integer.parseInt(macAddressParts[i], 16);
                }
            }

            info.szVersion = UserSettings.getInstance().oemInfo.getSoftwareVersion();
            // Returns only whether the Client sent the package within NORMAL_TIME_OUT. The
            // server's answer arrives separately as an "eCheckAll" broadcast.
            return myClient.send(eCheckAll, info.getRserverDeviceInfoExtToByte(),DataConst.NORMAL_TIME_OUT);
        }
    }

    /**
     * Builds the same payload as send_eCheckAll, including the MAC conversion, but sends it under
     * the new-server type eRegisterTarget.
     */
    public boolean send_eRegisterTarget(String szTechID, String TechnicianName, String szCompany, String szSupervisorID){
        if (!isConnected() && !connectRServer(serverIP)){
            return false;
        }else {
            st_RserverDeviceInfoExt info = new st_RserverDeviceInfoExt();
            info.cDeviceType = 0xD6;
            info.szSerialNum = UserSettings.getInstance().oemInfo.getSerialNumber();
            info.szTechID = szTechID;
            info.TechnicianName = TechnicianName;
            info.szCompany = szCompany;
            info.szSupervisorID = szSupervisorID;
            String macAddress = UserSettings.getInstance().oemInfo.getMacAddress();
            String[] macAddressParts = macAddress.split(":");

            // convert hex string to byte values
            if (macAddressParts.length == 6) {
                for (int i = 0; i < macAddressParts.length; i++) {
                    info.Mac[i] = (byte) Integer.parseInt(macAddressParts[i], 16);
                }
            }

            info.szVersion = UserSettings.getInstance().oemInfo.getSoftwareVersion();
            return myClient.send(eRegisterTarget, info.getRserverDeviceInfoExtToByte(),DataConst.NORMAL_TIME_OUT);
        }
    }

    /**
     * Sends only the device type and serial number in the smaller st_RserverDeviceInfo layout.
     */
    public boolean send_eUnRegistTarget() {
        if (!isConnected() && !connectRServer(serverIP)){
            return false;
        }else{

            st_RserverDeviceInfo info = new st_RserverDeviceInfo();
            info.cDeviceType = 0xD6;
            info.szSerialNum = UserSettings.getInstance().oemInfo.getSerialNumber();
            return myClient.send(eUnRegistTarget, info.getRserverDeviceInfoToByte(),DataConst.NORMAL_TIME_OUT);
        }
    }

    // 依new_RServer選擇新版或舊版上傳方式
    public boolean uploadResult(ResultFileInfo info) {
        // Connection failure returns false before any header is built. The unknown-port case below
        // throws IllegalStateException instead, so callers see two different failure forms.
        if (!isConnected() && !connectRServer(serverIP)) {
            return false;
        }

        st_ResultDirectory_RServer RD = new st_ResultDirectory_RServer();
        RD.szDirName = info.getName();

        if (new_RServer) {
            Log.d("", "Upload_result:" + info.getName() + " start");

            st_TestsetResultInfoMin2 FD2 = new st_TestsetResultInfoMin2();

            // The test name must match "V-TEST" or "V-PERF" exactly, case included. Any other
            // value returns false after the connection has already been made, without sending
            // anything.
            if (info.getTest().equals("V-TEST"))
            {
                FD2.FileCount = 3; // XML HTML IMG
                // Maps the port to a result-type code. eRJ45_3 and eRJ45_4 give the same codes in
                // both tests, while the other ports give different codes for V-TEST and V-PERF.
                switch (info.getPort()) {
                    case eSFP_25:
                        FD2.ResultType = 0x1196;
                        break;
                    case eSFP_1G:
                        FD2.ResultType = 0x877;
                        break;
                    case eRJ45_1:
                        FD2.ResultType = 0x813;
                        break;
                    case eRJ45_2:
                        FD2.ResultType = 0x845;
                        break;
                    case eRJ45_3:
                        FD2.ResultType = 0x1194;
                        break;
                    case eRJ45_4:
                        FD2.ResultType = 0x1195 ;
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + info.getPort());
                }
                FD2.ResultName = info.getName();

                // Announces the result name and file count before any block is sent; the send's
                // boolean is not used.
                myClient.send(MSG_RESULT_INFO2, FD2.getBytes(), DataConst.NORMAL_TIME_OUT);

                // upload xml (test result file)
                String fullPath = ResultFileInfoManager.saveFilePath + info.getXmlPath();
                File file = new File(fullPath);
                // XML and HTML failures are only logged. The method's return value depends only on
                // the picture upload that follows.
                if (uploadResultFileNew(file, info.getName()) == false) {
                    Log.d("", "Upload_result:" + info.getName()+ " file name:"+ file.getName()+" failed");
                }

                // upload html
                fullPath = ResultFileInfoManager.saveFilePath + info.getHtmlPath();
                file = new File(fullPath);
                if (uploadResultFileNew(file, info.getName()) == false) {
                    Log.d("", "Upload_result:" + info.getName()+ " file name:"+ file.getName()+" failed");
                }

                // upload pictures
                fullPath = ResultFileInfoManager.saveFilePath + info.getGaugesPicPath();
                file = new File(fullPath);
                boolean bResult = true;
                if (uploadResultFileNew(file, info.getName()) == false) {
                    bResult = false;
                    Log.d("", "Upload_result:" + info.getName()+ " file name:"+ file.getName()+" failed");
                }
                return bResult;

            }
            else if (info.getTest().equals("V-PERF"))
            {
                // Result-type codes for V-PERF differ from V-TEST except on eRJ45_3 and eRJ45_4.
                FD2.FileCount = 2; // XML + HTML
                switch (info.getPort()) {
                    case eSFP_25:
                        FD2.ResultType = 0x1197;
                        break;
                    case eSFP_1G:
                        FD2.ResultType = 0x875;
                        break;
                    case eRJ45_1:
                        FD2.ResultType = 0x811;
                        break;
                    case eRJ45_2:
                        FD2.ResultType = 0x843;
                        break;
                    case eRJ45_3:
                        FD2.ResultType = 0x1194;
                        break;
                    case eRJ45_4:
                        FD2.ResultType = 0x1195 ;
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + info.getPort());
                }

                FD2.ResultName = info.getName();
                myClient.send(MSG_RESULT_INFO2, FD2.getBytes(), DataConst.NORMAL_TIME_OUT);

                // upload xml(test result file)
                String fullPath = ResultFileInfoManager.saveFilePath + info.getXmlPath();
                File file = new File(fullPath);
                if (uploadResultFileNew(file, info.getName()) == false) {
                    Log.d("", "Upload_result:" + info.getName()+ " file name:"+ file.getName()+" failed");
                }

                // upload html
                fullPath = ResultFileInfoManager.saveFilePath + info.getHtmlPath();
                file = new File(fullPath);
                if (uploadResultFileNew(file, info.getName()) == false) {
                    Log.d("", "Upload_result:" + info.getName()+ " file name:"+ file.getName()+" failed");
                }

                //upload pictures
                fullPath = ResultFileInfoManager.saveFilePath + info.getGaugesPicPath();
                file = new File(fullPath);
                boolean bResult = true;
                // As in V-TEST, only the picture upload decides the result; the XML and HTML
                // outcomes are logged and then ignored.
                if (uploadResultFileNew(file, info.getName()) == false) {
                    bResult = false;
                    Log.d("", "Upload_result:" + info.getName()+ " file name:"+ file.getName()+" failed");
                }
                return bResult;
            }

            else{
                return false;
            }
        } else {
            // 舊版R Server送檔方式
            st_ResultDirectory_RServer FD = new st_ResultDirectory_RServer();

            // The old header announces three files when a gauges picture exists and two otherwise,
            // matching the early return further down.
            FD.nFileCount = info.getGaugesPicPath() == null ? 2 : 3; // XML HTML IMG
            switch (info.getPort()) {
                case eSFP_25:
                    FD.nResultType = 0x1196;
                    break;
                case eSFP_1G:
                    FD.nResultType = 0x877;
                    break;
                case eRJ45_1:
                    FD.nResultType = 0x813;
                    break;
                case eRJ45_2:
                    FD.nResultType = 0x845;
                    break;
                case eRJ45_3:
                    FD.nResultType = 0x1194;
                    break;
                case eRJ45_4:
                    FD.nResultType = 0x1195 ;
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + info.getPort());
            }

            FD.szDirName = info.getName();
            // The folder header goes out before the file blocks so they can be filed under
            // szDirName; its own send result is not checked.
            myClient.send(eFolderInfo, FD.getBytes(), DataConst.NORMAL_TIME_OUT);

            // upload xml
            String fullPath = ResultFileInfoManager.saveFilePath + info.getXmlPath();
            File file = new File(fullPath);
            if (uploadResultFile(file, info.getName()) == false) {
                Log.d("", "Upload_result:" + info.getName()+ " file name:"+ file.getName()+" failed");
            }

            // upload html
            fullPath = ResultFileInfoManager.saveFilePath + info.getHtmlPath();
            file = new File(fullPath);
            if (uploadResultFile(file, info.getName()) == false) {
                Log.d("", "Upload_result:" + info.getName()+ " file name:"+ file.getName()+" failed");
            }

            // upload pictures
            if (info.getGaugesPicPath() == null) return true; // V-PERF and loopback results have none
            fullPath = ResultFileInfoManager.saveFilePath + info.getGaugesPicPath();
            file = new File(fullPath);
            boolean bResult = true;
            if (uploadResultFile(file, info.getName()) == false) {
                bResult = false;
                Log.d("", "Upload_result:" + info.getName()+ " file name:"+ file.getName()+" failed");
            }
            return bResult;
        }
    }

    /**
     * Reads the whole file into memory, then sends it as 60 KB eFileBlock packages followed by one
     * eFileFinish package. Each package is a st_ResultFile_RServer header followed by that block's
     * bytes.
     */
    private boolean uploadResultFile(File rFile, String szFolderName) {
        // Sized from File.length(), which is 0 for a file that does not exist. In that case the
        // read fails, the exception is printed, and one empty finish block is still sent.
        byte[] rBuffer = new byte[(int) rFile.length()];
        FileInputStream fin = null;

        try {
            fin = new FileInputStream(rFile);
            fin.read(rBuffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fin != null) fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 61440 bytes per block. Example: a 150000-byte file sends block 0 and block 1 of 61440
        // bytes each, then a finish block with index 2, offset 122880 and length 27120.
        int nBlockSize = 60 * 1024;
        int nBlockIndex = 0;

        int nBlockCount = 0;
        int nRemainBytes = rBuffer.length;

        // Strict greater-than means a file of exactly 61440 bytes, or an empty file, skips this
        // loop and goes out as a single finish block.
        while (nRemainBytes > nBlockSize) {
            st_ResultFile_RServer resultFile = new st_ResultFile_RServer();
            resultFile.nBlockIndex = nBlockIndex;
            resultFile.nBlockLength = nBlockSize;

            // A file whose name equals the folder name is sent as "<folder>.xml"; any other file
            // keeps its own name.
            if (rFile.getName().equals(szFolderName))
                resultFile.szFileName = szFolderName + ".xml";
            else
                resultFile.szFileName = rFile.getName(); // file name

            resultFile.szFolderName = szFolderName; // folder name

            byte[] dataBytes = new byte[st_ResultFile_RServer.size + nBlockSize];
            System.arraycopy(resultFile.getBytes(), 0, dataBytes, 0, st_ResultFile_RServer.size);
            // The source offset is recomputed from the block index. It equals the running total of
            // bytes already sent only because nBlockSize is also 60 * 1024.
            System.arraycopy(rBuffer, nBlockIndex * 60 * 1024, dataBytes, st_ResultFile_RServer.size, nBlockSize);

            nBlockCount = 0;
            // Each block gets three attempts in total, with a 100 ms pause after each failure. The
            // third failure aborts the whole file and returns false, so the finish block is never
            // sent.
            while (!myClient.send(eFileBlock, dataBytes, DataConst.LONG_TIME_OUT)) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                nBlockCount++;

                if (nBlockCount >= 3) {
                    return false;
                }
            }
            nBlockIndex++;
            nRemainBytes -= nBlockSize;
        }

        // last block
        st_ResultFile_RServer resultFile = new st_ResultFile_RServer();
        resultFile.nBlockIndex = nBlockIndex;
        // The remainder is at most nBlockSize and may be 0 for an empty file.
        resultFile.nBlockLength = nRemainBytes;

        if (rFile.getName().equals(szFolderName))
            resultFile.szFileName = szFolderName + ".xml";
        else
            resultFile.szFileName = rFile.getName(); // file name

        // 存放结果的文件夹名,例如myResultFolder
        resultFile.szFolderName = szFolderName; // folder name

        byte[] dataBytes = new byte[st_ResultFile_RServer.size + nRemainBytes];
        System.arraycopy(resultFile.getBytes(), 0, dataBytes, 0, st_ResultFile_RServer.size);
        System.arraycopy(rBuffer, nBlockIndex * 60 * 1024, dataBytes, st_ResultFile_RServer.size, nRemainBytes);
        // The finish block is tried only once, and its result is the method's result.
        return myClient.send(eFileFinish, dataBytes, DataConst.LONG_TIME_OUT);
    }

    //新版校正包上傳
    private boolean uploadResultFileNew(File rFile, String szFolderName) {
        byte[] rBuffer = new byte[(int) rFile.length()];
        FileInputStream fin = null;

        try {
            fin = new FileInputStream(rFile);
            fin.read(rBuffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fin != null) fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int nBlockSize = 60 * 1024;
        int nBlockIndex = 0;

        int nBlockCount = 0;
        int nRemainBytes = rBuffer.length;

        while (nRemainBytes > nBlockSize) {
            st_TestsetFile2  TestsetFile  = new st_TestsetFile2() ;

            TestsetFile.Index = nBlockIndex;
            TestsetFile.Length = nBlockSize;

            // Same naming rule as the old protocol: a file named after the folder is sent as
            // "<folder>.xml".
            if (rFile.getName().equals(szFolderName))
                TestsetFile.Name = szFolderName + ".xml";
            else
                TestsetFile.Name = rFile.getName(); // file name

            TestsetFile.Folder = szFolderName; // folder name

            byte[] dataBytes = new byte[st_TestsetFile2.size + nBlockSize];
            System.arraycopy(TestsetFile.getBytes(), 0, dataBytes, 0, st_TestsetFile2.size);
            System.arraycopy(rBuffer, nBlockIndex * 60 * 1024, dataBytes, st_TestsetFile2.size, nBlockSize);

            nBlockCount = 0;

            // Three attempts in total with 100 ms pauses; after the third failure the method
            // returns false before the end block.
            while (!myClient.send(MSG_SEND_FILE2, dataBytes, DataConst.LONG_TIME_OUT)) {

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                nBlockCount++;

                if (nBlockCount >= 3) {
                    return false;
                }
            }
            nBlockIndex++;
            nRemainBytes -= nBlockSize;
        }


        // last block
        st_TestsetFile2  TestsetFile  = new st_TestsetFile2() ;
        TestsetFile.Index = nBlockIndex;
        TestsetFile.Length = nRemainBytes;

        if (rFile.getName().equals(szFolderName))
            TestsetFile.Name = szFolderName + ".xml";
        else
            TestsetFile.Name = rFile.getName(); // file name

        // 存放结果的文件夹名,例如myResultFolder
        TestsetFile.Folder = szFolderName; // folder name

        byte[] dataBytes = new byte[st_TestsetFile2.size + nRemainBytes];
        System.arraycopy(TestsetFile.getBytes(), 0, dataBytes, 0, st_TestsetFile2.size);
        System.arraycopy(rBuffer, nBlockIndex * 60 * 1024, dataBytes, st_TestsetFile2.size, nRemainBytes);
// Sends the final, possibly empty, remainder; its single send result is the method's result.
return myClient.send(MSG_SEND_FILE_END2, dataBytes, DataConst.LONG_TIME_OUT);

    }
    public boolean send_eGetProfileInfo() {
        if (!isConnected() && !connectRServer(serverIP)){
            return false;
        }else {
            // Sends a request with no payload; profile entries return as eProfileInfo broadcasts
            // and finish with eProfileInfoEnd.
            return myClient.send(eGetProfileInfo,DataConst.NORMAL_TIME_OUT);
        }
    }

    public boolean send_eGetProfileFile(st_CoreProfileInfo info) {
        if (!isConnected() && !connectRServer(serverIP)){
            return false;
        }else {
            // Copies only the name and type from the chosen profile entry into the request; the
            // file then arrives as eProfileFileBlk broadcasts ending with eProfileFileEnd.
            st_GetProfileFile getProfileFile = new st_GetProfileFile();
            getProfileFile.szName = info.szName;
            getProfileFile.nType = info.nType;

            return myClient.send(eGetProfileFile,getProfileFile.getBytes(),DataConst.NORMAL_TIME_OUT);
        }
    }

    public boolean send_eTestsetSWverionInfo(String szVersion) {
        if (!isConnected() && !connectRServer(serverIP)){
            return false;
        }else {
            st_TestsetSWVersioninfo testsetSW = new st_TestsetSWVersioninfo();
            testsetSW.CurrentVersion = szVersion;
            // The type value is fixed for this device. The caller supplies only the current
            // version string, and the server's reply comes back as eTestsetSWinfo and block
            // broadcasts.
            testsetSW.nType = 0x126;

            return myClient.send(eTestsetSWverionInfo,testsetSW.getBytes(),DataConst.NORMAL_TIME_OUT);
        }
    }

    /**
     * Returns true only when Wi-Fi is enabled and getConnectionInfo returns an object. The SSID is
     * read and stripped of quotes, and any SSID, even an empty one, counts as true.
     */
    public boolean checkWiFi() {
        String wifiName = null;
        WifiManager wifiManager = (WifiManager) App.getSharedInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {//已開啟
            WifiInfo info = wifiManager.getConnectionInfo();//獲取當前WiFi資訊
            if (info != null) {
                wifiName = info.getSSID().replace("\"", "");//獲取SSID
            }
        }
        if (wifiName != null) {
            return true;
        } else {
            return false;
        }
    }
}
