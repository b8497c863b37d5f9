package com.rennebex.netbox;

import static com.rennebex.netbox.BoxLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.rennebex.netbox.Model.ConnectionType;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.WiFiConnectionSetupSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgCom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;
import java.util.List;

import standin.box.NetBoxStandIn;

@RunWith(RobolectricTestRunner.class)
public class WiFiSetupFragmentTest {
    private static final String BOX_IP = "127.0.0.9";
    private NetBoxStandIn box;
    private ActivityController<WelcomeActivity> welcomeScreen;
    private WelcomeActivity welcome;

    /** The phone's hotspot, on (Robolectric's Wi-Fi shadow has no hotspot state). */
    @Implements(WifiManager.class)
    public static class HotspotOn extends ShadowWifiManager {
        @Implementation
        protected int getWifiApState() {
            return WifiManager.WIFI_AP_STATE_ENABLED;
        }
    }

    @Before
    public void startBox() throws Exception {
        // Resets the Wi-Fi settings and OEM info in the singleton so that values from an earlier
        // test cannot leak into this one.
        UserSettings.getInstance().wifiSettings = new WiFiConnectionSetupSettings();
        UserSettings.getInstance().oemInfo = NetboxMsgCom.proto_stV300_OEMINFO_setting.getDefaultInstance();
        box = new NetBoxStandIn(BOX_IP);
        box.start();
        welcomeScreen = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome = welcomeScreen.get();
    }

    @After
    public void stopBox() {
        welcomeScreen.pause().stop().destroy();
        // Drops the app's link to the box before the box stops, so no link stays open into the
        // next test.
        CommunicationManager.getInstance().disconnect();
        box.stop();
    }

    /** The scan button's Wi-Fi or AP mode; returns the details dialog it opens. */
    private AlertDialog mode(int which) {
        // Opens the mode list and picks item which (0 is station mode, 1 is AP mode). It then
        // returns the latest dialog, which is either the details dialog or, when the needed
        // network is missing, a warning.
        welcome.findViewById(R.id.scan_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void stationModeGivesTheBoxThePhonesWiFiAndConnects() throws Exception {
        // Fakes a phone joined to LabNet with a known BSSID, so the station dialog can prefill the
        // SSID and the BSSID can be sent to the box.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("LabNet");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(info);
        BoxBle ble = new BoxBle("NetBox-KX-4821");
        List<String> shown = BoxBle.page(welcome, ConnectionType.WiFi);

        AlertDialog dialog = mode(0);
        assertEquals("LabNet", ((TextView) dialog.findViewById(R.id.ssid_EditText)).getText().toString());
        ((TextView) dialog.findViewById(R.id.password_EditText)).setText("s3cret pass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BoxBle.discoverableThenCamera(welcome, "NETBOX;WIFI;" + ble.name);
        ble.acceptGatt();
        // The BLE exchange runs asynchronously, so the test polls until the password has been
        // written, wrapped in the same markers as the network line.
        waitFor("the Wi-Fi password", () -> ble.written(0x2A42).equals("!@#%s3cret pass%#@!"));
        // The network line is the BSSID, a semicolon, then the SSID, inside the markers.
        assertEquals("!@#%aa:bb:cc:dd:ee:ff;LabNet%#@!", ble.written(0x2A41));
        ble.online(welcome, BOX_IP);
        assertEquals("aa:bb:cc:dd:ee:ff", UserSettings.getInstance().wifiSettings.bSSID);
        // The status texts must appear in exactly this order, from searching for the box to
        // connecting to its service, with none missing or repeated.
        assertEquals(Arrays.asList(R.string.searching_netbox, R.string.scanning_ble_device, R.string.connecting_ble_device,
                R.string.scanning_ble_service, R.string.scanning_ble_characteristic, R.string.writing_data_to_ble_device,
                R.string.waiting_for_netbox_online, R.string.connecting_to_netbox_service)
                .stream().map(welcome::getString).toList(), shown);
    }

    @Test
    @Config(shadows = HotspotOn.class)
    public void apModeGivesTheBoxThePhonesHotspotAndConnects() throws Exception {
        BoxBle ble = new BoxBle("NetBox-KX-4821");
        BoxBle.page(welcome, ConnectionType.WiFi);

        AlertDialog dialog = mode(1);
        ((TextView) dialog.findViewById(R.id.ssid_EditText)).setText("PhoneAP");
        ((TextView) dialog.findViewById(R.id.password_EditText)).setText("hotspot pw");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BoxBle.discoverableThenCamera(welcome, "NETBOX;WIFI;" + ble.name);
        ble.acceptGatt();
        waitFor("the hotspot password", () -> ble.written(0x2A42).equals("!@#%hotspot pw%#@!"));
        // In AP mode the part before the semicolon is empty and only the hotspot name follows it.
        assertEquals("!@#%;PhoneAP%#@!", ble.written(0x2A41));
        ble.online(welcome, BOX_IP);
    }

    @Test
    @Config(shadows = HotspotOn.class)
    public void aQrCodeTooShortForASerialStartsNoSearch() throws Exception {
        // A device exists, but the QR text below cannot name it.
        new BoxBle("NetBox-KX-4821");
        List<String> shown = BoxBle.page(welcome, ConnectionType.WiFi);
        AlertDialog dialog = mode(1);
        ((TextView) dialog.findViewById(R.id.ssid_EditText)).setText("PhoneAP");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // "NETBOX;WIFI" lacks the third field that holds the device name. After the main looper is
        // idled, no status text may have been shown, so no search has started.
        BoxBle.discoverableThenCamera(welcome, "NETBOX;WIFI");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), shown);
    }

    @Test
    public void eachModeNeedsItsNetwork() {
        BoxBle.page(welcome, ConnectionType.WiFi);
        AlertDialog warning = mode(0);
        // Here the phone has no Wi-Fi connection and the hotspot shadow is absent. Station mode
        // therefore warns in a dialog, while AP mode warns in a toast.
        assertEquals(welcome.getString(R.string.please_connect_to_wifi_frist), shadowOf(warning).getMessage().toString());
        mode(1);
        assertEquals(welcome.getString(R.string.please_turn_on_your_wifi_ap), ShadowToast.getTextOfLatestToast());
    }
}
