/*
 * Exercises the V-Test parameters screen under Robolectric against a NetBoxStandIn, with settings
 * reset by VTestSteps.freshSettings before the box starts. Tests choose entries from the screen's
 * drop-down rows with VTestSteps.pick, then check what the screen shows, what ends up in
 * UserSettings.allVeTestSettings and which messages the box received: FPGA loads from
 * VTestSteps.fpgaLoads and server-list requests counted by message key. Options are switched on
 * with box.setOption, and a test waits until the app has read them before relying on them. Many
 * checks wait with waitFor, because the box's replies and the loads arrive later than the taps
 * that cause them.
 */
package com.rennebex.netbox.VTest;

import static com.rennebex.netbox.BoxLink.waitFor;
import static com.rennebex.netbox.VTest.VTestSteps.count;
import static com.rennebex.netbox.VTest.VTestSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennebex.netbox.ConnectionActivity;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.NetBoxMsgBuf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.box.NetBoxStandIn;

@RunWith(RobolectricTestRunner.class)
public class TestParametersActivityTest {
    /**
     * Started before each test and stopped after it.
     */
    private NetBoxStandIn box;

    @Before
    public void startBox() throws Exception {
        // Resets the shared settings first, because other tests may leave profiles, modes or ports
        // behind in the singleton.
        VTestSteps.freshSettings();
        box = new NetBoxStandIn(VTestSteps.BOX_IP);
        box.start();
    }

    @After
    public void stopBox() {
        // Screens are closed before the box they talk to stops.
        VTestSteps.closeScreens();
        box.stop();
    }

    /**
     * Texts of drop-down entries in the order they are listed.
     */
    private static List<String> names(List<TextView> entries) {
        return entries.stream().map(e -> e.getText().toString()).collect(Collectors.toList());
    }

    /** Save as, select, save (on a profile, and on the first one into slot 2) and delete. */
    @Test
    public void profilesAreSavedSelectedAndDeleted() {
        TestParametersActivity params = VTestSteps.parametersScreen();
        View profile = params.findViewById(R.id.setting_profile_row);
        View ookla = params.findViewById(R.id.setting_ookia_netgaige);
        View testMode = ookla.findViewById(R.id.item_test_mode);
        // With fresh settings the profile menu holds only these five fixed entries and no saved
        // profile.
        assertEquals(Arrays.asList("Delete", "Save", "Save As", "Default", "Last Configuration"),
                names(VTestSteps.entries(params, profile)));
        // Changed before Save As, so the new profile must capture Server List rather than the
        // default Auto.
        VTestSteps.pick(params, testMode, "Server List");

        VTestSteps.pick(params, profile, "Save As");
        AlertDialog saveAs = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) saveAs.findViewById(R.id.save_info_EditText)).setText("Lab");
        saveAs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Lab", text(params, R.id.setting_profile_name));
        VTestSteps.pick(params, profile, "Default");
        assertEquals("Auto", text(ookla, R.id.item_test_mode_name));
        // Picking Lab again restores Server List, which shows the profile kept its own test mode
        // apart from Default.
        VTestSteps.pick(params, profile, "Lab");
        assertEquals("Server List", text(ookla, R.id.item_test_mode_name));

        VTestSteps.pick(params, testMode, "Manual");
        ((EditText) ookla.findViewById(R.id.item_server_name_edit)).setText("Lab server");
        VTestSteps.pick(params, profile, "Save");
        List<VeTestSetting> saved = UserSettings.getInstance().allVeTestSettings.veTestSettings;
        // Saving on Lab writes slot 2 of veTestSettings; the server name typed above is stored in
        // its name field.
        assertEquals("Lab server", saved.get(2).name);
        // Test mode index 2 is the Manual entry picked above; Auto, the default, is 0.
        assertEquals(2, saved.get(2).netguageTestModeIndex);
        VTestSteps.pick(params, profile, "Default");
        VTestSteps.pick(params, profile, "Save");
        // Save while Default is shown does not change Default: it stores into Last Configuration,
        // slot 1, with mode index 0.
        assertEquals("Last Configuration", text(params, R.id.setting_profile_name));
        assertEquals(0, saved.get(1).netguageTestModeIndex);

        VTestSteps.pick(params, profile, "Lab");
        VTestSteps.pick(params, profile, "Delete");
        // Deleting the shown profile falls back to Default.
        assertEquals("Default", text(params, R.id.setting_profile_name));
        VTestSteps.pick(params, profile, "Delete");
        // Delete on Default leaves it in place, so the menu is back to the five fixed entries and
        // Lab is gone.
        assertEquals(Arrays.asList("Delete", "Save", "Save As", "Default", "Last Configuration"),
                names(VTestSteps.entries(params, profile)));
    }

    /** A mode behind an option flag that is off is refused; once on, Apply reloads the FPGA. */
    @Test
    public void modeChoiceIsGatedByItsOptionAndReloadsTheFpga() {
        TestParametersActivity params = VTestSteps.parametersScreen();
        View mode = params.findViewById(R.id.server_selection_mode_row);
        // The 1G HTTP-throughput option starts off, so this mode is refused with the
        // option_disable message.
        VTestSteps.pick(params, mode, "VeEX Managed");
        assertEquals(params.getString(R.string.option_disable),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("Ookla Netgauge", text(params, R.id.setting_server_selection_mode_name));
        // Exactly one FPGA load, the one sent on connecting, so any later count above 1 comes from
        // this test.
        waitFor("the load on connecting", () -> VTestSteps.fpgaLoads(box).size() == 1);

        box.setOption("1ge_vtest_http_throughput", true);
        // The screen checks the option the app has read from the box, so the test waits for it to
        // be 1 before picking again.
        waitFor("the box's options", () -> UserSettings.getInstance().oemInfo.getProtoNetboxOption()
                .getProtoNetboxOption1GeVtestHttpThroughput() == 1);
        VTestSteps.pick(params, mode, "VeEX Managed");
        assertEquals("VeEX Managed", text(params, R.id.setting_server_selection_mode_name));
        // Choosing VeEX Managed shows the server-list update button and the VeEX section.
        assertEquals(View.VISIBLE, params.findViewById(R.id.update_server_list).getVisibility());
        assertEquals(View.VISIBLE, params.findViewById(R.id.setting_veEx_managed).getVisibility());
        params.findViewById(R.id.test_setting_apply).performClick();
        waitFor("the FPGA load", () -> VTestSteps.fpgaLoads(box).size() == 2);
        NetBoxMsgBuf load = VTestSteps.fpgaLoads(box).get(1);
        assertEquals(TestPortId.eRJ45_1, load.getPortId());
        // The load after Apply is for the chosen port with hex parameter 0, and the applied mode
        // is stored as serverSelectionMode 0.
        assertEquals(0, load.getHexParamter());
        assertEquals(0, UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode);
    }

    /** Both lists come from the box on entry and again on Update, parsed into the lists shown. */
    @Test
    public void serverListsAreFetchedAndShown() {
        // The option is set before the screen opens so both server lists can be fetched on entry.
        box.setOption("1ge_vtest_http_throughput", true);
        TestParametersActivity params = VTestSteps.parametersScreen();
        VTestSteps.waitForServerLists();
        View ookla = params.findViewById(R.id.setting_ookia_netgaige);
        VTestSteps.pick(params, ookla.findViewById(R.id.item_test_mode), "Server List");
        // Sponsor entries appear only in Server List mode, filled from the Ookla list the box
        // returned.
        assertEquals(Arrays.asList("Stand-in Sponsor A", "Stand-in Sponsor B", "Stand-in Sponsor C"),
                names(VTestSteps.entries(params, ookla.findViewById(R.id.item_sponsor))));
        VTestSteps.pick(params, ookla.findViewById(R.id.item_sponsor), "Stand-in Sponsor C");
        // Picking a sponsor fills id, name, host, country and ISP from that sponsor's entry in the
        // list.
        assertEquals("1003", text(ookla, R.id.item_server_id_name));
        assertEquals("Far Harbour", text(ookla, R.id.item_name_name));
        assertEquals("127.0.0.33:8080", text(ookla, R.id.item_host_name));
        assertEquals("Loopland", text(ookla, R.id.item_country_name));
        assertEquals("Stand-in ISP", text(ookla, R.id.item_isp_name));
        params.findViewById(R.id.update_server_list).performClick();
        // Update in Ookla mode asks again for the Ookla list: one request on entry plus this one.
        waitFor("the Ookla list again", () -> count(box, MsgKeyId.ethHttpUpdateNetgauge_proto) == 2);

        VTestSteps.pick(params, params.findViewById(R.id.server_selection_mode_row), "VeEX Managed");
        // The VeEX section is filled only after Apply switches the mode.
        params.findViewById(R.id.test_setting_apply).performClick();
        assertEquals("VeEX Test Servers", text(params, R.id.item_provider_name));
        assertEquals(Arrays.asList("Stand-in server A", "Stand-in server B"),
                names(VTestSteps.entries(params, params.findViewById(R.id.item_v_test_server))));
        // Picking provider Lab changes the server shown to that provider's one.
        VTestSteps.pick(params, params.findViewById(R.id.item_provider), "Lab");
        assertEquals("Lab server", text(params, R.id.item_v_test_server_name));
        params.findViewById(R.id.update_server_list).performClick();
        waitFor("the VeEX list again", () -> count(box, MsgKeyId.ethHttpUpdateList_proto) == 2);
        // Update in VeEX mode asks only for the VeEX list; the Ookla count stays at 2.
        assertEquals(2, count(box, MsgKeyId.ethHttpUpdateNetgauge_proto));
    }

    /** Apply refuses missing manual fields and Ookla on 4 ports, and reloads the FPGA only for a new mode. */
    @Test
    public void applyChecksTheParameters() throws Exception {
        box.setOption("1ge_vtest_http_throughput", true);
        box.setOption("4ports_1ge_testing", true);
        // The connection screen is kept so the test can later switch it to 4 ports.
        ConnectionActivity connection = VTestSteps.connectionScreen();
        TestParametersActivity params = VTestSteps.parametersScreen(connection);
        VTestSteps.waitForServerLists();
        View apply = params.findViewById(R.id.test_setting_apply);
        View ookla = params.findViewById(R.id.setting_ookia_netgaige);
        // Apply stays hidden until a parameter is edited.
        assertEquals(View.INVISIBLE, apply.getVisibility());
        VTestSteps.pick(params, ookla.findViewById(R.id.item_test_mode), "Manual");
        assertEquals(View.VISIBLE, apply.getVisibility());
        // Manual mode starts with TCP port 80.
        assertEquals("80", text(ookla, R.id.item_tcp_port_no_edit));
        waitFor("the load on connecting", () -> VTestSteps.fpgaLoads(box).size() == 1);

        apply.performClick();
        assertEquals(params.getString(R.string.please_fill_up_all_test_parameters), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, apply.getVisibility());
        // The refused Apply leaves the applied setting on mode index 0, not Manual.
        assertEquals(0, UserSettings.getInstance().allVeTestSettings.currentSetting.netguageTestModeIndex);
        // Start with those edits is refused too, rather than testing with the old setting
        params.findViewById(R.id.test_setting_next).performClick();
        // Gives a delayed start the time to happen and runs the main looper, so a missing activity
        // means Start was refused.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(params).getNextStartedActivity());
        ((EditText) ookla.findViewById(R.id.item_ip_address_url_deit)).setText("127.0.0.41");
        ((EditText) ookla.findViewById(R.id.item_tcp_port_no_edit)).setText("8080");
        apply.performClick();
        // A successful Apply hides the button again until the next edit.
        assertEquals(View.INVISIBLE, apply.getVisibility());
        VeTestSetting applied = UserSettings.getInstance().allVeTestSettings.currentSetting;
        assertEquals(2, applied.netguageTestModeIndex);
        assertEquals("127.0.0.41", applied.ip);
        assertEquals(8080, applied.tcpport);

        VTestSteps.pick(params, params.findViewById(R.id.server_selection_mode_row), "VeEX Managed");
        apply.performClick();
        waitFor("the load for the new mode", () -> VTestSteps.fpgaLoads(box).stream().anyMatch(m -> m.getHexParamter() == 0));
        // The new mode caused exactly one more load; the Manual Ookla Apply, which kept the mode,
        // caused none.
        assertEquals(2, VTestSteps.fpgaLoads(box).size());
        connection.findViewById(R.id.eth_4g_layout).performClick();
        // The port type changes only after the box has answered, hence the wait.
        waitFor("4 ports", () -> UserSettings.getInstance().allVeTestSettings.currentPortType == TestPortId.eRJ45_4);
        VTestSteps.pick(params, params.findViewById(R.id.server_selection_mode_row), "Ookla Netgauge");
        apply.performClick();
        assertEquals(params.getString(R.string._4_ports_for_ookla_netgauge_mode_is_not_supported_now), ShadowToast.getTextOfLatestToast());
        // Ookla on 4 ports is refused, so the applied mode stays 0, the VeEX Managed value applied
        // before.
        assertEquals(0, UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode);
    }
}
