/*
 * Drives the port settings screen end to end under Robolectric. Each test starts a fresh app
 * linked to a local box through PortSettingsSteps and opens the screen with a port tile's gear
 * button. It then taps switches, picks rows on the pages' lists, and checks both the protobuf
 * requests the box received and what the pages show. app.mark() must come right before the action
 * whose request is awaited, because awaitRequest returns the first matching request after the
 * mark. restartApp drops the settings singleton, so the next read shows what was stored in the
 * settings file.
 */
package com.rennebex.netbox.portsetup;

import static com.rennebex.netbox.BoxLink.waitFor;
import static com.rennebex.netbox.portsetup.PortSettingsSteps.click;
import static com.rennebex.netbox.portsetup.PortSettingsSteps.pick;
import static com.rennebex.netbox.portsetup.PortSettingsSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgPort;
import com.rennebex.netbox.R;
import com.rennebex.netbox.portsetup.enums.FragmentPageType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortSettingsActivityTest {
    /**
     * Kept in a field so that stop() can close the activities and the box even when an assertion
     * fails partway through a test.
     */
    private PortSettingsSteps app;

    @After
    public void stop() {
        // Stays null when the PortSettingsSteps constructor threw, since the assignment never
        // happened; then there is nothing to stop.
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Finds a page by the tag it was added under, which is the enum's toString. The chained
     * getView throws a NullPointerException if no fragment with that tag was added.
     */
    private static View page(PortSettingsActivity activity, FragmentPageType type) {
        return activity.getSupportFragmentManager().findFragmentByTag(type.toString()).getView();
    }

    /**
     * The cast also accepts EditText, which extends TextView, so typed fields can be read this way
     * as well as labels.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * For labels filled in only after the box replies: polls through waitFor until the exact text
     * appears, using the expected text as waitFor's description.
     */
    private static void awaitText(View page, int id, String text) {
        waitFor(text, () -> text(page, id).equals(text));
    }

    @Test
    public void rj45SetupGoesToTheBoxForOnePortOrAll() throws Exception {
        app = new PortSettingsSteps();
        // The eth_1g gear opens the screen on RJ45 port 1, and the ETH setup page is the first one
        // shown.
        PortSettingsActivity activity = app.open(R.id.eth_1g_sub_button);
        assertEquals("RJ45 Port 1", text(activity.getWindow().getDecorView(), R.id.current_port_title));
        View eth = page(activity, FragmentPageType.ETHPortSetup);
        assertTrue(eth.isShown());

        // Turning auto-negotiation off reveals the manual speed, duplex, flow control and MDI-X
        // rows and relabels the mode as Custom. The rows appear only after the click is handled,
        // so the test waits for them.
        click(eth, R.id.auto_nego_switch);
        waitFor("the manual rows", () -> eth.findViewById(R.id.speed_selection).isShown());
        assertEquals("Custom", text(eth, R.id.auto_nego_tv));
        // Each selection row opens the page's shared option list, arams_port_setup_rv, and pick
        // clicks the row with the given text.
        click(eth, R.id.speed_selection);
        pick(eth, R.id.arams_port_setup_rv, "100 Mbps");
        click(eth, R.id.duplex_selection);
        pick(eth, R.id.arams_port_setup_rv, "Half");
        click(eth, R.id.flow_control_selection);
        pick(eth, R.id.arams_port_setup_rv, "Off");
        click(eth, R.id.mdix_selection);
        pick(eth, R.id.arams_port_setup_rv, "On");
        assertEquals("100 Mbps", text(eth, R.id.speed_tv));
        // Marked just before Next, so awaitRequest skips any setup request sent while the screen
        // opened.
        app.mark();
        click(eth, R.id.next_btn);
        // With "same for all ports" off, Next sends the 1G config for port 1 alone.
        NetboxMsgPort.proto_eth1GePortConfig c = app.awaitRequest(MsgKeyId.ethPortSetup_proto, TestPortId.eRJ45_1).getPort1GEConfig();
        assertEquals(NetboxMsgPort.proto_AutoNego.proto_eEthAN_DISABLE, c.getAutoNego());
        assertEquals(NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_100M, c.getSpeed());
        assertEquals(NetboxMsgPort.proto_eEthDuplexMode.proto_eEth_DUPMODE_Half, c.getDuplex());
        // The picked "Off" flow control arrives as no flow control, and MDI-X "On" arrives as
        // manual MDI-X.
        assertEquals(NetboxMsgPort.proto_Flow1GECtrl.proto_eEthNone_FlowCtrl, c.getFlowCtr());
        assertEquals(NetboxMsgPort.proto_eEthMDIMode.proto_eEth_MANUAL_MDIX, c.getMDI());
        // Next also moves on to the IP setup page and hides the ETH page.
        assertTrue(page(activity, FragmentPageType.IpSetup).isShown());
        assertFalse(eth.isShown());

        // auto-negotiation advertising 10/100 full only, same for all four ports
        click(activity, R.id.port_setup_tv);
        // Auto-negotiation was left off above, so this click turns it back on and brings up the
        // advertisement row.
        click(eth, R.id.auto_nego_switch);
        waitFor("the advertisement row", () -> eth.findViewById(R.id.advert_selection).isShown());
        click(eth, R.id.advert_selection);
        // Each pick toggles one advertised mode. After these three, only full 10M and full 100M
        // remain, as the expected proto_stEthSpeedAdver below shows.
        pick(eth, R.id.arams_port_setup_rv, "Half 10M");
        pick(eth, R.id.arams_port_setup_rv, "Half 100M");
        pick(eth, R.id.arams_port_setup_rv, "Full 1000M");
        // With this switch on, Next sends one setup request per port instead of one for the
        // current port.
        click(eth, R.id.same_for_all_ports_switch);
        app.mark();
        click(eth, R.id.next_btn);
        // Each of forNumber(0) to forNumber(3) must get its own request after the mark, and each
        // must carry the same settings.
        for (int i = 0; i < 4; i++) {
            c = app.awaitRequest(MsgKeyId.ethPortSetup_proto, TestPortId.forNumber(i)).getPort1GEConfig();
            assertEquals(NetboxMsgPort.proto_AutoNego.proto_eEthAN_ENABLE, c.getAutoNego());
            assertEquals(NetboxMsgPort.proto_stEthSpeedAdver.newBuilder().setAdverF10M(true).setAdverF100M(true).build(), c.getSpeedAdv());
            // The flow control picked as "Off" in the first half still holds for every port.
            assertEquals(NetboxMsgPort.proto_Flow1GECtrl.proto_eEthNone_FlowCtrl, c.getFlowCtr());
        }
        // the box links at the best speed advertised, and the status page shows it
        click(activity, R.id.port_status_tv);
        View status = page(activity, FragmentPageType.PortStatus);
        // The box links at the highest advertised mode, full 100M, and the status page shows that
        // speed once the box reports it.
        awaitText(status, R.id.link_speed_tv, "Full 100M");
        assertEquals("Link Up", text(status, R.id.link_status_tv));
    }

    @Test
    public void sfp1gSetupGoesToTheBox() throws Exception {
        app = new PortSettingsSteps();
        // The SFP 1G tile and its laser switch live on the connection screen, so these taps go
        // there before the settings screen is opened.
        View screen = app.connection.get().getWindow().getDecorView();
        click(screen, R.id.sfp_1g_layout);
        // with the laser off the screen's own IP connect of the SFP port fails
        waitFor("the IP connect failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Marked before the laser switch, so only the laser-on request sent after this point can
        // satisfy the wait.
        app.mark();
        click(screen, R.id.laser_Switch);
        app.awaitRequest(MsgKeyId.ethPortLaserOn_proto, TestPortId.eSFP_1G);

        PortSettingsActivity activity = app.open(R.id.sfp_1g_sub_button);
        assertEquals("SFP 1G Port", text(activity.getWindow().getDecorView(), R.id.current_port_title));
        // A lone SFP port has no neighbouring port to step to, so neither arrow is shown.
        assertFalse(activity.findViewById(R.id.left_iv).isShown() || activity.findViewById(R.id.right_iv).isShown());
        View sfp = page(activity, FragmentPageType.SFPPortSetup);
        assertTrue(sfp.isShown());
        // The SFP page uses its own ids: the switch is auto_negotiation_switch and the option list
        // is params_recycler_view, unlike the ETH page's ids.
        click(sfp, R.id.auto_negotiation_switch);
        click(sfp, R.id.speed_selection);
        pick(sfp, R.id.params_recycler_view, "100 Mbps");
        click(sfp, R.id.flow_control_selection);
        pick(sfp, R.id.params_recycler_view, "RX On");
        assertEquals("Custom", text(sfp, R.id.auto_negotiation_tv));
        app.mark();
        click(sfp, R.id.next_btn);
        NetboxMsgPort.proto_eth1GePortConfig c = app.awaitRequest(MsgKeyId.ethPortSetup_proto, TestPortId.eSFP_1G).getPort1GEConfig();
        // The SFP port's config carries the FX port mode, alongside the manual speed and flow
        // control that were picked.
        assertEquals(NetboxMsgPort.proto_eEth1GEPortMode.proto_peEth_PORTMODE_FX, c.getMode());
        assertEquals(NetboxMsgPort.proto_AutoNego.proto_eEthAN_DISABLE, c.getAutoNego());
        assertEquals(NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_100M, c.getSpeed());
        // "RX On" maps to receive-only flow control.
        assertEquals(NetboxMsgPort.proto_Flow1GECtrl.proto_eEthRx_FlowCtrl, c.getFlowCtr());
        assertTrue(page(activity, FragmentPageType.IpSetup).isShown());
        click(activity, R.id.port_status_tv);
        awaitText(page(activity, FragmentPageType.PortStatus), R.id.link_speed_tv, "Full 100M");
    }

    @Test
    public void profilesAreSavedLoadedAndDeletedAndSurviveARestart() throws Exception {
        app = new PortSettingsSteps();
        View eth = page(app.open(R.id.eth_1g_sub_button), FragmentPageType.ETHPortSetup);
        // A fresh app has no settings file, so the port starts on the Default profile.
        assertEquals("Default", text(eth, R.id.profile_name_tv));
        // saving on the default profile keeps it and stores "Last Configuration"
        click(eth, R.id.flow_control_selection);
        pick(eth, R.id.arams_port_setup_rv, "TX On");
        click(eth, R.id.profile_selection);
        // Save on Default leaves Default unchanged. It stores the change as "Last Configuration"
        // instead, and that profile becomes the current one.
        pick(eth, R.id.arams_port_setup_rv, "Save");
        assertEquals("Last Configuration", text(eth, R.id.profile_name_tv));
        // save as
        click(eth, R.id.profile_selection);
        pick(eth, R.id.arams_port_setup_rv, "Save As");
        // Save As opens a dialog whose name field reuses the profile_name_tv id.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.profile_name_tv)).setText("Lab");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Awaited because the page's profile name changes only after the dialog's positive button
        // is handled.
        awaitText(eth, R.id.profile_name_tv, "Lab");
        click(eth, R.id.flow_control_selection);
        pick(eth, R.id.arams_port_setup_rv, "RX On");
        click(eth, R.id.profile_selection);
        // Now Lab holds RX On, while Last Configuration still holds TX On.
        pick(eth, R.id.arams_port_setup_rv, "Save");

        // a new process reads them back from the settings file
        PortSettingsSteps.restartApp();
        // Lab was the current profile when the singleton was dropped, so the reopened page loads
        // Lab from the file.
        eth = page(app.open(R.id.eth_1g_sub_button), FragmentPageType.ETHPortSetup);
        assertEquals("Lab", text(eth, R.id.profile_name_tv));
        assertEquals("RX On", text(eth, R.id.flow_control_tv));
        click(eth, R.id.profile_selection);
        pick(eth, R.id.arams_port_setup_rv, "Default");
        // The Default profile's flow control is Both On.
        assertEquals("Both On", text(eth, R.id.flow_control_tv));
        click(eth, R.id.profile_selection);
        // Delete while Default is current leaves Default in place, as the final count of two
        // shows.
        pick(eth, R.id.arams_port_setup_rv, "Delete");
        click(eth, R.id.profile_selection);
        pick(eth, R.id.arams_port_setup_rv, "Last Configuration");
        assertEquals("TX On", text(eth, R.id.flow_control_tv));
        click(eth, R.id.profile_selection);
        pick(eth, R.id.arams_port_setup_rv, "Delete");
        // Deleting Last Configuration also leaves it current and in place. Only Lab is removed
        // further down.
        assertEquals("Last Configuration", text(eth, R.id.profile_name_tv));
        click(eth, R.id.profile_selection);
        pick(eth, R.id.arams_port_setup_rv, "Lab");
        click(eth, R.id.profile_selection);
        pick(eth, R.id.arams_port_setup_rv, "Delete");
        assertEquals("Default", text(eth, R.id.profile_name_tv));
        PortSettingsSteps.restartApp();
        // Read after another restart, so the count comes from the file: Default and Last
        // Configuration remain.
        assertEquals(2, UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(TestPortId.eRJ45_1).savedPortSetupSettings.size());
    }

    @Test
    public void ipProfileDeleteSparesTheFirstTwo() throws Exception {
        app = new PortSettingsSteps();
        PortSettingsActivity activity = app.open(R.id.eth_1g_sub_button);
        // The IP page has its own profile list, ip_setup_recycle_view, with the same Save As and
        // Delete rows as the ETH page.
        click(activity, R.id.ip_setup_tv);
        View ip = page(activity, FragmentPageType.IpSetup);
        click(ip, R.id.profile_selection);
        pick(ip, R.id.ip_setup_recycle_view, "Save As");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.profile_name_tv)).setText("Home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitText(ip, R.id.profile_tv, "Home");
        click(ip, R.id.profile_selection);
        pick(ip, R.id.ip_setup_recycle_view, "Default");
        click(ip, R.id.profile_selection);
        pick(ip, R.id.ip_setup_recycle_view, "Delete");
        // Delete with Default current removed nothing, so three profiles remain: the first two
        // plus Home.
        assertEquals(3, UserSettings.getInstance().allPortIPSettings.getPortIPSettings(TestPortId.eRJ45_1).savedPortSetupSettings.size());
        click(ip, R.id.profile_selection);
        pick(ip, R.id.ip_setup_recycle_view, "Home");
        click(ip, R.id.profile_selection);
        pick(ip, R.id.ip_setup_recycle_view, "Delete");
        // Deleting the current Home profile falls back to Default and leaves only the first two
        // profiles.
        assertEquals("Default", text(ip, R.id.profile_tv));
        assertEquals(2, UserSettings.getInstance().allPortIPSettings.getPortIPSettings(TestPortId.eRJ45_1).savedPortSetupSettings.size());
    }

    @Test
    public void ipv4StaticConnectsOnceTheBoxNoLongerRefusesTheAddressAndSurvivesARestart() throws Exception {
        app = new PortSettingsSteps();
        PortSettingsActivity activity = app.open(R.id.eth_1g_sub_button);
        // The connect button belongs to the activity, not to a page, so it stays the same view
        // while pages change.
        Button connect = activity.findViewById(R.id.port_connect_btn);
        // the status page shows the DHCP lease from the connection screen's connect
        click(activity, R.id.port_status_tv);
        View status = page(activity, FragmentPageType.PortStatus);
        assertEquals("Link Up", text(status, R.id.link_status_tv));
        assertEquals("192.0.2.1", text(status, R.id.dhcp_server_tv));
        assertEquals("192.0.2.10", text(status, R.id.local_ip_tv));
        assertEquals("Pass", text(status, R.id.dhcp_tv));
        // Port 1 is already connected from the connection screen, so the button offers Disconnect.
        assertEquals("Disconnect", connect.getText().toString());
        app.mark();
        connect.performClick();
        app.awaitRequest(MsgKeyId.eCmdCommon_netdisconnect_proto, TestPortId.eRJ45_1);
        waitFor("Connect", () -> connect.getText().toString().equals("Connect"));
        // Disconnecting clears the local IP shown on the status page.
        assertEquals("", text(status, R.id.local_ip_tv));

        click(activity, R.id.ip_setup_tv);
        View ip = page(activity, FragmentPageType.IpSetup);
        click(ip, R.id.ip_address_selection);
        pick(ip, R.id.ip_setup_recycle_view, "Static");
        // The last part, 300, is above 255. The app still sends this address, and the box refuses
        // it.
        type(ip, R.id.local_ip_ev, "192.0.2.300");
        type(ip, R.id.gateway_ev, "192.0.2.1");
        type(ip, R.id.dns_primary_ev, "192.0.2.53");
        // This click leaves the secondary DNS switch unchecked, which the check after the restart
        // confirms.
        click(ip, R.id.dns_secondary_switch);
        app.mark();
        connect.performClick();
        // Connect switches to the status page and disables the button until the box answers.
        assertTrue(status.isShown());
        assertFalse(connect.isEnabled());
        assertEquals("192.0.2.300", app.awaitRequest(MsgKeyId.eCmdCommon_ipv4setup_proto, TestPortId.eRJ45_1).getIpV4Setup().getIpAddr());
        // The box's refusal shows as "Invalid Parameter". The button is then enabled again and
        // still reads Connect.
        awaitText(status, R.id.ip_status_tv, "Invalid Parameter");
        assertTrue(connect.isEnabled());
        assertEquals("Connect", connect.getText().toString());

        // Back to the IP page to replace the refused address with a valid one.
        click(activity, R.id.ip_setup_tv);
        type(ip, R.id.local_ip_ev, "192.0.2.20");
        app.mark();
        connect.performClick();
        NetboxMsgIP.proto_stIPC_IPV4_setup s = app.awaitRequest(MsgKeyId.eCmdCommon_ipv4setup_proto, TestPortId.eRJ45_1).getIpV4Setup();
        assertEquals(NetboxMsgIP.proto_eipv4_setup_type.proto_eIPV4_type_static, s.getIpsetupType());
        assertEquals("192.0.2.20 255.255.255.0 192.0.2.1 1 192.0.2.53 1", s.getIpAddr() + " " + s.getIpMask() + " "
                + s.getGwAddr() + " " + s.getWithGw() + " " + s.getDns1Addr() + " " + s.getWithDns());
        waitFor("Disconnect", () -> connect.getText().toString().equals("Disconnect"));
        assertEquals("192.0.2.20", text(status, R.id.local_ip_tv));
        assertEquals("192.0.2.1", text(status, R.id.gateway_tv));
        assertEquals("192.0.2.53", text(status, R.id.dns1_tv));
        assertEquals("Pass", text(status, R.id.dns1_status_tv));

        PortSettingsSteps.restartApp();
        // After the restart, the static mode, the address and the switch state are read back from
        // the settings file.
        ip = page(app.open(R.id.eth_1g_sub_button), FragmentPageType.IpSetup);
        assertEquals("Static", text(ip, R.id.ip_address_tv));
        assertEquals("192.0.2.20", text(ip, R.id.local_ip_ev));
        assertFalse(((Switch) ip.findViewById(R.id.dns_secondary_switch)).isChecked());
    }

    @Test
    public void ipv6StaticCarriesEitherVlanTag() throws Exception {
        app = new PortSettingsSteps();
        PortSettingsActivity activity = app.open(R.id.eth_1g_sub_button);
        Button connect = activity.findViewById(R.id.port_connect_btn);
        click(activity, R.id.ip_setup_tv);
        View ip = page(activity, FragmentPageType.IpSetup);
        click(ip, R.id.mode_selection);
        pick(ip, R.id.ip_setup_recycle_view, "IPv6");
        // Choosing IPv6 reveals the VLAN section, which stays hidden for IPv4.
        assertTrue(ip.findViewById(R.id.vlanView).isShown());
        click(ip, R.id.ip_address_selection);
        pick(ip, R.id.ip_setup_recycle_view, "Static");
        type(ip, R.id.local_ip_ev, "2001:db8::20");
        type(ip, R.id.prefixLengthFiled, "48");
        type(ip, R.id.gateway_ev, "2001:db8::1");
        click(ip, R.id.vlan1_switch);
        type(ip, R.id.ceVlanID_ev, "100");
        type(ip, R.id.vlan1Priority_ev, "3");
        click(ip, R.id.vlan1Type_Selection);
        // The VLAN 1 tag type picked from the list, alongside the id and priority typed above.
        pick(ip, R.id.ip_setup_recycle_view, "88a8");
        connect.performClick();
        NetboxMsgIP.proto_stIPC_IPV6_setup s = app.awaitRequest(MsgKeyId.eCmdCommon_ipv6setup_proto, TestPortId.eRJ45_1).getIpV6Setup();
        // The prefix length travels as its own field, not as part of the address string.
        assertEquals("2001:db8::20/48 via 2001:db8::1", s.getIpAddr() + "/" + s.getIpPreflen() + " via " + s.getGwAddr());
        assertEquals(1, s.getWithVlanTags());
        // The picked "88a8" arrives as protocol 0x88A8, with the typed id and priority.
        assertEquals(NetboxMsgIP.proto_st8021Q_VlanInfo.newBuilder().setProtocol(0x88A8).setVlanId(100).setPriority(3).build(), s.getVlanTag1());
        View status = page(activity, FragmentPageType.PortStatus);
        waitFor("Disconnect", () -> connect.getText().toString().equals("Disconnect"));
        assertEquals("2001:db8::20", text(status, R.id.local_ip_tv));
        assertEquals("48", text(status, R.id.subnet_mask_tv));

        // Disconnected first, so that the next Connect sends a fresh setup request.
        connect.performClick();
        waitFor("Connect", () -> connect.getText().toString().equals("Connect"));
        click(activity, R.id.ip_setup_tv);
        click(ip, R.id.vlan2_switch);
        // Turning VLAN 2 on turns VLAN 1 off, and the test waits for that change before typing the
        // VLAN 2 fields.
        waitFor("VLAN 1 off", () -> !((Switch) ip.findViewById(R.id.vlan1_switch)).isChecked());
        type(ip, R.id.seVlanID_ev, "200");
        type(ip, R.id.vlan2Priority_ev, "5");
        app.mark();
        connect.performClick();
        s = app.awaitRequest(MsgKeyId.eCmdCommon_ipv6setup_proto, TestPortId.eRJ45_1).getIpV6Setup();
        // withVlanTags 2 selects the second tag. No type was picked for it, so it carries 0x8100,
        // the 802.1Q tag type.
        assertEquals(2, s.getWithVlanTags());
        assertEquals(NetboxMsgIP.proto_st8021Q_VlanInfo.newBuilder().setProtocol(0x8100).setVlanId(200).setPriority(5).build(), s.getVlanTag2());
        waitFor("Disconnect", () -> connect.getText().toString().equals("Disconnect"));
    }

    @Test
    public void pppoeOnlyOnPort1WithChapOrPapShowsItsStages() throws Exception {
        // The 4-port licence option lets the connection screen offer tiles of several RJ45 ports.
        app = new PortSettingsSteps("4ports_1ge_testing");
        // This tile's gears run up to port 2, so the settings screen covers ports 1 and 2.
        app.selectPorts(R.id.eth_2g_layout, R.id.eth_2g_sub_button);
        PortSettingsActivity activity = app.open(R.id.eth_1g_sub_button);
        Button connect = activity.findViewById(R.id.port_connect_btn);
        click(activity, R.id.ip_setup_tv);
        View ip = page(activity, FragmentPageType.IpSetup);
        // refused while "same for all ports" is on
        click(ip, R.id.same_for_all_ports_switch);
        click(ip, R.id.mode_selection);
        pick(ip, R.id.ip_setup_recycle_view, "PPPoE");
        // The refusal comes as a toast, and the mode stays IPv4.
        assertEquals("Only ETH 1G supports PPPoE now, please turn off \"Same for all ports\".", ShadowToast.getTextOfLatestToast());
        assertEquals("IPv4", text(ip, R.id.mode_tv));
        // Turning the switch back off lets port 1 alone take PPPoE.
        click(ip, R.id.same_for_all_ports_switch);
        click(ip, R.id.mode_selection);
        pick(ip, R.id.ip_setup_recycle_view, "PPPoE");
        assertTrue(ip.findViewById(R.id.pppoeSetupView).isShown());
        click(ip, R.id.authorization_selection);
        pick(ip, R.id.ip_setup_recycle_view, "CHAP");
        type(ip, R.id.userID_ev, "user1");
        type(ip, R.id.password_ev, "secret");
        connect.performClick();
        NetboxMsgIP.proto_stIPC_PPPoE_setup s = app.awaitRequest(MsgKeyId.eCmdCommon_pppoesetup_proto, TestPortId.eRJ45_1).getPppoeSetup();
        assertEquals(NetboxMsgIP.proto_ePPPoE_pppauth_type.proto_ePPPoE_pppauth_chap, s.getPppAuthType());
        assertEquals("user1 secret", s.getPppAuthUser() + " " + s.getPppAuthPass());
        View status = page(activity, FragmentPageType.PortStatus);
        // The test waits for the final connection stage. The other stage labels are set by then,
        // with PAP "Not Available" because CHAP was chosen.
        awaitText(status, R.id.pppoeConnectionLabel, "Pass");
        assertEquals("Pass Pass Pass Not Available Pass", text(status, R.id.pppoeDiscoverLabel) + " " + text(status, R.id.pppoeLinkControlLabel)
                + " " + text(status, R.id.pppoeCHAPAuthorizationLabel) + " " + text(status, R.id.pppoePAPAuthorizationLabel)
                + " " + text(status, R.id.pppoeIPControlLabel));
        assertEquals("192.0.2.100", text(status, R.id.pppoeLocalIPLabel));
        waitFor("Disconnect", () -> connect.getText().toString().equals("Disconnect"));

        // Disconnected first, so the PAP attempt below sends a new setup request.
        connect.performClick();
        waitFor("Connect", () -> connect.getText().toString().equals("Connect"));
        click(activity, R.id.ip_setup_tv);
        click(ip, R.id.authorization_selection);
        pick(ip, R.id.ip_setup_recycle_view, "PAP");
        app.mark();
        connect.performClick();
        s = app.awaitRequest(MsgKeyId.eCmdCommon_pppoesetup_proto, TestPortId.eRJ45_1).getPppoeSetup();
        assertEquals(NetboxMsgIP.proto_ePPPoE_pppauth_type.proto_ePPPoE_pppauth_pap, s.getPppAuthType());
        awaitText(status, R.id.pppoePAPAuthorizationLabel, "Pass");
        // With PAP chosen, CHAP is the stage reported as "Not Available".
        assertEquals("Not Available", text(status, R.id.pppoeCHAPAuthorizationLabel));

        // The right arrow steps to port 2, where PPPoE is refused with a different toast.
        click(activity, R.id.right_iv);
        click(activity, R.id.ip_setup_tv);
        click(ip, R.id.mode_selection);
        pick(ip, R.id.ip_setup_recycle_view, "PPPoE");
        assertEquals("Only the ETH 1G port supports PPPoE now.", ShadowToast.getTextOfLatestToast());
        assertEquals("IPv4", text(ip, R.id.mode_tv));
    }

    @Test
    public void sameForAllPortsConnectsAndDisconnectsEveryPortWithRaisedAddresses() throws Exception {
        app = new PortSettingsSteps("4ports_1ge_testing");
        // This tile's gears run up to port 3, so "same for all ports" covers three ports.
        app.selectPorts(R.id.eth_3g_layout, R.id.eth_3g_sub_button);
        PortSettingsActivity activity = app.open(R.id.eth_1g_sub_button);
        Button connect = activity.findViewById(R.id.port_connect_btn);
        click(activity, R.id.ip_setup_tv);
        View ip = page(activity, FragmentPageType.IpSetup);
        click(ip, R.id.ip_address_selection);
        pick(ip, R.id.ip_setup_recycle_view, "Static");
        click(ip, R.id.same_for_all_ports_switch);
        type(ip, R.id.local_ip_ev, "192.0.2.20");
        // The all-ports hint replaces the single-port label once the switch is on.
        waitFor("the all-ports hint", () -> activity.findViewById(R.id.connect_all_tv).isShown());
        // port 1 is up from the connection screen, so all ports are disconnected first
        app.mark();
        connect.performClick();
        // One disconnect request per port, forNumber(0) to forNumber(2), before anything connects.
        for (int i = 0; i < 3; i++) {
            app.awaitRequest(MsgKeyId.eCmdCommon_netdisconnect_proto, TestPortId.forNumber(i));
        }
        waitFor("Connect", () -> connect.getText().toString().equals("Connect"));
        assertEquals("Connect all ports to network", text(activity.getWindow().getDecorView(), R.id.connect_all_tv));
        click(activity, R.id.ip_setup_tv);
        app.mark();
        connect.performClick();
        for (int i = 0; i < 3; i++) {
            NetboxMsgIP.proto_stIPC_IPV4_setup s = app.awaitRequest(MsgKeyId.eCmdCommon_ipv4setup_proto, TestPortId.forNumber(i)).getIpV4Setup();
            // Each port's address is raised by its index: the last part is 20, 21 and 22 for the
            // three ports.
            assertEquals("192.0.2." + (20 + i), s.getIpAddr());
        }
        waitFor("Disconnect", () -> connect.getText().toString().equals("Disconnect"));
        assertEquals("All ports to network", text(activity.getWindow().getDecorView(), R.id.connect_all_tv));
    }

    @Test
    public void arrowsStepThroughTheSelectedPortsAndCloseEndsTheScreen() throws Exception {
        app = new PortSettingsSteps("4ports_1ge_testing");
        app.selectPorts(R.id.eth_3g_layout, R.id.eth_3g_sub_button);
        // Opening on port 2 of three selected ports shows both arrows.
        PortSettingsActivity activity = app.open(R.id.eth_2g_sub_button);
        View top = activity.getWindow().getDecorView();
        View eth = page(activity, FragmentPageType.ETHPortSetup);
        assertEquals("RJ45 Port 2", text(top, R.id.current_port_title));
        assertTrue(activity.findViewById(R.id.left_iv).isShown() && activity.findViewById(R.id.right_iv).isShown());
        click(eth, R.id.flow_control_selection);
        // TX On is set on port 2 only.
        pick(eth, R.id.arams_port_setup_rv, "TX On");

        click(activity, R.id.left_iv);
        awaitText(top, R.id.current_port_title, "RJ45 Port 1");
        assertFalse(activity.findViewById(R.id.left_iv).isShown());
        // Port 1 keeps its own settings, so it still shows the initial Both On.
        assertEquals("Both On", text(eth, R.id.flow_control_tv));
        click(activity, R.id.right_iv);
        awaitText(top, R.id.current_port_title, "RJ45 Port 2");
        // Back on port 2, its unsaved TX On is still there, so each port's edits are kept
        // separately while stepping.
        assertEquals("TX On", text(eth, R.id.flow_control_tv));
        click(activity, R.id.right_iv);
        awaitText(top, R.id.current_port_title, "RJ45 Port 3");
        // Port 3 is the last selected port, so the right arrow is hidden.
        assertFalse(activity.findViewById(R.id.right_iv).isShown());

        click(eth, R.id.page_close_iv);
        // Closing the page finishes the whole activity, which the test checks through isFinishing.
        waitFor("the screen to close", activity::isFinishing);
    }
}
