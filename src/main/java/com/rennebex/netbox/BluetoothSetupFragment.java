/*
 * Drives Bluetooth pairing with a network box and shows each step's status in one text view.
 * Tapping the scan button asks for camera and storage permission, makes the phone discoverable,
 * then either reuses the saved serial (when auto-connect is on) or opens a QR scanner. Both paths
 * end in a local "QRCodeScanFinished" broadcast. This fragment's own receiver handles that
 * broadcast by saving the serial and starting a BLE scan. It then follows BLE, pairing and socket
 * progress broadcasts, and on connect success hands the box IP to CommunicationManager; saved
 * pairing and auto-connect state live in the shared UserSettings instance.
 */
package com.rennebex.netbox;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.Model.ConnectionType;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.utils.BLETools;
import com.yanzhenjie.permission.AndPermission;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;

public class BluetoothSetupFragment extends BaseFragment {
    /**
     * Request codes tell the two startActivityForResult calls apart in onActivityResult: 2 for the
     * QR scanner, 5 for the discoverable prompt.
     */
    private static final int REQUEST_CODE_SCAN = 2;
    private static final int REQUEST_CODE_DISCOVERABLE = 5;

    private TextView connection_info_text_view;
    private ImageView scanBtn;
    private Switch auto_connect_switch;
    /**
     * Last 14 characters of the scanned or saved code, also written to btSettings.pairedSN before
     * the BLE scan starts.
     */
    private String targetName;

    /**
     * Handles each of the twelve actions added in initNotifications, one branch per action, and
     * calls super.onReceive first for every one of them. In-progress steps paint the status view
     * orange, and socket failure or disconnect paint it red.
     */
    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            // Accepts codes of 14 characters or more and keeps only the last 14. A 20-character
            // code keeps characters 6 to 19, and a saved 14-character serial passes through
            // unchanged. A null or 13-character value is ignored with no status change.
            if (intent.getAction().equals("QRCodeScanFinished")) {
                String codedContent = intent.getStringExtra("targetName");
                if (codedContent == null || codedContent.length() < 14) {
                    return;
                }
                targetName = codedContent.substring(codedContent.length() - 14);
                // Saving here is what lets the auto-connect path in onActivityResult resend this
                // serial later without opening the scanner.
                UserSettings.getInstance().btSettings.pairedSN = targetName;
                UserSettings.getInstance().save();
                connection_info_text_view.setText(R.string.searching_netbox);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));
                // The connection type is set to Bluetooth before the scan is started with the
                // serial as its argument.
                BLETools.getInstance().setConnectionType(ConnectionType.Bluetooth);
                BLETools.getInstance().scanLeDevice(targetName);
            } else if (intent.getAction().equals("kBLEScanningDevice")) {
                connection_info_text_view.setText(R.string.scanning_ble_device);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));
            } else if (intent.getAction().equals("kBLEConnectingDevice")) {
                connection_info_text_view.setText(R.string.connecting_ble_device);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));
            } else if (intent.getAction().equals("kBLEScanningService")) {
                connection_info_text_view.setText(R.string.scanning_ble_service);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));
            } else if (intent.getAction().equals("kBLEScanningCharacteristic")) {
                connection_info_text_view.setText(R.string.scanning_ble_characteristic);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));
            } else if (intent.getAction().equals("kBLEWritingCharacteristic")) {
                connection_info_text_view.setText(R.string.writing_data_to_ble_device);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));
            } else if (intent.getAction().equals("kBLEDidWritingCharacteristic")) {
                connection_info_text_view.setText(R.string.waiting_for_netbox_pairing);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));
            } else if (intent.getAction().equals("BluetoothPairingPINRequestNotification")) {
                connection_info_text_view.setText(R.string.pairing_to_netbox);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));
            } else if (intent.getAction().equals("BluetoothPairingPINResultSuccessNotification")) {
                connection_info_text_view.setText(R.string.waiting_for_netbox_online);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));
            } else if (intent.getAction().equals("BluetoothDeviceConnectSuccessNotification")) {
                connection_info_text_view.setText(R.string.connecting_to_netbox_service);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.orange, null));
                // The IP comes from the broadcast's "netboxIP" extra, and connect runs on a new
                // thread rather than the receiver's thread. When the extra is missing, no
                // connection is attempted while the status still reads as connecting.
                Thread myThread=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String strip = intent.getStringExtra("netboxIP");
                        if (strip != null) {
                            CommunicationManager.getInstance().connect(strip);
                        }
                    }
                });
                myThread.start();//启动线程
            } else if (intent.getAction().equals(DataNotifications.SocketConnectFailed)) {
                connection_info_text_view.setText(R.string.disconnected);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.red, null));
            } else if (intent.getAction().equals(DataNotifications.SocketDisconnected)) {
                connection_info_text_view.setText(R.string.disconnected);
                connection_info_text_view.setBackgroundColor(context.getResources().getColor(R.color.red, null));
            }
        }
    };


    public BluetoothSetupFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Both paths below end by sending "QRCodeScanFinished" through LocalBroadcastManager, which
     * dataReceiver handles by trimming, saving and scanning.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanned text is forwarded only when the scan returned RESULT_OK with data; a
        // cancelled scan sends nothing and leaves the status as it was.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String codedContent = data.getStringExtra("codedContent");
                Intent intentFinish = new Intent("QRCodeScanFinished");
                intentFinish.putExtra("targetName", codedContent);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intentFinish);
            }
        } else if (requestCode == REQUEST_CODE_DISCOVERABLE) {
            // Auto-connect skips the camera: with autoConnect on and a non-empty saved serial,
            // that serial is broadcast as if it had just been scanned.
            if (UserSettings.getInstance().btSettings.autoConnect && UserSettings.getInstance().btSettings.pairedSN.length() > 0) {
                Intent intentFinish = new Intent("QRCodeScanFinished");
                intentFinish.putExtra("targetName", UserSettings.getInstance().btSettings.pairedSN);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intentFinish);
            } else {
                // Otherwise the QR scanner opens, and its text returns under REQUEST_CODE_SCAN in
                // the "codedContent" extra.
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                /*ZxingConfig是配置类  可以设置是否显示底部布局，闪光灯，相册，
                  是否播放提示音  震动  设置扫描方框的宽和高等
                 */
                ZxingConfig zxingConfig = new ZxingConfig();
                zxingConfig.setShowbottomLayout(false);
                zxingConfig.setPlayBeep(true);
                zxingConfig.setShake(true);
                zxingConfig.setShowAlbum(true);
                zxingConfig.setShowFlashLight(true);
                intent.putExtra("zxingConfig", zxingConfig);
                startActivityForResult(intent, REQUEST_CODE_SCAN);
            }
        }
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        // Mirrors the action strings tested in dataReceiver one to one, so an action added here
        // needs a matching branch there.
        itFilter.addAction("QRCodeScanFinished");
        itFilter.addAction("kBLEScanningDevice");
        itFilter.addAction("kBLEConnectingDevice");
        itFilter.addAction("kBLEScanningService");
        itFilter.addAction("kBLEScanningCharacteristic");
        itFilter.addAction("kBLEWritingCharacteristic");
        itFilter.addAction("kBLEDidWritingCharacteristic");
        itFilter.addAction("BluetoothPairingPINRequestNotification");
        itFilter.addAction("BluetoothPairingPINResultSuccessNotification");
        itFilter.addAction("BluetoothDeviceConnectSuccessNotification");
        itFilter.addAction(DataNotifications.SocketConnectFailed);
        itFilter.addAction(DataNotifications.SocketDisconnected);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        // These fields are used by the listeners and by initDatas, so the lookups must happen
        // before either of them runs.
        connection_info_text_view = view.findViewById(R.id.connection_info_text_view);
        scanBtn = view.findViewById(R.id.scan_btn);
        auto_connect_switch = view.findViewById(R.id.auto_connect_switch);
    }

    @Override
    public void initListeners() {
        super.initListeners();

        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Camera and external-storage read permission are both needed before the flow
                // starts. On grant, Android's discoverable prompt is requested for 300 seconds,
                // and its result arrives under REQUEST_CODE_DISCOVERABLE.
                AndPermission.with(getActivity())
                        .runtime()
                        .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .onGranted(permissions -> {
                            Intent scanIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                            scanIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                            startActivityForResult(scanIntent, REQUEST_CODE_DISCOVERABLE);
                        })
                        .onDenied(permissions -> {
                            // On denial, the app's system settings page opens so permissions can
                            // be granted there, and a long toast reports the denial.
                            Uri packageURI = Uri.parse("package:" + getActivity().getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            Toast.makeText(getContext(), getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                        })
                        .start();

            }
        });

        // Each toggle is saved at once; the stored value decides in onActivityResult whether the
        // saved serial is reused instead of scanning.
        auto_connect_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                UserSettings.getInstance().btSettings.autoConnect = b;
                UserSettings.getInstance().save();
            }
        });
    }

    @Override
    public void initDatas() {
        super.initDatas();
        // The switch is restored from saved settings, then the BLE manager is initialised in
        // Bluetooth mode with this fragment's context.
        auto_connect_switch.setChecked(UserSettings.getInstance().btSettings.autoConnect);
        // init bluetooth manager
        BLETools.getInstance().initManager(getContext(), ConnectionType.Bluetooth);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_bluetootht_setup;
    }
}
