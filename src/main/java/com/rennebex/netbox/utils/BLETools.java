/*
 * Runs the app's Bluetooth LE setup of a device. scanLeDevice scans for an advertiser whose name
 * equals the target, and the scan callback then connects over GATT. The GATT callback discovers
 * services, writes pairing or Wi-Fi data depending on connectionType, and reads back an IP
 * address. Progress is reported step by step as LocalBroadcastManager intents, ending in a success
 * intent that carries the IP in the netboxIP extra. initManager must run first, because it sets
 * the context, adapter and connection type that every later step reads; a separate
 * BroadcastReceiver answers classic pairing requests with a PIN and reports bonding and PAN
 * tethering changes.
 */
package com.rennebex.netbox.utils;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.App;
import com.rennebex.netbox.Model.ConnectionType;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class BLETools {

    /**
     * Eagerly built singleton, so all state below is shared by every caller of getInstance; a
     * second initManager call replaces the context and connection type and registers the receiver
     * again.
     */
    private static final BLETools _instance = new BLETools();

    private Context mContext;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Holds the PAN profile proxy once BluetoothPanUtil delivers it to the listener; it stays
     * empty until then and for connection types other than Bluetooth.
     */
    private AtomicReference <Object> mBluetoothPan = new AtomicReference<Object>();

    /**
     * Advertised name that onScanResult matches exactly; BTReceive also uses its last four
     * characters as the pairing PIN.
     */
    private String targetName;

    private BluetoothGatt mBluetoothGatt;

    /**
     * Set on a scan match and on each successful connect, and cleared by scanLeDevice, disconnect
     * and the reconnect attempt itself, so a failed connection retries at most once before it
     * succeeds again.
     */
    private volatile boolean mReconnectAllowed;

    /**
     * Chooses which characteristics onServicesDiscovered writes and which success intent the IP
     * read sends; RJ45 matches neither branch, so nothing is written after discovery.
     */
    private ConnectionType connectionType = ConnectionType.RJ45;

    public static BLETools getInstance(){
        return _instance;
    }

    /**
     * Returns false when the device lacks BLE or has no adapter. The receiver is registered before
     * those checks, so pairing and PAN intents are still handled in that case.
     */
    public boolean initManager(Context context, ConnectionType _connectionType){
        mContext = context;
        this.connectionType = _connectionType;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // BluetoothPan is a hidden API, so its action is spelled out
        filter.addAction("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED");
        // High priority places this receiver ahead of others on the ordered pairing broadcast,
        // which the abortBroadcast call in BTReceive depends on.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        mContext.getApplicationContext().registerReceiver(BTReceive, filter);

        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }

        // enable() only requests power-on and returns at once, so the adapter may still be off
        // when true is returned; scanLeDevice then skips starting the scan.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        // The tethering check finishes later through the profile listener, not before this method
        // returns.
        if (connectionType == ConnectionType.Bluetooth) {
            openBlueTethering();
        }

        return true;
    }

    /**
     * Obtains the PAN proxy asynchronously. If tethering is off when the proxy arrives, it shows a
     * dialog that cannot be cancelled and whose only button opens wireless settings. Exceptions
     * from the tethering query are logged, and no dialog is shown in that case.
     */
    private void openBlueTethering(){
        BluetoothPanUtil.getInstance(mContext, new BluetoothProfile.ServiceListener(){

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                mBluetoothPan.set(proxy);
                try {
                    Object obj = mBluetoothPan.get();
                    if (obj != null) {
                        boolean isOn = BluetoothPanUtil.isTetherinOn (obj);
                        if (!isOn) {
                            // This builds a dialog on mContext and then starts the settings
                            // activity from it, so the context passed to initManager must be able
                            // to show windows.
                            new AlertDialog.Builder(mContext)
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.please_turn_on_the_Bluetooth_tethering_service)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                            mContext.startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(int i) {

            }
        });
    }

    /**
     * Clears mReconnectAllowed before disconnecting any previous GATT, so that teardown cannot
     * trigger the one-shot reconnect; it then stores the new target and starts an unfiltered scan.
     * If the adapter is off, the scanning intent is still sent, but no scan starts and no later
     * intent follows.
     */
    public void scanLeDevice(String targetName){
        mReconnectAllowed = false;
        if (mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
        }
        Intent intent = new Intent("kBLEScanningDevice");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        this.targetName = targetName;
        if (mBluetoothAdapter.isEnabled()) {
            // 恢复未发送的蓝牙扫描结果以及刷新缓存的BLE扫描结果。
            mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
            mBluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        }
    }

    /**
     * Device picked by the last scan match; the reconnect path fetches it again by its address.
     */
    private BluetoothDevice currentPeripheral;

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * BSSID and SSID are read only when services are discovered in WiFi mode, so they must be set
     * before scanning.
     */
    private String bSSID;
    public String getbSSID() {
        return bSSID;
    }

    public void setbSSID(String bSSID) {
        this.bSSID = bSSID;
    }

    private String ssid;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Has no getter; it is sent in its own characteristic about one second after the SSID write.
     */
    private String password;

    public void setPassword(String password) {
        this.password = password;
    }

    private BluetoothSocket bluetoothSocket;

    // Device scan callback.
    private ScanCallback scanCallback = new ScanCallback() {

        // Takes the name from the device or, when that is null, parses it from the raw
        // advertisement; results with no name are ignored. On an exact match it stops scanning,
        // remembers the device, allows one reconnect and opens GATT with autoConnect false. On API
        // 23 and later it uses the overload that forces the LE transport.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            String deviceName ;
            if (result.getDevice().getName() != null) {
                deviceName = result.getDevice().getName();
            } else {
                deviceName = parseDeviceName(result.getScanRecord().getBytes());
            }
            if (deviceName == null) {
                return;
            }
            Log.d("ble device:", deviceName);
            if (deviceName.equals(targetName)) {
                Intent intent = new Intent("kBLEConnectingDevice");
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                currentPeripheral = result.getDevice();
                mReconnectAllowed = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mBluetoothGatt = currentPeripheral.connectGatt(mContext,
                            false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    mBluetoothGatt = currentPeripheral.connectGatt(mContext, false, mGattCallback);
                }
            }
        }
    };

    /**
     * Steps run in this order: connect, discover services, write characteristics, then read the IP
     * characteristic until it returns text, with each step announced by its own intent.
     */
    private BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                // A non-success status closes the GATT and, if the flag allows, reconnects once to
                // the same address. The flag is cleared before reconnecting, so a second failure
                // stops there, while a later successful connect sets it again.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {

                            Intent intent = new Intent("kBLEScanningService");
                            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);

                            mReconnectAllowed = true;
                            Log.i("GATT_>>>", "Connected to GATT server.");
                            // Attempts to discover services after successful connection.
                            Log.i("GATT_>>>", "Attempting to start service discovery:" +
                                    mBluetoothGatt.discoverServices());

                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            // A clean disconnect only closes the GATT; this path never reconnects,
                            // whatever the flag says.
                            gatt.close();
                            Log.i("GATT_>>>", "Disconnected from GATT server.");
                        }
                    } else {
                        Log.d("GATT_>>>", "onConnectionStateChange received: " + status);
                        gatt.close();
                        if (!mReconnectAllowed) {
                            return;
                        }
                        mReconnectAllowed = false;
                        // Reconnect once to the same device after a failed connection
                        currentPeripheral = mBluetoothAdapter.getRemoteDevice(currentPeripheral.getAddress());
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mBluetoothGatt = currentPeripheral.connectGatt(mContext,
                                    false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                        } else {
                            mBluetoothGatt = currentPeripheral.connectGatt(mContext,
                                    false, mGattCallback);
                        }
                    }
                }

                // Needs the service 00001900-0000-1000-8000-00805f9b34fb; without it the method
                // returns before sending any progress intent. Android's GATT client handles one
                // request at a time, so the follow-up writes and reads run on background threads
                // after sleeps instead of back to back.
                @Override
                public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BluetoothGattService service;
                        service = gatt.getService(UUID.fromString("00001900-0000-1000-8000-00805f9b34fb"));
                        if (service == null) {
                            return;
                        }

                        Intent intent = new Intent("kBLEScanningCharacteristic");
                        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                        if (connectionType == ConnectionType.Bluetooth) {

                            final BluetoothGattCharacteristic UUID_BLE_SET_PIN_PAIRING = service.getCharacteristic
                                    (UUID.fromString("00002a40-0000-1000-8000-00805f9b34fb"));
                            if (UUID_BLE_SET_PIN_PAIRING != null) {
                                Intent intent0 = new Intent("kBLEWritingCharacteristic");
                                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent0);
                                try {
                                    // Wraps the phone's adapter name in fixed markers; each %%
                                    // yields a literal percent sign, so a name of Phone becomes
                                    // !@#%Phone%#@!.
                                    UUID_BLE_SET_PIN_PAIRING.setValue(String.format("!@#%%%s%%#@!", BluetoothAdapter.getDefaultAdapter().getName()));
                                    UUID_BLE_SET_PIN_PAIRING.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                    gatt.writeCharacteristic(UUID_BLE_SET_PIN_PAIRING);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                            // Sleeps about 1 s and then 3 s more before enabling notifications on
                            // characteristic 2a43 and reading it, which gives the 2a40 write time
                            // to finish. If 2a43 is missing, the thread ends without reporting
                            // anything.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // GET NETBOX IP
                                    final BluetoothGattCharacteristic UUID_BLE_GET_IP_ADDRESS = service.getCharacteristic
                                            (UUID.fromString("00002a43-0000-1000-8000-00805f9b34fb"));
                                    if (UUID_BLE_GET_IP_ADDRESS == null ) {
                                        return;
                                    }
                                    try {
                                        Thread.sleep(3000);
                                        gatt.setCharacteristicNotification(UUID_BLE_GET_IP_ADDRESS, true);
                                        gatt.readCharacteristic(UUID_BLE_GET_IP_ADDRESS);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        } else if (connectionType == ConnectionType.WiFi) {
                            final BluetoothGattCharacteristic UUID_BLE_SET_WIFI_PAIRING = service.getCharacteristic
                                    (UUID.fromString("00002a41-0000-1000-8000-00805f9b34fb"));
                            if (UUID_BLE_SET_WIFI_PAIRING != null) {
                                Intent intent1 = new Intent("kBLEWritingCharacteristic");
                                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent1);
                                try {
                                    // Sends BSSID and SSID joined by a semicolon inside the same
                                    // markers; for example, bSSID A and ssid B give !@#%A;B%#@!.
                                    UUID_BLE_SET_WIFI_PAIRING.setValue(String.format("!@#%%%s;%s%%#@!", bSSID, ssid));
                                    UUID_BLE_SET_WIFI_PAIRING.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                    gatt.writeCharacteristic(UUID_BLE_SET_WIFI_PAIRING);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Writes the password about one second after the SSID write. The IP
                            // thread below starts at the same moment and sleeps 3 s longer, so its
                            // read comes after the password write.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    final BluetoothGattCharacteristic UUID_BLE_SET_WIFI_PASSWORD = service.getCharacteristic
                                            (UUID.fromString("00002a42-0000-1000-8000-00805f9b34fb"));

                                    if (UUID_BLE_SET_WIFI_PASSWORD != null){
                                        try {
                                            UUID_BLE_SET_WIFI_PASSWORD.setValue(String.format("!@#%%%s%%#@!", password));
                                            UUID_BLE_SET_WIFI_PASSWORD.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                            gatt.writeCharacteristic(UUID_BLE_SET_WIFI_PASSWORD);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).start();

                            // Same delayed notify-and-read of 2a43 as in the Bluetooth branch.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // GET NETBOX IP
                                    final BluetoothGattCharacteristic UUID_BLE_GET_IP_ADDRESS = service.getCharacteristic
                                            (UUID.fromString("00002a43-0000-1000-8000-00805f9b34fb"));
                                    if (UUID_BLE_GET_IP_ADDRESS == null ) {
                                        return;
                                    }
                                    try {
                                        Thread.sleep(3000);
                                        gatt.setCharacteristicNotification(UUID_BLE_GET_IP_ADDRESS, true);
                                        gatt.readCharacteristic(UUID_BLE_GET_IP_ADDRESS);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }

                }

                // Only writes to 2a40 and 2a42 send the done intent, so in WiFi mode it waits for
                // the password write, not the SSID write; failed writes send nothing.
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.e("GATT>>>", String.format("写入成功：%s", characteristic.getUuid()));
                        if (characteristic.getUuid().toString().equals("00002a40-0000-1000-8000-00805f9b34fb")) {
                            Intent intent = new Intent("kBLEDidWritingCharacteristic");
                            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);

                        } else if (characteristic.getUuid().toString().equals("00002a42-0000-1000-8000-00805f9b34fb")) {

                            Intent intent = new Intent("kBLEDidWritingCharacteristic");
                            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);

                        }
                    }
                }

                // An empty read of 2a43 is retried every 500 ms with no limit until text arrives,
                // and the status argument is not checked. A non-empty value goes out as netboxIP
                // in the success intent that matches connectionType; RJ45 sends nothing.
                @Override
                public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {

                    if (characteristic.getUuid().toString().equals("00002a43-0000-1000-8000-00805f9b34fb")) {
                        String ipValue = characteristic.getStringValue(0);
                        Log.d("BLE 2A43:", ipValue);
                        if (ipValue.length() > 0) {
                            if (connectionType == ConnectionType.Bluetooth) {
                                // 蓝牙绑定完成
                                Intent intent = new Intent("BluetoothDeviceConnectSuccessNotification");
                                intent.putExtra("netboxIP", ipValue);
                                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                            } else if (connectionType == ConnectionType.WiFi) {
                                // WIFI 配置完成
                                Intent intent = new Intent("WiFiDeviceConnectSuccessNotification");
                                intent.putExtra("netboxIP", ipValue);
                                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                            }
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ThreadUtil.sleep(500);
                                    gatt.readCharacteristic(characteristic);
                                }
                            }).start();
                        }
                    }
                }

                // Handles notifications on 2a43, which were enabled before the read, and sends the
                // same success intents as a read; an empty notification is ignored rather than
                // retried.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    if (characteristic.getUuid().toString().equals("00002a43-0000-1000-8000-00805f9b34fb")){
                        String ipValue = characteristic.getStringValue(0);
                        Log.d("BLE 2A43:", ipValue);
                        if (ipValue.length() > 0) {
                            if (connectionType == ConnectionType.Bluetooth) {
                                // 蓝牙绑定完成
                                Intent intent = new Intent("BluetoothDeviceConnectSuccessNotification");
                                intent.putExtra("netboxIP", ipValue);
                                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                            } else if (connectionType == ConnectionType.WiFi) {
                                // WIFI 配置完成
                                Intent intent = new Intent("WiFiDeviceConnectSuccessNotification");
                                intent.putExtra("netboxIP", ipValue);
                                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                            }
                        }
                    }

                }
            };

    /**
     * Acts only when the saved UserSettings connection type is Bluetooth, and that setting can
     * differ from this class's connectionType field. Pairing requests are answered with the last
     * four characters of targetName as the PIN, so ABCD5678 gives 5678. A name shorter than four
     * characters makes substring throw, and the catch logs it.
     */
    private BroadcastReceiver BTReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.d("BT DEBUG:ACTION:", action);
            Log.d("BT DEBUG:BondState:", String.valueOf(device.getBondState()));
            if (UserSettings.getInstance().connectionType != ConnectionType.Bluetooth){
                return;
            }
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                try {
                    if (targetName != null) {
                        abortBroadcast(); // 阻止显示系统配对对话框
                        device.setPin(targetName.substring(targetName.length() - 4).getBytes());
                        Intent intent0 = new Intent("BluetoothPairingPINRequestNotification");
                        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Intent intent0 = new Intent("BluetoothPairingPINResultSuccessNotification");
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent0);
                }
            } else if ("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED".equals(action)){

                // A missing state extra defaults to 0, which equals STATE_DISCONNECTED, so it is
                // treated as not connected. Unlike the GATT path, this success intent carries no
                // netboxIP extra.
                int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                if (state == BluetoothProfile.STATE_CONNECTED){
                    // 蓝牙连接成功
                    Intent intent1 = new Intent("BluetoothDeviceConnectSuccessNotification");
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent1);
                }
            }
        }
    };

    /**
     * Clears the reconnect flag first so the resulting disconnect cannot start a retry; the GATT
     * is closed when the state callback reports the disconnect.
     */
    public void disconnect(){
        mReconnectAllowed = false;
        if (mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Walks advertisement data as records of length, type and payload, and returns the first short
     * or complete local name, trimmed. It returns null for null data, a zero length, a record
     * longer than the bytes left, or no name at all. For example, 02 01 06 05 09 41 42 43 44 skips
     * the flags record, then reads type 09 with four payload bytes and returns ABCD.
     */
    public static String parseDeviceName(byte[] adv) {
        if (adv == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(adv).order(ByteOrder.LITTLE_ENDIAN);
        // At least a length byte, a type byte and one more byte must remain; the byte order set
        // above only affects reads whose values are discarded.
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0x00) {
                break;
            }
            if (length > buffer.remaining()) {
                break;
            }
            byte type = buffer.get();
            // length now counts payload bytes only; each case consumes what it understands, and
            // the rest is skipped after the switch.
            length -= 1;
            switch (type) {
                case 0x01: // flags
                    if (length > 0) {
                        buffer.get();
                        length--;
                    }
                    break;
                case 0x02: // partial list of 16-bit UUIDs
                case 0x03: // complete list of 16-bit UUIDs
                case 0x14: // list of 16-bit Service Solicitation UUIDs
                    while (length >= 2) {
                        buffer.getShort();
                        length -= 2;
                    }
                    break;
                case 0x04: // partial list of 32-bit UUIDs
                case 0x05: // complete list of 32-bit UUIDs
                    while (length >= 4) {
                        buffer.getInt();
                        length -= 4;
                    }
                    break;
                case 0x06: // partial list of 128-bit UUIDs
                case 0x07: // complete list of 128-bit UUIDs
                case 0x15: // list of 128-bit Service Solicitation UUIDs
                    while (length >= 16) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        length -= 16;
                    }
                    break;
                case (byte) 0xFF: // manufacturer specific data
                    if (length >= 2) {
                        buffer.getShort();
                        length -= 2;
                    }
                    break;
                case 0x08: // short local device name
                case 0x09: // complete local device name
                    byte[] sb = new byte[length];
                    buffer.get(sb, 0, length);
                    // Decoded with the platform default charset.
                    return new String(sb).trim();
                default: // skip
                    break;
            }
            // Skips whatever payload the case left unread, including whole records of types the
            // switch does not handle.
            if (length > 0) {
                buffer.position(buffer.position() + length);
            }
        }
        return null;
    }

}
