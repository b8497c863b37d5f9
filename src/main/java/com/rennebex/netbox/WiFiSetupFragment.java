/*
 * Configures a netbox by sending WiFi or hotspot credentials over Bluetooth LE, then connects a
 * socket to it. The scan button offers WiFi Mode or AP Mode; either dialog saves an SSID and
 * password to UserSettings, asks for camera and storage permission and requests Bluetooth
 * discoverability, after which onActivityResult opens the QR scanner. The scan result is
 * rebroadcast locally as QRCodeScanFinished, and dataReceiver uses it to set up BLETools and start
 * the device scan, picking credentials by the isAPMode flag. Later broadcasts only update the
 * status text, except the success notification, which starts the socket connection.
 */
package com.rennebex.netbox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.Model.ConnectionType;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.utils.BLETools;
import com.rennebex.netbox.widget.FixedAlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WiFiSetupFragment extends BaseFragment {

    /**
     * Request code for the QR CaptureActivity; only a RESULT_OK reply with this code is turned
     * into a QRCodeScanFinished broadcast.
     */
    private static final int REQUEST_CODE_SCAN = 0x2;
    /**
     * Request code for the Bluetooth discoverability prompt; its reply, whatever the result code,
     * leads on to the QR scanner.
     */
    private static final int REQUEST_CODE_DISCOVERABLE = 5;

    /**
     * Status line that dataReceiver rewrites for each progress step, with an orange background
     * while in progress and red on socket failure.
     */
    private TextView connection_info_text_view;
    private ImageView scanBtn;
    /**
     * Set by wifiMode (false) or APMode (true) before the flow starts, and read later in
     * dataReceiver to choose between the station and hotspot credentials.
     */
    private boolean isAPMode;

    /**
     * Holds only the last 14 characters of the scanned QR text, which is the name passed to
     * BLETools.scanLeDevice.
     */
    private String targetName;

    public WiFiSetupFragment() {
        // Required empty public constructor
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }


    /**
     * Each action added here must also have a branch in dataReceiver to have any effect, and the
     * reverse also holds: a branch without its action here is never reached.
     */
    @Override
    protected void initNotifications() {
        itFilter.addAction("QRCodeScanFinished");

        itFilter.addAction("kBLEScanningDevice");
        itFilter.addAction("kBLEConnectingDevice");
        itFilter.addAction("kBLEScanningService");
        itFilter.addAction("kBLEScanningCharacteristic");
        itFilter.addAction("kBLEWritingCharacteristic");
        itFilter.addAction("kBLEDidWritingCharacteristic");

        // Socket failure and disconnect both end with the same red disconnected status.
        itFilter.addAction("SocketConnectFailed");
        itFilter.addAction("SocketDisconnected");

        // The only action that moves the flow on from BLE provisioning to the socket connection.
        itFilter.addAction("WiFiDeviceConnectSuccessNotification");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);

        connection_info_text_view = (TextView) rootView.findViewById(R.id.connection_info_text_view);

        scanBtn  =(ImageView) rootView.findViewById(R.id.scan_btn);
    }

    @Override
    public void initListeners() {
        super.initListeners();

        // The first dialog's item index decides the mode: 0 runs wifiMode and 1 runs APMode, but
        // only if the hotspot is on.
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BDAlertDialog);
                builder.setTitle(R.string.wifi_info);
                builder.setNegativeButton(R.string.cancel, null);

                final String[] items = new String[] { "WiFi Mode", "AP Mode" };

                builder.setItems(items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0) {
                            wifiMode();
                        }else if(which == 1){
                            // When the hotspot is off, or its state can't be read by reflection,
                            // no setup dialog opens; a toast asks the user to turn the hotspot on.
                            if(isWifiApOpen(getContext())) {
                                APMode();
                            }else{
                                Toast.makeText(getContext(), getString(R.string.please_turn_on_your_wifi_ap), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });


                AlertDialog dialog = builder.create();
                FixedAlertDialog.showDialog(dialog, getActivity());

            }
        });

    }
    /**
     * Reads the hotspot state through reflection because getWifiApState and WIFI_AP_STATE_ENABLED
     * are looked up by name on the manager's runtime class. It returns true only if both lookups
     * succeed and the values are equal; any reflective exception is printed and gives false.
     */
    private boolean isWifiApOpen(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = manager.getClass().getDeclaredMethod("getWifiApState");

            int state = (int) method.invoke(manager);
            // The constant is static, so field.get ignores the manager argument and returns the
            // class value.
            Field field = manager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
            int value = (int) field.get(manager);
            if (state == value) {
                return true;
            } else {
                return false;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Station path: needs both the SSID and BSSID of the current connection. Without them it only
     * shows a warning and doesn't start the flow.
     */
    private void wifiMode() {
        isAPMode = false;
        String ssid = getWIFIName();
        String bssid = getWIFIBSSID();
        if(ssid != null && bssid != null) {
            View view = getLayoutInflater().inflate(R.layout.wifi_info_input_views, null, false);
            {
                TextView wifi_info_TextView = (TextView)view.findViewById(R.id.wifi_info_TextView);
                // The warning appears only when a BSSID was saved before and it differs from the
                // current one. APMode saves an empty BSSID, so the first WiFi setup after an AP
                // setup shows no warning.
                if(UserSettings.getInstance().wifiSettings.bSSID.length() > 0 &&
                        !UserSettings.getInstance().wifiSettings.bSSID.equals(bssid)){
                    wifi_info_TextView.setText(R.string.wifi_has_been_changed_please_double_check_your_password);
                }
            }

            TextView ssid_EditText = (TextView)view.findViewById(R.id.ssid_EditText);
            ssid_EditText.setText(ssid);

            TextView password_EditText = (TextView)view.findViewById(R.id.password_EditText);
            // Prefills the last saved station password. The SSID field, by contrast, always shows
            // the network the phone is on now.
            password_EditText.setText(UserSettings.getInstance().wifiSettings.password);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BDAlertDialog);
            builder.setTitle(R.string.wifi_info);
            builder.setView(view);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Reads the fields as edited, so the user may change the SSID; the BSSID saved
                    // with it is still the one read from the live connection.
                    String ssid = ssid_EditText.getEditableText().toString();
                    String password = password_EditText.getEditableText().toString();

                    // Settings are saved before the permission request, so they persist even if
                    // permission is refused or the later steps fail; dataReceiver reads them back
                    // from UserSettings rather than from this dialog.
                    UserSettings.getInstance().wifiSettings.ssid = ssid;
                    UserSettings.getInstance().wifiSettings.bSSID = bssid;
                    UserSettings.getInstance().wifiSettings.password = password;
                    UserSettings.getInstance().save();

                    // Camera is needed by the QR scanner and storage by its album option. On
                    // grant, the flow goes on to the discoverability prompt rather than straight
                    // to scanning.
                    AndPermission.with(WiFiSetupFragment.this.getActivity())
                            .runtime()
                            .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                            .onGranted(permissions -> {

                                Intent discoverableIntent = new
                                        Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                                // Asks the system to make the phone discoverable for 300 seconds;
                                // onActivityResult then opens the scanner.
                                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                                startActivityForResult(discoverableIntent, REQUEST_CODE_DISCOVERABLE);
                            })
                            .onDenied(permissions -> {

                                // On denial, opens this app's system settings page so the user can
                                // grant the permissions by hand; the flow stops here until the
                                // button is pressed again.
                                Uri packageURI = Uri.parse("package:" + getActivity().getPackageName());
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                Toast.makeText(getContext(), getString(R.string.permission_denied), Toast.LENGTH_LONG).show();

                            })
                            .start();

                }
            });


            AlertDialog dialog = builder.create();
            FixedAlertDialog.showDialog(dialog, getActivity());

        }else {

            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.BDAlertDialog)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.please_connect_to_wifi_frist)
                    .setNegativeButton(R.string.ok, null)
                    .create();

            FixedAlertDialog.showDialog(dialog, getActivity());
        }
    }

    /**
     * Hotspot path: same flow as wifiMode, but it uses the separate apSSID and apPassword fields
     * and doesn't need a live WiFi connection.
     */
    private void APMode() {
        isAPMode = true;
        View view = getLayoutInflater().inflate(R.layout.ap_info_input_views, null, false);
        {
            TextView ssid_EditText = (TextView)view.findViewById(R.id.ssid_EditText);
            ssid_EditText.setText(UserSettings.getInstance().wifiSettings.apSSID);

            TextView password_EditText = (TextView)view.findViewById(R.id.password_EditText);
            password_EditText.setText(UserSettings.getInstance().wifiSettings.apPassword);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BDAlertDialog);
            builder.setTitle(R.string.wifi_info);
            builder.setView(view);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    String ssid = ssid_EditText.getEditableText().toString();
                    String password = password_EditText.getEditableText().toString();

                    UserSettings.getInstance().wifiSettings.apSSID = ssid;
                    // Clears the saved BSSID, so BLETools gets an empty BSSID in AP mode and the
                    // next wifiMode shows no changed-network warning.
                    UserSettings.getInstance().wifiSettings.bSSID = "";
                    UserSettings.getInstance().wifiSettings.apPassword = password;
                    UserSettings.getInstance().save();

                    AndPermission.with(WiFiSetupFragment.this.getActivity())
                            .runtime()
                            .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                            .onGranted(permissions -> {

                                Intent discoverableIntent = new
                                        Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                                startActivityForResult(discoverableIntent, REQUEST_CODE_DISCOVERABLE);
                            })
                            .onDenied(permissions -> {

                                Uri packageURI = Uri.parse("package:" + getActivity().getPackageName());
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                Toast.makeText(getContext(), getString(R.string.permission_denied), Toast.LENGTH_LONG).show();

                            })
                            .start();

                }
            });

            AlertDialog dialog = builder.create();
            FixedAlertDialog.showDialog(dialog, getActivity());
        }
    }





    @Override
    public void initDatas() {
        super.initDatas();
        // Prepares BLETools in WiFi mode once, when the fragment loads its data; the receiver
        // later sets the connection type again before each scan.
        BLETools.getInstance().initManager(getContext(), ConnectionType.WiFi);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Dispatches on the broadcast action. Every branch except QRCodeScanFinished and
     * WiFiDeviceConnectSuccessNotification only updates the status text and colour.
     */
    private DataReceiver dataReceiver = new DataReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);

            if(intent.getAction().equals("QRCodeScanFinished")){
                String targetName = intent.getStringExtra("targetName");
                // Scan results shorter than 14 characters are ignored; longer ones are cut to
                // their last 14. For example, a 20-character result keeps characters 6 to 19.
                if (targetName == null || targetName.length() < 14) {
                    return;
                }

                // net box  id is last 14 char
                WiFiSetupFragment.this.targetName = targetName.substring(targetName.length()-14);

                connection_info_text_view.setText(R.string.searching_netbox);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));

                // The connection type, BSSID, SSID and password must all be set on BLETools before
                // scanLeDevice, which starts the BLE steps that send the progress broadcasts
                // below.
                BLETools.getInstance().setConnectionType(ConnectionType.WiFi);
                BLETools.getInstance().setbSSID(UserSettings.getInstance().wifiSettings.bSSID);
                // In AP mode the hotspot credentials are sent, otherwise the station ones; the
                // BSSID is sent either way and is empty after an AP setup.
                if (isAPMode) {
                    BLETools.getInstance().setSsid(UserSettings.getInstance().wifiSettings.apSSID);
                    BLETools.getInstance().setPassword(UserSettings.getInstance().wifiSettings.apPassword);
                } else {
                    BLETools.getInstance().setSsid(UserSettings.getInstance().wifiSettings.ssid);
                    BLETools.getInstance().setPassword(UserSettings.getInstance().wifiSettings.password);
                }

                BLETools.getInstance().scanLeDevice(WiFiSetupFragment.this.targetName);

            }else if(intent.getAction().equals("kBLEScanningDevice")){
                connection_info_text_view.setText(R.string.scanning_ble_device);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));

            }else if(intent.getAction().equals("kBLEConnectingDevice")){
                connection_info_text_view.setText(R.string.connecting_ble_device);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));

            }else if(intent.getAction().equals("kBLEScanningService")){
                connection_info_text_view.setText(R.string.scanning_ble_service);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));

            }else if(intent.getAction().equals("kBLEScanningCharacteristic")){
                connection_info_text_view.setText(R.string.scanning_ble_characteristic);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));

            }else if(intent.getAction().equals("kBLEWritingCharacteristic")){
                connection_info_text_view.setText(R.string.writing_data_to_ble_device);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));

            }else if(intent.getAction().equals("kBLEDidWritingCharacteristic")){
                connection_info_text_view.setText(R.string.waiting_for_netbox_online);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));
            }else if(intent.getAction().equals("WiFiDeviceConnectSuccessNotification")){
                connection_info_text_view.setText(R.string.connecting_to_netbox_service);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));

                // Runs the connect on a new thread so onReceive returns without waiting; the
                // netboxIP extra is read inside that thread from the captured intent.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String ip = intent.getStringExtra("netboxIP");
                        CommunicationManager.getInstance().connect(ip);
                    }
                }).start();

            }else if(intent.getAction().equals("SocketConnectFailed")){
                connection_info_text_view.setText(R.string.disconnected);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.red, null));

            }else if(intent.getAction().equals("SocketDisconnected")){
                connection_info_text_view.setText(R.string.disconnected);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.red, null));
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan reply is forwarded only on RESULT_OK with data. A cancelled scan does nothing,
        // and the status text keeps its last value.
        if(requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK){
            if (data == null)
                return;
            // The scanner returns its decoded text in the codedContent extra; it is sent
            // unchanged, and the receiver does the length check and trimming.
            String result = data.getStringExtra("codedContent");

            Intent intent = new Intent("QRCodeScanFinished");
            intent.putExtra("targetName", result);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);

            Log.d("WIFI", "onPause");
        }else if(requestCode == REQUEST_CODE_DISCOVERABLE){
            //启动扫描


            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            /*ZxingConfig是配置类
             *可以设置是否显示底部布局，闪光灯，相册，
             * 是否播放提示音  震动
             * */
            ZxingConfig config = new ZxingConfig();
            // Scanner options: bottom layout hidden, with beep, vibration, album import and
            // flashlight shown.
            config.setShowbottomLayout(false);
            config.setPlayBeep(true);
            config.setShake(true);
            config.setShowAlbum(true);
            config.setShowFlashLight(true);
            intent.putExtra("zxingConfig", config);

            // Reached for any discoverability result, including a refusal, so the QR scan starts
            // either way.
            startActivityForResult(intent, REQUEST_CODE_SCAN);
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        Log.d("WIFI", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("WIFI", "onPause");
    }



    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_wifi_setup;
    }


    //获取连接WIFI的名字
    public String getWIFIName() {
        // Returns null when WiFi is not enabled or there is no connection info. This null is what
        // makes wifiMode show its connect-first warning.
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        String ssid = null;
        // Strips every double quote, not only the outer pair, so a reported "Home" becomes Home.
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                //去掉首位的双引号""
                ssid = info.getSSID().replace("\"", "");
            }
        }
        return ssid;
    }



    /**
     * Same checks as getWIFIName, plus a null check on the BSSID itself. Both values are needed
     * before wifiMode opens its dialog.
     */
    public String getWIFIBSSID() {
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        String bssid = null;
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getBSSID() != null) {
                //去掉首位的双引号""
                bssid = info.getBSSID().replace("\"", "");
            }
        }
        return bssid;
    }

}
