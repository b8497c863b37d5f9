package com.rennebex.netbox;

import static com.rennebex.netbox.BoxLink.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rennebex.netbox.Model.ConnectionType;
import com.rennebex.netbox.Model.UserSettings;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The box's Bluetooth side, answered through Robolectric's Bluetooth shadows as the box would: it
 * advertises its BLE name, serves GATT service 0x1900 (0x2A40 the phone's name, 0x2A41 BSSID;SSID,
 * 0x2A42 the Wi-Fi password, 0x2A43 its address, empty until it is online), pairs with the PIN
 * that ends its name and shows its name in a QR code. Also the phone's system side of these jobs:
 * the discoverable request, the scanner's camera and the tethering broadcast.
 */
final class BoxBle {
    static final String PHONE = "Test phone";

    final String name;
    final BluetoothDevice device;
    /** GATT links made to the device before (the shadows keep them from test to test). */
    private final int oldLinks;
    private final BluetoothGattService service =
            new BluetoothGattService(uuid(0x1900), BluetoothGattService.SERVICE_TYPE_PRIMARY);

    /**
     * A phone with Bluetooth LE on, camera and storage granted and a PAN profile that is not
     * tethering, and the box advertising nearby.
     */
    BoxBle(String name) {
        this.name = name;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName(PHONE);
        shadowOf(adapter).setProfileProxy(5, ReflectionHelpers.callConstructor(BluetoothPan.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(BluetoothAdapter.class, adapter)));
        device = adapter.getRemoteDevice("02:4E:42:4F:58:01");
        shadowOf(device).setName(name);
        oldLinks = shadowOf(device).getBluetoothGatts().size();
        for (int id = 0x2A40; id <= 0x2A43; id++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.setValue(new byte[0]);
            service.addCharacteristic(c);
        }
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /** Opens the link type's page on the welcome screen; returns every status text it shows from then on. */
    static List<String> page(Activity welcome, ConnectionType type) {
        ((TabLayout) welcome.findViewById(R.id.link_tabLayout)).getTabAt(type.ordinal()).select();
        List<String> texts = new ArrayList<>();
        ((TextView) welcome.findViewById(R.id.connection_info_text_view)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString())) {
                    texts.add(s.toString());
                }
            }
        });
        return texts;
    }

    /**
     * The system grants the app's discoverable request for the time asked; then the scanner
     * stand-in reads a QR code with this text, or, when the text is null, the app must not open it.
     */
    static void discoverableThenCamera(Activity activity, String qrText) throws Exception {
        waitFor("the discoverable request", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent discoverable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        shadowOf(activity).receiveResult(discoverable,
                discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0), null);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        if (qrText == null) {
            assertNull(scan);
            return;
        }
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        BitMatrix m = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                picture.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        CaptureActivity.setFrame(picture);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        shadowOf(activity).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /** Accepts the app's GATT connection and lets it discover the service. */
    void acceptGatt() {
        List<BluetoothGatt> links = shadowOf(device).getBluetoothGatts();
        waitFor("the app's GATT connection", () -> links.size() > oldLinks);
        BluetoothGatt gatt = links.get(links.size() - 1);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** What the app wrote to a characteristic. */
    String written(int id) {
        return new String(service.getCharacteristic(uuid(id)).getValue(), StandardCharsets.UTF_8);
    }

    /**
     * The box pairs with the phone: the system's pairing request, which the app answers with a
     * PIN; bonded if the PIN is the last four characters of the box's name.
     */
    void pair() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null);
        waitFor("the PIN", () -> shadowOf(device).getPin() != null);
        assertArrayEquals(name.substring(name.length() - 4).getBytes(), shadowOf(device).getPin());
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    /** The phone's Bluetooth tethering links up with the box (the system's PAN broadcast). */
    void tether() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED")
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
    }

    /**
     * The box is on the network at this address (0x2A43); the welcome screen opens the
     * connection screen once the app is linked to the box stand-in there.
     */
    void online(Activity welcome, String ip) {
        service.getCharacteristic(uuid(0x2A43)).setValue(ip);
        Intent[] next = new Intent[1];
        waitFor("the connection screen", () -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        assertEquals(ConnectionActivity.class.getName(), next[0].getComponent().getClassName());
        waitFor("the box's info", () -> UserSettings.getInstance().oemInfo.getIp().equals(ip));
    }
}
