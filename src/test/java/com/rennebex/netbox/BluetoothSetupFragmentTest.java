package com.rennebex.netbox;

import static com.rennebex.netbox.BoxLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.AlertDialog;
import android.provider.Settings;

import com.rennebex.netbox.Model.BluetoothConnectionSetupSettings;
import com.rennebex.netbox.Model.ConnectionType;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgCom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import standin.box.NetBoxStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSetupFragmentTest {
    private static final String BOX_IP = "127.0.0.9";
    private NetBoxStandIn box;
    private ActivityController<WelcomeActivity> welcomeScreen;
    private WelcomeActivity welcome;

    @Before
    public void startBox() throws Exception {
        // UserSettings is a shared singleton, so the Bluetooth settings and box info left by an
        // earlier test are replaced before the screen reads them.
        UserSettings.getInstance().btSettings = new BluetoothConnectionSetupSettings();
        UserSettings.getInstance().oemInfo = NetboxMsgCom.proto_stV300_OEMINFO_setting.getDefaultInstance();
        box = new NetBoxStandIn(BOX_IP);
        box.start();
        welcomeScreen = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome = welcomeScreen.get();
    }

    @After
    public void stopBox() {
        welcomeScreen.pause().stop().destroy();
        CommunicationManager.getInstance().disconnect();
        box.stop();
    }

    @Test
    public void aQrCodeTooShortForASerialStartsNoSearch() throws Exception {
        new BoxBle("NetBox-KX-4821");
        List<String> shown = BoxBle.page(welcome, ConnectionType.Bluetooth);
        welcome.findViewById(R.id.scan_btn).performClick();
        // The code has no third field for the box's name, so no search may start and no status
        // text may appear.
        BoxBle.discoverableThenCamera(welcome, "NETBOX;BT");
        // Lets any work posted by the scan result run before the status list is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(), shown);
    }

    @Test
    public void qrCodePairsTethersAndConnectsToTheBox() throws Exception {
        BoxBle ble = new BoxBle("NetBox-KX-4821");
        List<String> shown = BoxBle.page(welcome, ConnectionType.Bluetooth);
        // Opening the Bluetooth page first asks for tethering, and its positive button opens the
        // wireless settings.
        AlertDialog tethering = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(welcome.getString(R.string.please_turn_on_the_Bluetooth_tethering_service),
                shadowOf(tethering).getMessage().toString());
        tethering.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());

        welcome.findViewById(R.id.scan_btn).performClick();
        BoxBle.discoverableThenCamera(welcome, "NETBOX;BT;" + ble.name);
        ble.acceptGatt();
        // The phone's name must be written between fixed markers; any other value keeps the wait
        // going until it times out.
        waitFor("the phone's name", () -> ble.written(0x2A40).equals("!@#%" + BoxBle.PHONE + "%#@!"));
        ble.pair();
        ble.tether();
        ble.online(welcome, BOX_IP);
        assertEquals(ble.name, UserSettings.getInstance().btSettings.pairedSN);
        // page() drops a text equal to the one before it, so this is the order of distinct
        // statuses from the search to the service connection.
        assertEquals(Arrays.asList(R.string.searching_netbox, R.string.scanning_ble_device, R.string.connecting_ble_device,
                R.string.scanning_ble_service, R.string.scanning_ble_characteristic, R.string.writing_data_to_ble_device,
                R.string.waiting_for_netbox_pairing, R.string.pairing_to_netbox, R.string.waiting_for_netbox_online,
                R.string.connecting_to_netbox_service).stream().map(welcome::getString).toList(), shown);
    }

    @Test
    public void autoConnectReusesTheSavedSerialWithoutTheCamera() throws Exception {
        // Set before the page opens, as an earlier pairing would leave it.
        UserSettings.getInstance().btSettings.pairedSN = "NetBox-KX-4821"; // from an earlier pairing
        BoxBle ble = new BoxBle("NetBox-KX-4821");
        BoxBle.page(welcome, ConnectionType.Bluetooth);
        welcome.findViewById(R.id.auto_connect_switch).performClick();
        assertTrue(UserSettings.getInstance().btSettings.autoConnect);

        welcome.findViewById(R.id.scan_btn).performClick();
        // null: with auto-connect on and a saved serial, the camera must not open after the
        // discoverable request.
        BoxBle.discoverableThenCamera(welcome, null);
        ble.acceptGatt();
        // This run goes from pairing straight to online, with no tether() broadcast.
        ble.pair();
        ble.online(welcome, BOX_IP);
    }
}
