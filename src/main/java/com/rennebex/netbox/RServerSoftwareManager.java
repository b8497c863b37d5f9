/*
 * Keeps one shared TCP client to the rserver for software exchanges. send_eTestsetSWverionInfo
 * connects on demand and sends the version header. The client's listener turns incoming software
 * replies into app-local broadcasts named after their message type, with the raw payload under
 * "msg". Connection state lives in the single Client owned by the singleton, so every caller
 * shares one connection.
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
import com.rennebex.netbox.Model.st_TestsetSWVersioninfo;
import com.selnovio.network.Client;
import com.selnovio.network.ClientEventListener;
import com.selnovio.network.DataConst;
import com.selnovio.network.DataPackage;

public class RServerSoftwareManager {

    /**
     * Software exchange type codes: 17 goes out with the version header, and the receiver below
     * broadcasts replies of types 18, 19 and 20.
     */
    public static final int eTestsetSWverionInfo	= 17;
    public static final int eTestsetSWinfo	= 18;
    public static final int eTestsetSWBLK	= 19;
    public static final int eTestsetSWEND	= 20;

    public static final int eProfileInfo	= 0x33;
    public static final int eProfileInfoEnd	= 0x34;
    public static final int eProfileFileBlk	= 0x35;
    public static final int eProfileFileEnd	= 0x36;

    public static final int	eRegistResult = 0x2D;
    public static final int	eUnRegistResult = 0x2E;

    /**
     * Read once from the settings when the singleton is built. connectRServer dials whatever this
     * field holds at call time, so assigning it is what changes the target.
     */
    public  String serverIP = UserSettings.getInstance().rserverSettings.serverAddress;
    final static int rserverPort = 10001;

    /**
     * Created eagerly when the class loads, which also reads UserSettings for serverIP and builds
     * the client before any caller can use it.
     */
    private static final RServerSoftwareManager ourInstance = new RServerSoftwareManager();

    public static RServerSoftwareManager getInstance() {
        return ourInstance;
    }

    private RServerSoftwareManager() {
    }

    /**
     * Only types 18, 19 and 20 are rebroadcast. Anything else, 17 included, is logged in hex; for
     * example type 17 shows as "unknown type 0x11".
     */
    Client myClient = new Client(new ClientEventListener() {
        @Override
        public void onReceive(Client client, DataPackage dp) {
            // Software
            if(dp.type == eTestsetSWinfo) {
                // The action string is the constant's name, so receivers must register for
                // "eTestsetSWinfo" literally, and the payload bytes travel unparsed.
                Intent intent = new Intent("eTestsetSWinfo");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }
            else if(dp.type == eTestsetSWBLK) {
                Intent intent = new Intent("eTestsetSWBLK");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }
            else if(dp.type == eTestsetSWEND) {
                Intent intent = new Intent("eTestsetSWEND");
                intent.putExtra("msg", dp.data);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }
            else {
                Log.d("Software Manager", String.format("unknown type 0x%x", dp.type));
            }
        }
        @Override
        public void onServerClosed(Client client) {

        }
    });

    /**
     * Opens the connection to the current serverIP field on port 10001 and returns the client's
     * own connect outcome.
     */
    public boolean connectRServer(String serverIP) {
        if (UserSettings.getInstance().connectionType == ConnectionType.Bluetooth) {
            if (!checkWiFi()) {
                return myClient.connect(this.serverIP, rserverPort);
            } else {
                return myClient.connect(this.serverIP, rserverPort);
            }
        }
        return myClient.connect(this.serverIP, rserverPort);
    }

    public boolean isConnected() {
        return myClient.isConnected();
    }

    /**
     * The one-second sleep holds the calling thread after closing, so calling this from the UI
     * thread freezes it for that long. An interrupt ends the wait early and is only printed.
     */
    public void disconnect() {
        myClient.disconnect();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean send_eTestsetSWverionInfo(String version) {

        // Reuses an open connection or tries to open one. When that fails nothing is sent and
        // false comes back.
        if (isConnected() || connectRServer(this.serverIP)) {

            st_TestsetSWVersioninfo hdr = new st_TestsetSWVersioninfo();
            hdr.CurrentVersion = version;
            // Fixed value carried in the header's nType field alongside the version string.
            hdr.nType=0x126;

            // Returns the client's send result for type 17 with the serialized header, using the
            // normal timeout.
            return myClient.send(eTestsetSWverionInfo, hdr.getBytes(), DataConst.NORMAL_TIME_OUT);
        }
        return false;
    }


    /**
     * True only when Wi-Fi is enabled and connection info is available. The SSID is only tested
     * against null, so stripping its quotes does not affect the result.
     */
    public boolean checkWiFi() {
        WifiManager wifiManager = (WifiManager) App.getSharedInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        String ssid = null;
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID().replace("\"", "");
            }
        }
        return ssid != null;
    }
}
