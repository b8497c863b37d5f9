/*
 * Keeps one shared client connection to the result server on port 10002, rebroadcasts incoming
 * folder, file-block and file-finish packages locally, and uploads result metadata. getInstance
 * reloads the target IP from CommunicationManager on every call, so the save methods connect to
 * whatever address that holds at the time. Both save methods build the same st_ResultDetailInfo
 * from SaveResultSettings, the app version and the device language. They differ only in connection
 * handling and type code: the vperf save reuses an open connection, while the loopback save drops
 * and reopens it every time.
 */
package com.rennebex.netbox;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.Model.SaveResultSettings;
import com.rennebex.netbox.Model.st_LanguageCode;
import com.rennebex.netbox.Model.st_ResultDetailInfo;
import com.selnovio.network.Client;
import com.selnovio.network.ClientEventListener;
import com.selnovio.network.DataConst;
import com.selnovio.network.DataPackage;

import java.util.Locale;

public class PlatformManager implements ClientEventListener {

    static final int port = 10002;

    /**
     * Package type codes: onReceive matches the first three, and the two send methods use the save
     * codes.
     */
    public final static int eFolderInfoNew = 0x1021;
    public final static int eFileBlockNew = 0x1022;
    public final static int eFileFinishNew = 0x1023;
    public final static int eSaveVperfResult = 0x1024;
    public final static int eSaveLoopbkResult = 0x1026;

    /**
     * Created eagerly when the class loads; its Client is built with this instance as listener, so
     * onReceive and onServerClosed run here.
     */
    private static PlatformManager manager = new PlatformManager();
    private Client myClient = new Client( this );
    /**
     * Read once when the singleton is constructed, then overwritten by each getInstance call.
     */
    private String serverIP = CommunicationManager.getInstance().ip;

    public static PlatformManager getInstance() {
        manager.serverIP = CommunicationManager.getInstance().ip;
        return manager;
    }

    @Override
    public void onServerClosed(Client client) {

    }

    @Override
    public void onReceive(Client client, DataPackage dataPackage) {

        if( dataPackage.type == eFolderInfoNew ) {

            // 广播
            Intent it = new Intent( "eFolderInfo" );
            it.putExtra("msg", dataPackage.data);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
        }
        else if( dataPackage.type == eFileBlockNew ) {

            // 广播
            Intent it = new Intent( "eFileBlock" );
            it.putExtra("msg", dataPackage.data);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
        }
        else if( dataPackage.type == eFileFinishNew ) {

            // 广播
            Intent it = new Intent( "eFileFinish" );
            it.putExtra("msg", dataPackage.data);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
        }
    }

    public boolean connectRServer( String ip ) {
        return myClient.connect( ip, port );
    }

    public boolean isConnected() {
        return myClient.isConnected();
    }

    /**
     * The one-second sleep blocks the calling thread, so every caller, including the loopback
     * save, waits that long before it can reconnect.
     */
    public void disconnect() {

        myClient.disconnect();

        try {

            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when no connection can be made; otherwise it returns whatever Client.send
     * reports under the normal timeout.
     */
    public boolean send_eSaveVperfResult( SaveResultSettings setting ) {

        if( !this.isConnected() ) {

            if( !connectRServer( serverIP ) )
                return false;
        }

        st_ResultDetailInfo vperfSetting = new st_ResultDetailInfo();

        vperfSetting.name = setting.getFileName();
        vperfSetting.job_id = setting.getAdvInfo().getJobId();
        vperfSetting.location = setting.getAdvInfo().getLocation();
        vperfSetting.comment = setting.getAdvInfo().getComment();
        vperfSetting.account_id = setting.getAdvInfo().getAccountId();
        vperfSetting.Lat = setting.getAdvInfo().getGpsLat();
        vperfSetting.Longt = setting.getAdvInfo().getGpsLng();
        vperfSetting.Alt = setting.getAdvInfo().getGpsAlt();

        String clientInfo = "";

        try {

            // If the package lookup fails, clientInfo stays the empty string and is still sent.
            PackageInfo pinfo = App.getSharedInstance().getPackageManager().getPackageInfo(App.getSharedInstance().getPackageName(), 0);
            clientInfo = String.format(Locale.getDefault(), "Android App Ver %s Build %d", pinfo.versionName, pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        vperfSetting.clientInfo = clientInfo;

        // Any language other than en or zh falls back to English, e.g. a French locale sends
        // English.
        if( Locale.getDefault().getLanguage().equals("en") ) {
            vperfSetting.languageCode = st_LanguageCode.English;
        }
        else if( Locale.getDefault().getLanguage().equals("zh") ) {
            vperfSetting.languageCode = st_LanguageCode.SimpleChinese;
        }
        else {
            vperfSetting.languageCode = st_LanguageCode.English;
        }

        return myClient.send( PlatformManager.eSaveVperfResult, vperfSetting.getBytes() , DataConst.NORMAL_TIME_OUT );
    }

    /**
     * Unlike the vperf save, this always starts from a fresh connection, paying disconnect's
     * one-second wait whenever one was open.
     */
    public boolean send_eSaveLoopbackResult( SaveResultSettings setting ) {

        if( this.isConnected() ) {

            disconnect();
        }

        if( !connectRServer( serverIP ) )
            return false;

        st_ResultDetailInfo vperfSetting = new st_ResultDetailInfo();

        vperfSetting.name = setting.getFileName();
        vperfSetting.job_id = setting.getAdvInfo().getJobId();
        vperfSetting.location = setting.getAdvInfo().getLocation();
        vperfSetting.comment = setting.getAdvInfo().getComment();
        vperfSetting.account_id = setting.getAdvInfo().getAccountId();
        vperfSetting.Lat = setting.getAdvInfo().getGpsLat();
        vperfSetting.Longt = setting.getAdvInfo().getGpsLng();
        vperfSetting.Alt = setting.getAdvInfo().getGpsAlt();

        String clientInfo = "";

        try {

            PackageInfo pinfo = App.getSharedInstance().getPackageManager().getPackageInfo(App.getSharedInstance().getPackageName(), 0);
            clientInfo = String.format(Locale.getDefault(), "Android App Ver %s Build %d", pinfo.versionName, pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        vperfSetting.clientInfo = clientInfo;

        if( Locale.getDefault().getLanguage().equals("en") ) {
            vperfSetting.languageCode = st_LanguageCode.English;
        }
        else if( Locale.getDefault().getLanguage().equals("zh") ) {
            vperfSetting.languageCode = st_LanguageCode.SimpleChinese;
        }
        else {
            vperfSetting.languageCode = st_LanguageCode.English;
        }

        // The payload has the same layout as the vperf save; only the type code differs.
        return myClient.send( PlatformManager.eSaveLoopbkResult, vperfSetting.getBytes() , DataConst.NORMAL_TIME_OUT );
    }

}
