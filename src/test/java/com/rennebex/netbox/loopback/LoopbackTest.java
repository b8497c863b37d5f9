package com.rennebex.netbox.loopback;

import static com.rennebex.netbox.BoxLink.waitFor;
import static com.rennebex.netbox.loopback.LoopbackSteps.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.ConnectionActivity;
import com.rennebex.netbox.Model.LoopbackSettings;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgCom;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.NetBoxMsgBuf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgLoopBack;
import com.rennebex.netbox.R;
import com.rennebex.netbox.ResultFileInfoManager;
import com.rennebex.netbox.bean.ResultFileInfo;
import com.rennebex.netbox.VTest.TestParametersActivity;
import com.rennebex.netbox.vperf.result.widget.ChartWebView;
import com.rennebex.netbox.widget.LoopbackSettingsLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.box.NetBoxStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoopbackTest {
    private NetBoxStandIn box;

    @Before
    public void startBox() throws Exception {
        UserSettings us = UserSettings.getInstance();
        us.oemInfo = NetboxMsgCom.proto_stV300_OEMINFO_setting.getDefaultInstance();
        // RJ45_1 is the port that loop-up and loop-down are expected to name. Mode 0 is the value
        // the first test expects to remain after a refused Apply.
        us.allVeTestSettings.currentPortType = TestPortId.eRJ45_1;
        us.allVeTestSettings.currentSetting.serverSelectionMode = 0;
        us.allVeTestSettings.currentSetting.loopBackSetting = new LoopbackSettings();
        box = new NetBoxStandIn(LoopbackSteps.IP);
        box.start();
    }

    @After
    public void stopBox() {
        LoopbackSteps.closeAll();
        box.stop();
    }

    /** Loopback mode only with the box's loopback option; an empty field that is switched on is refused; Apply keeps the rest. */
    @Test
    public void configuresLoopbackBehindItsOptionWithItsChecks() {
        ConnectionActivity connection = LoopbackSteps.connectionScreen();
        // Waiting for a non-empty serial ensures the box's OEM info has arrived, with the loopback
        // option still off, before Start is tapped.
        waitFor("the box's info", () -> !UserSettings.getInstance().oemInfo.getSerialNumber().isEmpty());
        connection.findViewById(R.id.start_Button).performClick();
        TestParametersActivity params = LoopbackSteps.next(connection, TestParametersActivity.class);
        TextView mode = params.findViewById(R.id.setting_server_selection_mode_name);

        pick(params, R.id.server_selection_mode_row, params.getString(R.string.loopback));
        // With the option off, picking loopback only shows the option-disabled dialog, and the
        // mode name stays as it was.
        assertEquals(params.getString(R.string.option_disable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("VeEX Managed", mode.getText().toString());

        // Turning the option on at the box has to reach the app's OEM info before the next pick,
        // so the test polls for the flag to become 1.
        box.setOption("1ge_loopback", true);
        waitFor("the loopback option", () -> UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeLoopback() == 1);
        pick(params, R.id.server_selection_mode_row, params.getString(R.string.loopback));
        assertEquals(params.getString(R.string.If_the_loopback_will_be_operated_manually_please_press_start_button_otherwise_wait),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(params.getString(R.string.loopback), mode.getText().toString());
        // These picks are checked after Apply. Layer 4 is stored as layer 3, precedence option
        // index 5 as precedence 5, and ToS option index 2 as tosValues 2. The layer-4 pick also
        // makes the layer-4 group visible.
        pick(params, R.id.item_test_layer_layout, params.getString(R.string.layer_4));
        pick(params, R.id.item_precedence_layout, LoopbackSettingsLayout.PrecedenceOptions[5]);
        pick(params, R.id.item_tos_layout, LoopbackSettingsLayout.TOSOptions[2]);
        assertEquals(View.VISIBLE, params.findViewById(R.id.layer4GroupView).getVisibility());

        type(params, R.id.loopback_mac_destination_edit, "FF:FF:FF:FF:FF:FF");
        // Each switcher tap here turns a field's filter on: MAC destination, IP source, precedence
        // and UDP source. Switches not tapped keep the state checked later.
        params.findViewById(R.id.loopback_mac_destination_switcher).performClick();
        type(params, R.id.loopback_ip_source_edit, "10.0.0.1");
        params.findViewById(R.id.loopback_ip_source_switcher).performClick();
        params.findViewById(R.id.loopback_precedence_switcher).performClick();
        // UDP source is switched on while its field is empty, so Apply is refused with the fill-up
        // toast and nothing is stored; the mode stays 0.
        type(params, R.id.loopback_udp_source_edit, "");
        params.findViewById(R.id.loopback_udp_source_switcher).performClick();
        params.findViewById(R.id.test_setting_apply).performClick();
        assertEquals(params.getString(R.string.please_fill_up_all_test_parameters), ShadowToast.getTextOfLatestToast());
        assertEquals(0, UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode);

        // Once the field has a value, Apply stores the whole form. The mode becomes 3, and the
        // switches never tapped (MAC source, IP destination, UDP destination) stay off.
        type(params, R.id.loopback_udp_source_edit, "5000");
        params.findViewById(R.id.test_setting_apply).performClick();
        LoopbackSettings stored = UserSettings.getInstance().allVeTestSettings.currentSetting.loopBackSetting;
        assertEquals(3, UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode);
        assertEquals(3, stored.layer);
        assertEquals("FF:FF:FF:FF:FF:FF", stored.macDestination);
        assertEquals("10.0.0.1", stored.ipSource);
        assertTrue(stored.macDestinationEnabled && stored.ipSourceEnabled && stored.precedenceEnabled && stored.tosValuesEnabled);
        assertFalse(stored.macSourceEnabled || stored.ipDestinationEnabled || stored.udpDestinationPortEnabled);
        assertEquals(5, stored.precedence);
        assertEquals(2, stored.tosValues);
        assertEquals("5000", stored.udpSourcePort);

        // back on the screen later, it shows what was applied
        LoopbackSteps.reopen(params);
        // After the pause, stop, restart cycle, both the switches and the text fields are refilled
        // from the stored settings.
        assertFalse(((Switch) params.findViewById(R.id.loopback_mac_source_switcher)).isChecked());
        assertTrue(((Switch) params.findViewById(R.id.loopback_mac_destination_switcher)).isChecked());
        assertTrue(((Switch) params.findViewById(R.id.loopback_tos_switcher)).isChecked());
        assertEquals("5000", ((EditText) params.findViewById(R.id.loopback_udp_source_edit)).getText().toString());
    }

    /** Start sends the loop-up with every chosen setting and filter switch; Stop sends the loop-down. */
    @Test
    public void loopUpCarriesTheChosenSettingsAndStopLoopsDown() {
        // These values are set before any screen opens, so the parameters screen starts from them
        // and Apply in loopbackScreen keeps them. Stored layer 3 should appear as TESTLAYER_4 in
        // the header, matching the earlier test where picking Layer 4 stored 3.
        LoopbackSettings set = UserSettings.getInstance().allVeTestSettings.currentSetting.loopBackSetting;
        set.layer = 3;
        set.vlanID = "100";
        set.vlanIDEnabled = true;
        set.vlanPriority = "3";
        set.macSource = "00:11:22:33:44:55";
        set.macSourceEnabled = true;
        set.macDestination = "01:00:5E:00:00:09";
        set.ipSource = "10.0.0.1";
        set.ipDestination = "224.0.0.9";
        set.ipDestinationEnabled = true;
        set.precedence = 5;
        set.precedenceEnabled = true;
        set.tosValues = 0;
        set.tosValuesEnabled = true;
        set.udpSourcePort = "5000";
        set.udpDestinationPort = "6000";
        set.udpDestinationPortEnabled = true;
        LoopbackTestDetailActivity detail = LoopbackSteps.loopbackScreen(box);
        Button start = detail.findViewById(R.id.start_btn);

        // last polls until a loop-up has reached the box, so the message can be read before the
        // button turns to Stop.
        NetboxMsgLoopBack.proto_stEthLoopBackConfig up = LoopbackSteps.last(box, MsgKeyId.ethLoopUp_proto).getLoopbacksetup();
        waitFor("the running test", () -> start.getText().toString().equals(detail.getString(R.string.stop)));
        assertEquals(TestPortId.eRJ45_1.getNumber(), up.getPortId());
        NetboxMsgLoopBack.proto_stEthHeader h = up.getStreams(0).getPerElement();
        assertEquals(NetboxMsgLoopBack.proto_eEthTestLayer.proto_eETH_TESTLAYER_4, h.getLayer());
        // VLAN id "100" and priority "3" arrive as numbers in the first VLAN entry.
        assertEquals(100, h.getVlan().getVlanInfos(0).getPerElement().getVid());
        assertEquals(3, h.getVlan().getVlanInfos(0).getPerElement().getPid());
        assertEquals("00:11:22:33:44:55", h.getMac().getSrc());
        assertEquals("01:00:5E:00:00:09", h.getMac().getDest());
        assertEquals("10.0.0.1", h.getIp().getSrcIp());
        assertEquals("224.0.0.9", h.getIp().getDestIp());
        assertEquals(0b1011000, h.getIp().getUcTos()); // precedence 101, ToS 1000 (minimize delay)
        // The UDP ports, stored as strings, arrive as numbers: "5000" becomes 5000 and "6000"
        // becomes 6000.
        assertEquals(5000, h.getL4().getSrcPort());
        assertEquals(6000, h.getL4().getDestPort());
        NetboxMsgLoopBack.proto_stEthRxFilter f = h.getControl().getRxFilterCtr().getRxFilter();
        // The nine flags are joined into one string so a mismatch shows all of them at once. A
        // flag is 1 where the matching Enabled field was set: VLAN, MAC source, IP destination,
        // ToS (from precedence and ToS) and UDP destination. The VLAN priority has a value but no
        // switch, so its flag is 0.
        assertEquals("vlan, priority, MAC src/dest, IP src/dest, ToS, UDP src/dest",
                "1 0 1 0 0 1 1 0 1", f.getVlanFilter() + " " + f.getVlanPriFilter() + " " + f.getSrcMacFilter() + " "
                        + f.getDestMacFilter() + " " + f.getSrcIpFilter() + " " + f.getDestIpFilter() + " " + f.getTosFilter()
                        + " " + f.getSrcPortFilter() + " " + f.getDestPortFilter());

        // leaving is refused while the test runs
        detail.findViewById(R.id.go_back_btn).performClick();
        // While the test runs, Back only shows the stop-first dialog, and the activity does not
        // start finishing.
        assertEquals(detail.getString(R.string.Test_is_running_please_stop_first),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(detail.isFinishing());

        // While running, the start button acts as Stop. The loop-down must name the same port as
        // the loop-up, and the button's label goes back to Start.
        start.performClick();
        assertEquals(TestPortId.eRJ45_1, LoopbackSteps.last(box, MsgKeyId.ethLoopDown_proto).getPortId());
        assertEquals(detail.getString(R.string.btn_start), start.getText().toString());
        // Once stopped, Back finishes the screen.
        detail.findViewById(R.id.go_back_btn).performClick();
        assertTrue(detail.isFinishing());
    }

    /** A loop-up from the far end opens the loopback screen in its layer and marks it running; a loop-down stops it. */
    @Test
    public void farEndLoopUpOpensTheLoopbackScreenInItsLayer() {
        ConnectionActivity connection = LoopbackSteps.connectionScreen();
        // The box reports a far-end loop-up in layer 1. The app itself opens the loopback screen
        // from the connection screen, which the next step waits for.
        box.remoteLoopUp(1, true);
        LoopbackTestDetailActivity detail = LoopbackSteps.next(connection, LoopbackTestDetailActivity.class);
        Button start = detail.findViewById(R.id.start_btn);
        waitFor("the running test", () -> start.getText().toString().equals(detail.getString(R.string.stop)));
        // The far end's layer is stored as given, and the mode switches to 3. Layer 1 shows the
        // MAC source field and hides the IP one.
        assertEquals(3, UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode);
        assertEquals(1, UserSettings.getInstance().allVeTestSettings.currentSetting.loopBackSetting.layer);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.macSourceLayout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.ipSourceLayout).getVisibility());
        // The far-end loop-down turns the button back to Start without any tap in the app.
        box.remoteLoopDown(true);
        waitFor("the stopped test", () -> start.getText().toString().equals(detail.getString(R.string.btn_start)));

        // with the loopback screen in front, the asymmetric loop-up stays on it, in the new layer
        box.remoteLoopUp(2, false);
        waitFor("the running test", () -> start.getText().toString().equals(detail.getString(R.string.stop)));
        // Layer 2 shows the IP source field and is stored as 2. No second loopback screen is
        // started, because the open one takes the loop-up.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ipSourceLayout).getVisibility());
        assertEquals(2, UserSettings.getInstance().allVeTestSettings.currentSetting.loopBackSetting.layer);
        assertNull(shadowOf(detail).getNextStartedActivity());
        box.remoteLoopDown(false);
        waitFor("the stopped test", () -> start.getText().toString().equals(detail.getString(R.string.btn_start)));
    }

    /** The seven tabs show the box's loopback results, from the start time to the end time after Stop. */
    @Test
    public void resultTabsShowTheBoxResults() {
        LoopbackSettings set = UserSettings.getInstance().allVeTestSettings.currentSetting.loopBackSetting;
        // Layer 2 with a broadcast MAC destination and a multicast IP destination. The chart call
        // below reports the traffic type as Multicast at 100.00.
        set.layer = 2;
        set.macDestination = "FF:FF:FF:FF:FF:FF";
        set.ipDestination = "224.0.0.9";
        LoopbackTestDetailActivity detail = LoopbackSteps.loopbackScreen(box);
        // The start-time label is filled when the first result is shown, so its date-time pattern
        // serves as the sign that results have arrived.
        waitFor("the first result", () -> text(detail, R.id.stLabel).matches("Start Time: [-\\d]+ [:\\d]+"));
        // 1000 Mbps of 1518-byte frames looped back, the box's own MAC as source
        assertEquals("1000 Mbps", text(detail, R.id.lineRateRXLabel));
        assertEquals("02-4E-7F-00-00-0E", text(detail, R.id.macSourceLabel));
        assertEquals("0", text(detail, R.id.fcsCrcTotalLabel));
        assertEquals("0", text(detail, R.id.losTotalLabel));
        RecyclerView events = detail.findViewById(R.id.eventsTable);
        // The events table is laid out first, because its rows exist only after layout; row 0 is
        // the start event.
        assertEquals("Test Started", text(LoopbackSteps.rows(events).get(0), R.id.typeLabel));
        ChartWebView chart = detail.findViewById(R.id.chart_view);
        assertEquals("javascript:setTrafficL3TypeData(100.00,15,\"Multicast\")", shadowOf(chart).getLastEvaluatedJavascript());
        assertEquals("12.30", text(detail, R.id.frameArrivalCurrentLabel));
        assertEquals("81274.38", text(detail, R.id.frameRatedSpeedLabel));
        // a result with no rates in it yet leaves the gauges as they are
        LocalBroadcastManager.getInstance(detail).sendBroadcast(new Intent("ethRetLbresultProto")
                .putExtra("msg", NetBoxMsgBuf.newBuilder().setType(MsgKeyId.ethRetLBResult_proto).build()));
        // Idling the main looper delivers the broadcast before the gauge is checked again. The
        // message carries only its type and no rates.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("81274.38", text(detail, R.id.frameRatedSpeedLabel));

        // Stop fills in the end time and appends a second event row after the start event.
        detail.findViewById(R.id.start_btn).performClick();
        waitFor("the end time", () -> text(detail, R.id.etLabel).matches("End Time: [-\\d]+ [:\\d]+"));
        assertEquals("Test Done", text(LoopbackSteps.rows(events).get(1), R.id.typeLabel));
    }

    /** Save asks for a name, the box sends the report of its run over 10002, and it is kept with an index entry. */
    @Test
    public void saveKeepsTheBoxReportWithItsIndexEntry() throws Exception {
        LoopbackTestDetailActivity detail = LoopbackSteps.loopbackScreen(box);
        Button start = detail.findViewById(R.id.start_btn);
        waitFor("the running test", () -> start.getText().toString().equals(detail.getString(R.string.stop)));
        // Save is tapped only after the loop-down has reached the box, so the report covers a
        // stopped run.
        start.performClick();
        LoopbackSteps.last(box, MsgKeyId.ethLoopDown_proto);

        detail.findViewById(R.id.save_result_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.file_name_text_view);
        // The proposed name is a date-time stamp of eight digits, an underscore and six digits. It
        // is replaced with lb_run, and a job id is added.
        assertTrue(name.getText().toString().matches("\\d{8}_\\d{6}"));
        name.setText("lb_run");
        ((EditText) dialog.findViewById(R.id.current_job_text_view)).setText("JOB7");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<ResultFileInfo> index = ResultFileInfoManager.getInstance().getAllFileInfos();
        // The list fetched once is polled repeatedly, so the new entry has to appear in that same
        // list object, at index 0.
        waitFor("the index entry", () -> !index.isEmpty() && index.get(0).getName().equals("lb_run"));
        ResultFileInfo entry = index.get(0);
        assertEquals(detail.getString(R.string.loopback), entry.getTest());
        assertEquals(TestPortId.eRJ45_1, entry.getPort());
        // the box's loopback report (request 0x1026) with the job id it was sent
        String html = new String(Files.readAllBytes(Paths.get(ResultFileInfoManager.saveFilePath, entry.getHtmlPath())));
        // The saved HTML must hold both the box report's heading and the job id typed in the
        // dialog. The XML sits in a folder named after the entry.
        assertTrue(html.contains("<h1>Loopback result</h1>") && html.contains("<td>JOB7</td>"));
        assertTrue(new File(ResultFileInfoManager.saveFilePath, entry.getXmlPath()).isFile());
        assertEquals("/lb_run/lb_run.xml", entry.getXmlPath());
    }

    /** A save the box does not take shows the error and keeps nothing. */
    @Test
    public void aSaveTheBoxCannotTakeShowsTheError() {
        LoopbackTestDetailActivity detail = LoopbackSteps.loopbackScreen(box);
        // With the box stopped before Save, the save cannot succeed. The error dialog must appear,
        // and the index size must stay as it was.
        box.stop();
        int saved = ResultFileInfoManager.getInstance().getAllFileInfos().size();
        detail.findViewById(R.id.save_result_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String failed = detail.getString(R.string.save_result_failed_please_try_again);
        waitFor("the error", () -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(saved, ResultFileInfoManager.getInstance().getAllFileInfos().size());
    }

    /** A report whose folder cannot be made shows the error and gets no index entry. */
    @Test
    public void aReportThatCannotBeWrittenShowsTheErrorAndIsNotKept() throws Exception {
        LoopbackTestDetailActivity detail = LoopbackSteps.loopbackScreen(box);
        // A plain file named lb_blocked sits where the report's folder would go, so that folder
        // cannot be made.
        new File(ResultFileInfoManager.saveFilePath).mkdirs();
        assertTrue(new File(ResultFileInfoManager.saveFilePath, "lb_blocked").createNewFile());
        int saved = ResultFileInfoManager.getInstance().getAllFileInfos().size();
        detail.findViewById(R.id.save_result_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.file_name_text_view)).setText("lb_blocked");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String failed = detail.getString(R.string.save_result_failed_please_try_again);
        // The message is turned into a String before comparing, because String.equals only matches
        // another String.
        waitFor("the error", () -> failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(saved, ResultFileInfoManager.getInstance().getAllFileInfos().size());
    }

    private static String text(Activity screen, int id) {
        // Searching from the window's decor view lets screens share the View overload that list
        // rows also use.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // Reads a TextView's current text as a String.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Sets a field's text directly, in place of typing, for the Apply checks to read.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }
}
