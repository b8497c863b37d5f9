package com.rennebex.netbox;

import static com.rennebex.netbox.BoxLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennebex.netbox.Model.AllPortIPSettings;
import com.rennebex.netbox.Model.AllPortSetupSettings;
import com.rennebex.netbox.Model.AllVeTestSettings;
import com.rennebex.netbox.Model.PortManager;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.NetBoxMsgBuf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgPort;
import com.rennebex.netbox.VTest.TestParametersActivity;
import com.rennebex.netbox.portsetup.PortSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import standin.box.NetBoxStandIn;

/** The connection screen's jobs, from the app's start against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {
    /**
     * A loopback address; the link-type dialog test expects it back as the shown IP.
     */
    private static final String BOX = "127.0.0.10";
    private NetBoxStandIn box;
    private ActivityController<ConnectionActivity> screen;
    /**
     * Controllers of the screens started from the connection screen; stopBox destroys them.
     */
    private final List<ActivityController<?>> others = new ArrayList<>();

    @Before
    public void startBox() throws Exception {
        // UserSettings and PortManager are process-wide singletons, so anything left over from an
        // earlier test is replaced here.
        UserSettings settings = UserSettings.getInstance();
        settings.allPortIPSettings = new AllPortIPSettings();
        settings.allPortSetupSettings = new AllPortSetupSettings();
        settings.allVeTestSettings = new AllVeTestSettings();
        // The laser starts off and the port IPs are cleared, so the SFP tests begin from the
        // switch-off state.
        PortManager.getInstance().laserON = false;
        PortManager.getInstance().resetPortIPs();
        box = new NetBoxStandIn(BOX);
        box.start();
    }

    /** Ends the link and closes the screens, so that no receiver of this test hears the next one. */
    @After
    public void stopBox() {
        box.stop();
        if (screen != null) {
            ConnectionActivity a = screen.get();
            // The screen must either finish or start another activity after the box stops. Waiting
            // for that keeps its reaction to the loss inside this test.
            waitFor("the link loss", () -> a.isFinishing() || shadowOf(a).getNextStartedActivity() != null);
            screen.pause().stop().destroy();
        }
        others.forEach(c -> c.pause().stop().destroy());
    }

    /** The connection screen once the saved port (Eth 1G) is set up and its IP is up. */
    private ConnectionActivity openReady() {
        // Kept in screen so stopBox tears it down.
        screen = BoxLink.connectionScreen(BOX);
        ConnectionActivity a = screen.get();
        // Ready means three things: at least one IPv4 setup request reached the box, the start
        // button shows, and the Eth 1G signal LED is green.
        waitFor("the port to be ready", () -> !received(MsgKeyId.eCmdCommon_ipv4setup_proto).isEmpty()
                && shown(a, R.id.start_Button) && led(a, R.id.eth_1g_signal) == R.mipmap.led_green);
        return a;
    }

    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The next screen is built from the very intent that was started, so it gets the same
        // extras. Its controller is kept for teardown.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        others.add(c);
        return c.get();
    }

    private List<NetBoxMsgBuf> received(MsgKeyId type) {
        return box.getRequests().stream().filter(m -> m.getType() == type).collect(Collectors.toList());
    }

    /** The FPGA changes the box got (the clock sync shares their type, with a time as parameter). */
    private List<NetBoxMsgBuf> fpgaChanges() {
        // The clock sync uses the same type but carries the time in strParameter, so an empty
        // strParameter picks out only the real load changes.
        return received(MsgKeyId.ethHttpChangeFPGA_proto).stream().filter(m -> m.getStrParameter().isEmpty())
                .collect(Collectors.toList());
    }

    private List<TestPortId> ports(MsgKeyId type) {
        return received(type).stream().map(NetBoxMsgBuf::getPortId).collect(Collectors.toList());
    }

    private static int led(Activity a, int id) {
        // Returns the resource id the ImageView's drawable was created from, which can be compared
        // with R.mipmap ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was shown or the latest one is no longer showing, so a
        // dismissed dialog does not count.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theSavedEthPortIsSetUpOnOpenAndStartShowsOnlyWhenReadyThenStartAndGearOpenTheirScreens() {
        screen = BoxLink.connectionScreen(BOX);
        ConnectionActivity a = screen.get();
        // An orange LED means the link is up but the IP is not yet set. The start button must
        // still be hidden at that point.
        waitFor("the link up before its IP", () -> led(a, R.id.eth_1g_signal) == R.mipmap.led_orange);
        assertFalse(shown(a, R.id.start_Button));
        waitFor("the port to be ready", () -> shown(a, R.id.start_Button) && led(a, R.id.eth_1g_signal) == R.mipmap.led_green);
        assertEquals(R.mipmap.led_green, led(a, R.id.eth_1g_frame));
        assertEquals(R.mipmap.speed_item_green, led(a, R.id.eth_1g_ImageView));
        assertEquals(a.getString(R.string.up_to_1ge), text(a, R.id.test_speed_textView));
        // Every port's IP is taken down, then the load for Eth (Ookla mode: layer 2) goes in.
        assertEquals(List.of(TestPortId.eRJ45_1, TestPortId.eRJ45_2, TestPortId.eRJ45_3, TestPortId.eRJ45_4,
                TestPortId.eSFP_1G, TestPortId.eSFP_25), ports(MsgKeyId.eCmdCommon_netdisconnect_proto));
        // Exactly one load change, for eRJ45_1 with hex parameter 1. The SFP tests later expect
        // parameter 3 for SFP 2.5G and 2 for SFP 1G.
        assertEquals(1, fpgaChanges().size());
        assertEquals(TestPortId.eRJ45_1, fpgaChanges().get(0).getPortId());
        assertEquals(1, fpgaChanges().get(0).getHexParamter());
        // Port setup goes to the four RJ45 ports only, while IP setup goes only to the saved port
        // eRJ45_1.
        assertEquals(List.of(TestPortId.eRJ45_1, TestPortId.eRJ45_2, TestPortId.eRJ45_3, TestPortId.eRJ45_4),
                ports(MsgKeyId.ethPortSetup_proto));
        assertEquals(List.of(TestPortId.eRJ45_1), ports(MsgKeyId.eCmdCommon_ipv4setup_proto));

        a.findViewById(R.id.start_Button).performClick();
        // Start opens TestParametersActivity. The Eth 1G sub-button opens PortSettingsActivity
        // with eRJ45_1 as both the max and the current port index.
        next(a, TestParametersActivity.class);
        a.findViewById(R.id.eth_1g_sub_button).performClick();
        PortSettingsActivity settings = next(a, PortSettingsActivity.class);
        assertEquals(TestPortId.eRJ45_1, settings.getIntent().getSerializableExtra(PortSettingsActivity.MAX_PORT_INDEX_KEY));
        assertEquals(TestPortId.eRJ45_1, settings.getIntent().getSerializableExtra(PortSettingsActivity.CURRENT_PORT_INDEX_KEY));
    }

    @Test
    public void twoToFourPortsAndSfp25AreRefusedWhileTheBoxHasThoseOptionsOff() {
        ConnectionActivity a = openReady();
        // Each refused tile shows option_disable and leaves load_Layout hidden. The dialog is
        // dismissed so the next click's dialog is the latest one.
        for (int tile : new int[]{R.id.eth_2g_layout, R.id.eth_3g_layout, R.id.eth_4g_layout, R.id.sfp_2g5_layout}) {
            a.findViewById(tile).performClick();
            assertEquals(a.getString(R.string.option_disable), dialogMessage());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertFalse(shown(a, R.id.load_Layout));
        }
        // Idling runs any posted update, so the checks below prove the refused clicks left eRJ45_1
        // as the chosen port.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TestPortId.eRJ45_1, UserSettings.getInstance().allVeTestSettings.currentPortType);
        assertEquals(a.getString(R.string.up_to_1ge), text(a, R.id.test_speed_textView));
        assertTrue(shown(a, R.id.start_Button));
    }

    @Test
    public void sfp25RunsBehindItsOption() {
        ConnectionActivity a = openReady();
        box.setOption("25g_base_t_testing", true);
        // The app's copy of the option must be on before the tile is clicked; otherwise the click
        // meets the refusal seen in the previous test.
        waitFor("the option", () -> UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption25GBaseTTesting() == 1);
        a.findViewById(R.id.sfp_2g5_layout).performClick();
        waitFor("SFP 2.5G to be ready", () -> shown(a, R.id.start_Button) && led(a, R.id.sfp_2g5_signal) == R.mipmap.led_green);
        // Index 1, because index 0 is Eth 1G's change from openReady. Likewise, setup index 4
        // follows the four RJ45 setups.
        NetBoxMsgBuf change = fpgaChanges().get(1);
        assertEquals(TestPortId.eSFP_25, change.getPortId());
        assertEquals(3, change.getHexParamter());
        NetBoxMsgBuf setup = received(MsgKeyId.ethPortSetup_proto).get(4);
        assertEquals(TestPortId.eSFP_25, setup.getPortId());
        assertEquals(NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_2500M, setup.getPort1GEConfig().getSpeed());
        assertEquals(List.of(TestPortId.eRJ45_1, TestPortId.eSFP_25), ports(MsgKeyId.eCmdCommon_ipv4setup_proto));
        assertEquals(a.getString(R.string.up_to_2ge5), text(a, R.id.test_speed_textView));
        // With SFP 2.5G chosen, both the Eth group panel and the laser switch are hidden.
        assertFalse(shown(a, R.id.eth_parent_Layout));
        assertFalse(shown(a, R.id.laser_Switch));
    }

    /** Eth groups share the Eth load, so a pick after Eth 1G needs no change; the added ports have no IP yet. */
    @Test
    public void portGroupsRunBehindTheFourPortOption() throws Exception {
        // The option is set before the screen opens, so the app sees it from the first connect.
        box.setOption("4ports_1ge_testing", true);
        ConnectionActivity a = openReady();
        a.findViewById(R.id.eth_4g_layout).performClick();
        // Even with the option on, the four-port group is refused with its own message.
        assertEquals(a.getString(R.string._4_ports_for_ookla_netgauge_mode_is_not_supported_now), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        a.findViewById(R.id.eth_3g_layout).performClick();
        // The three-port group is accepted, but its added ports have no IP. The group's LED stays
        // orange, start stays hidden, and the chosen port becomes eRJ45_3.
        waitFor("the group's state", () -> led(a, R.id.eth_3g_signal) == R.mipmap.led_orange);
        assertTrue(shown(a, R.id.pannel_eth_3g_Layout) && !shown(a, R.id.pannel_eth_4g_Layout));
        assertEquals(a.getString(R.string.up_to_3ge), text(a, R.id.test_speed_textView));
        assertEquals(R.mipmap.speed_item_orange, led(a, R.id.eth_3g_ImageView));
        assertFalse(shown(a, R.id.start_Button));
        assertEquals(TestPortId.eRJ45_3, UserSettings.getInstance().allVeTestSettings.currentPortType);
        assertFalse(shown(a, R.id.load_Layout));
    }

    /** SFP 1G with the laser switched on as soon as it shows: the box's load, setup, laser and IP, and the header icon. */
    @Test
    public void theSfpLaserSwitchDrivesTheBoxLaserAndTheHeaderIcon() {
        ConnectionActivity a = openReady();
        a.findViewById(R.id.sfp_1g_layout).performClick();
        // Idling lets the switch appear before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(a, R.id.laser_Switch));
        a.findViewById(R.id.laser_Switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(a, R.id.laser_on_icon));
        waitFor("SFP 1G to be ready", () -> shown(a, R.id.start_Button) && led(a, R.id.sfp_1g_signal) == R.mipmap.led_green);
        // The SFP 1G load change follows Eth 1G's at index 1 with parameter 2, and its port setup
        // follows the four RJ45 setups at index 4.
        assertEquals(TestPortId.eSFP_1G, fpgaChanges().get(1).getPortId());
        assertEquals(2, fpgaChanges().get(1).getHexParamter());
        assertEquals(TestPortId.eSFP_1G, received(MsgKeyId.ethPortSetup_proto).get(4).getPortId());
        // The number of laser-on requests is not fixed; each one must target eSFP_1G.
        assertTrue(ports(MsgKeyId.ethPortLaserOn_proto).stream().allMatch(p -> p == TestPortId.eSFP_1G));
        assertEquals(List.of(TestPortId.eRJ45_1, TestPortId.eSFP_1G), ports(MsgKeyId.eCmdCommon_ipv4setup_proto));

        // A second click turns the laser off. The link then goes red, exactly one laser-off
        // request is sent, and the error text asks to check the SFP rate.
        a.findViewById(R.id.laser_Switch).performClick();
        waitFor("the link down with the laser off", () -> led(a, R.id.sfp_1g_signal) == R.mipmap.led_red);
        assertEquals(List.of(TestPortId.eSFP_1G), ports(MsgKeyId.ethPortLaserOff_proto));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.laser_on_icon).getVisibility());
        assertFalse(shown(a, R.id.start_Button));
        assertEquals(a.getString(R.string.please_check_that_the_sfp_matches_the_rate_selected), text(a, R.id.error_TextView));
    }

    /** SFP 1G chosen with the laser off: the switch's state is sent, the link stays down and no IP setup is tried. */
    @Test
    public void sfp1GWithTheLaserOffFailsItsIpSetup() {
        ConnectionActivity a = openReady();
        // The switch is left off: the box gets one laser-off request, no IPv4 setup goes to SFP
        // 1G, and ip_connect_failed is shown.
        a.findViewById(R.id.sfp_1g_layout).performClick();
        waitFor("the IP failure", () -> a.getString(R.string.ip_connect_failed).equals(dialogMessage()));
        assertEquals(List.of(TestPortId.eSFP_1G), ports(MsgKeyId.ethPortLaserOff_proto));
        assertEquals(List.of(TestPortId.eRJ45_1), ports(MsgKeyId.eCmdCommon_ipv4setup_proto));
        assertEquals(R.mipmap.led_red, led(a, R.id.sfp_1g_signal));
        assertTrue(shown(a, R.id.error_notice_layout));
        assertFalse(shown(a, R.id.start_Button));
    }

    @Test
    public void theBatteryPollShowsInEveryScreensHeader() {
        ConnectionActivity a = openReady();
        // The box's battery reply shows as 90% with the battery_100 icon. The next screen's header
        // must show the same after it opens from the context menu.
        assertEquals("90%", text(a, R.id.battery_textView));
        assertEquals(R.mipmap.battery_100, led(a, R.id.batter_icon));
        a.onContextItemSelected(new RoboMenuItem(R.id.global_menu_test_param));
        TestParametersActivity parameters = next(a, TestParametersActivity.class);
        waitFor("the battery in the next header", () -> "90%".equals(text(parameters, R.id.battery_textView)));
        assertEquals(R.mipmap.battery_100, led(parameters, R.id.batter_icon));
    }

    @Test
    public void theClockIsSyncedInTheBoxsFormatWhenTheScreenOpens() {
        // a phone whose locale writes other digits still sends the box ASCII ones
        Locale before = Locale.getDefault();
        // The default locale is restored in finally so later tests do not inherit it.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            openReady();
            // The clock sync is the ethHttpChangeFPGA_proto message whose strParameter is not
            // empty, and exactly one must be sent.
            List<NetBoxMsgBuf> syncs = received(MsgKeyId.ethHttpChangeFPGA_proto).stream()
                    .filter(m -> !m.getStrParameter().isEmpty()).collect(Collectors.toList());
            assertEquals(1, syncs.size());
            LocalDateTime synced = box.getClockSync();
            // Formatting the box's parsed time back with the pattern must reproduce the sent text
            // exactly. So the text was in that pattern with ASCII digits, and within 120 s of now.
            assertEquals(syncs.get(0).getStrParameter(), synced.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            assertTrue(Duration.between(synced, LocalDateTime.now()).abs().getSeconds() < 120);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void theLinkTypeIconShowsTheBoxsAddresses() {
        ConnectionActivity a = openReady();
        assertEquals(R.mipmap.rj45, led(a, R.id.connection_type_button));
        a.findViewById(R.id.connection_type_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.network_infomation), shadowOf(dialog).getTitle().toString());
        // The mask and gateway are read back from the app's oemInfo. Only their prefixes are
        // checked, then the dialog must list IP, mask and gateway on three lines.
        String mask = UserSettings.getInstance().oemInfo.getSubnet();
        String gateway = UserSettings.getInstance().oemInfo.getGateway();
        assertTrue(mask.startsWith("255.") && gateway.startsWith("127."));
        assertEquals("IP: 127.0.0.10\n" + a.getString(R.string.subnet_mask) + ": " + mask + "\n"
                + a.getString(R.string.gateway) + ": " + gateway, dialogMessage());
    }

    @Test
    public void disconnectEndsTheLinkAndReturnsToWelcome() {
        ConnectionActivity a = openReady();
        // The box must see the link end, and the screen must finish and start WelcomeActivity.
        // stopBox's later wait then passes at once.
        a.findViewById(R.id.disconnect_Button).performClick();
        waitFor("the box to see the link end", () -> !box.isLinked());
        assertTrue(a.isFinishing());
        Intent welcome = shadowOf(a).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
    }
}
