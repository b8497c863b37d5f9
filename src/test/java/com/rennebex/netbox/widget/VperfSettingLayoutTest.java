/*
 * Robolectric tests of the V-PERF part of the test parameters screen. Two tests build
 * TestParametersActivity directly over settings set up in UserSettings, submit entries with Done
 * through submit(), and compare the text the screen corrected each field to, then the values Apply
 * stored. The third goes through VperfSteps with a box, sets every V-PERF row, and checks the
 * box's start request field by field and the monitoring rows of the result page. Threshold dialogs
 * are fragments found by tag through dialog().
 */
package com.rennebex.netbox.widget;

import static com.rennebex.netbox.BoxLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.rennebex.netbox.Model.AllVeTestSettings;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VperfTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_stEthVPerfConfig;
import com.rennebex.netbox.R;
import com.rennebex.netbox.VTest.TestParametersActivity;
import com.rennebex.netbox.vperf.result.VperfSteps;
import com.rennebex.netbox.vperf.result.VperfTcpTestDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.box.NetBoxStandIn;

@RunWith(RobolectricTestRunner.class)
public class VperfSettingLayoutTest {

    /** V-PERF entries are held to their limits (empty fields take the default) before Apply stores them. */
    @Test
    public void vperfEntriesAreClampedToTheirLimits() {
        // This test changes the settings object already held by UserSettings instead of installing
        // a fresh one; mode 2 is the same choice VperfSteps.chooseVperf picks as position 2.
        AllVeTestSettings settings = UserSettings.getInstance().allVeTestSettings;
        settings.currentPortType = TestPortId.eRJ45_1;
        settings.currentSetting.serverSelectionMode = 2;
        settings.currentSetting.vperfSetting.bandwidthUnit = 0;
        // Built with no intent and no box; setup takes the activity through create, start and
        // resume so its views exist.
        ActivityController<TestParametersActivity> controller = Robolectric.buildActivity(TestParametersActivity.class).setup();
        TestParametersActivity activity = controller.get();

        // Each entry is corrected when submitted: 100 streams drop to 64, an empty duration
        // becomes 1, an MTU of 10 rises to 64, a buffer of 70000 drops to 65507, and a bandwidth
        // of 250 drops to 100.0 with unit 0.
        assertEquals("64", submit(activity, R.id.et_parallel_streams_model, "100"));
        assertEquals("1", submit(activity, R.id.et_duration_model, ""));
        assertEquals("64", submit(activity, R.id.et_mtu_size_model, "10"));
        assertEquals("65507", submit(activity, R.id.et_buffer_length_model, "70000"));
        assertEquals("100.0", submit(activity, R.id.et_bottleneck_bandwidth_cir_model, "250"));
        // Apply stores the corrected values, which the asserts below read back.
        activity.findViewById(R.id.test_setting_apply).performClick();

        VperfTestSetting stored = settings.currentSetting.vperfSetting;
        assertEquals(64, stored.streamNum);
        assertEquals(1, stored.thrptDuration);
        assertEquals(64, stored.mtuSize);
        assertEquals(65507, stored.bufferLen);
        assertEquals(100.0, stored.bandwidthValue, 0);
        // No @After runs in this class, so each test destroys its own screen.
        controller.pause().stop().destroy();
    }

    /**
     * The threshold dialogs hold their entries to range: the throughput max rate to the test's
     * rate, the RTT max to 1000 ms, red below green for throughput and above it for RTT; Apply
     * stores what they saved.
     */
    @Test
    public void thresholdDialogsHoldTheirEntriesInRange() {
        // A fresh settings object is installed before the activity is built, so the screen shows
        // these values.
        AllVeTestSettings settings = new AllVeTestSettings();
        UserSettings.getInstance().allVeTestSettings = settings;
        settings.currentSetting.serverSelectionMode = 2;
        VperfTestSetting vperf = settings.currentSetting.vperfSetting;
        vperf.bandwidthUnit = 1;
        vperf.bandwidthValue = 500;
        vperf.thresholdMonitoring = true;
        vperf.thrptThEnable = 1;
        vperf.rttThEnable = 1;
        ActivityController<TestParametersActivity> controller = Robolectric.buildActivity(TestParametersActivity.class).setup();
        TestParametersActivity activity = controller.get();

        // The throughput threshold dialog is a fragment tagged "Thrpt".
        activity.findViewById(R.id.thrput_setting_btn).performClick();
        View dialog = dialog(activity, "Thrpt");
        // With a rate of 500 in unit 1, a max of 2000 drops to 500.0; green 30 becomes 40; red 95
        // becomes 39, one below green; availability 0 becomes 1.
        assertEquals("500.0", submit(dialog, R.id.max_value, "2000"));
        assertEquals("40", submit(dialog, R.id.green_value, "30"));
        assertEquals("39", submit(dialog, R.id.red_value, "95"));
        assertEquals("1", submit(dialog, R.id.availability_value, "0"));
        ((EditText) dialog.findViewById(R.id.availability_value)).setText("");
        // Availability was cleared without Done just before saving, yet the stored availability is
        // still 1.
        dialog.findViewById(R.id.sttings_submit).performClick();
        activity.findViewById(R.id.rtt_setting_btn).performClick();
        dialog = dialog(activity, "RTT");
        // An empty RTT max becomes 0.001 and 5000 drops to 1000.0; red 45 becomes 50, and green 95
        // becomes 49, held below red.
        assertEquals("0.001", submit(dialog, R.id.max_value, ""));
        assertEquals("1000.0", submit(dialog, R.id.max_value, "5000"));
        assertEquals("50", submit(dialog, R.id.red_value, "45"));
        assertEquals("49", submit(dialog, R.id.green_value, "95"));
        dialog.findViewById(R.id.sttings_submit).performClick();
        // Runs pending main-thread work from the dialog's save before Apply.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.test_setting_apply).performClick();

        VperfTestSetting stored = settings.currentSetting.vperfSetting;
        // Worked out, the stored throughput max, green, red and availability and the RTT max,
        // green and red join as "500.0 40 39 1, 1000.0 49 50".
        assertEquals("500.0 40 39 1, 1000.0 49 50", stored.thrptThreshold.thMax + " " + stored.thrptThreshold.thGreen + " "
                + stored.thrptThreshold.thRed + " " + stored.thrptThreshold.availability + ", " + stored.rttThreshold.thMax + " "
                + stored.rttThreshold.thGreen + " " + stored.rttThreshold.thRed);
        controller.pause().stop().destroy();
    }

    /**
     * Idling first is needed because showing a DialogFragment commits its transaction
     * asynchronously; a wrong tag fails with a NullPointerException.
     */
    private static View dialog(TestParametersActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /**
     * Fields of the screen itself are looked up under its content view.
     */
    private static String submit(TestParametersActivity activity, int id, String typed) {
        return submit(activity.findViewById(android.R.id.content), id, typed);
    }

    /**
     * Returns the field's text after the Done handler ran, which is where any correction shows.
     */
    private static String submit(View root, int id, String typed) {
        EditText field = root.findViewById(id);
        field.setText(typed);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return field.getText().toString();
    }

    /**
     * V-PERF set up in the test parameters, behind the box's V-PERF option, then Start: the box
     * gets every value set, and the threshold monitoring shows on the result page.
     */
    @Test
    public void vperfSetUpInTheTestParametersReachesTheBox() throws Exception {
        // This test needs a box and the class has no @After, so the finally block closes it.
        NetBoxStandIn box = new NetBoxStandIn(VperfSteps.BOX);
        try {
            TestParametersActivity screen = VperfSteps.testParameters(box);
            // Picking V-PERF before the box's option is on shows an alert with the option disabled
            // text and keeps the V-PERF section GONE.
            VperfSteps.pick(screen, R.id.server_selection_mode_row, 2);
            assertEquals(screen.getString(R.string.option_disable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(View.GONE, screen.findViewById(R.id.setting_vperf).getVisibility());
            VperfSteps.chooseVperf(box, screen);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.setting_vperf).getVisibility());

            // Compatibility position 0 hides the direction row and disables the protocol row;
            // position 1 then is the choice the request reports as compatibility 1.
            VperfSteps.pick(screen, R.id.row_compatibility, 0);
            assertEquals(View.GONE, screen.findViewById(R.id.row_transfer_direction).getVisibility());
            assertFalse(screen.findViewById(R.id.row_protocol).isEnabled());
            VperfSteps.pick(screen, R.id.row_compatibility, 1);
            VperfSteps.type(screen.findViewById(R.id.et_parallel_streams_model), "4");
            VperfSteps.type(screen.findViewById(R.id.et_server_ip_model), "192.168.8.17");
            VperfSteps.type(screen.findViewById(R.id.et_server_port_model), "5202");
            // After these switch clicks the request carries enable 0 for both MTU and RTT search,
            // while the typed MTU size still reaches it.
            screen.findViewById(R.id.sw_mtu_search).performClick();
            VperfSteps.type(screen.findViewById(R.id.et_mtu_size_model), "1400");
            screen.findViewById(R.id.sw_round_trip_time_search).performClick();
            // With RTT unit 1, the 0.25 typed is sent as 250.0 with unit 1.
            VperfSteps.pick(screen, R.id.row_round_trip_time_unit, 1);
            VperfSteps.type(screen.findViewById(R.id.et_round_trip_time_model), "0.25");
            // Switching the bandwidth unit to 1 resets the field to 1000.0; the 500 then typed is
            // sent as 50000 with unit 1.
            VperfSteps.pick(screen, R.id.row_bottleneck_bandwidth_cir_unit, 1);
            assertEquals("1000.0", ((TextView) screen.findViewById(R.id.et_bottleneck_bandwidth_cir_model)).getText().toString());
            VperfSteps.type(screen.findViewById(R.id.et_bottleneck_bandwidth_cir_model), "500");
            VperfSteps.pick(screen, R.id.row_tcp_window_size, 1);
            // Position 3 gives the sizes 64, 512 and 1024, sent as true at indices 3, 6 and 7 of
            // the window frame's valid list.
            VperfSteps.pick(screen, R.id.row_window_size, 3);
            assertEquals("64,512,1024", ((TextView) screen.findViewById(R.id.tv_window_size_model)).getText().toString());
            // Throughput mode 0 with file size unit 1 and a size of 2 is sent as mode 0, file size
            // 2048 and unit 1.
            VperfSteps.pick(screen, R.id.row_throughput_test_mode, 0);
            VperfSteps.pick(screen, R.id.row_file_size_unit, 1);
            VperfSteps.type(screen.findViewById(R.id.et_file_size_model), "2");
            // Monitoring and both thresholds are switched on before each dialog is opened, so the
            // request carries enable 1 for all three.
            screen.findViewById(R.id.sw_threshold_monitoring).performClick();
            screen.findViewById(R.id.sw_throughput_threshold).performClick();
            screen.findViewById(R.id.thrput_setting_btn).performClick();
            threshold(screen, "Thrpt", "500", "95");
            screen.findViewById(R.id.sw_rtt_threshold).performClick();
            screen.findViewById(R.id.rtt_setting_btn).performClick();
            threshold(screen, "RTT", "2", "40");
            VperfSteps.apply(screen);
            VperfTcpTestDetailActivity detail = VperfSteps.start(box, screen, VperfTcpTestDetailActivity.class);
            View global = detail.getSupportFragmentManager().findFragmentByTag(VperfTcpTestDetailActivity.Client_To_Server_GLOBAL_TAG).getView();
            TextView status = global.findViewById(R.id.result_tcp_test_tv);
            waitFor("the end of the run", () -> status.getText().toString().equals(detail.getString(R.string.test_done)));
            String shown = String.join(" ", VperfSteps.texts(global));
            // The result page shows a throughput monitoring row ending in Warning and an RTT
            // monitoring row at 64 KB ending in Pass.
            assertTrue(shown, shown.matches(".* Throughput monitoring Warning 0 s \\d+ s 0 s .* RTT monitoring 64 KB Pass \\d+ s 0 s 0 s .*"));
            proto_stEthVPerfConfig c = VperfSteps.requests(box, MsgKeyId.ethVPerfStart_proto).get(0).getVPerfSetup();
            assertEquals("iperf3 4 streams 192.168.8.17:5202 mtu 0 1400 rtt 0 250.0 1 bandwidth 1 50000",
                    (c.getCompatibility() == 1 ? "iperf3 " : "iperf ") + c.getStreamNum() + " streams " + c.getServerIp() + ":" + c.getServerPort()
                            + " mtu " + c.getMtuEnable() + " " + c.getMtuSize() + " rtt " + c.getRttEnable() + " " + c.getRttValue() + " " + c.getRttValueUnit()
                            + " bandwidth " + c.getBandwidthValueUnit() + " " + c.getBandwidthValue());
            assertEquals("windows 1 [false, false, false, true, false, false, true, true, false, false] file 0 2048 1",
                    "windows " + c.getWindowSizeSel() + " " + c.getWinFrame().getIsValidList() + " file " + c.getThrptMode() + " " + c.getThrptFilesize() + " " + c.getThrptFilesizeUnit());
            assertEquals("thresholds 1 1 500.0 95 1 2.0 40", "thresholds " + c.getThMonEnable() + " " + c.getThrptThEnable() + " "
                    + c.getThrptThreshold().getThMax() + " " + c.getThrptThreshold().getThGreen() + " " + c.getRttThEnable() + " "
                    + c.getRttThreshold().getThMax() + " " + c.getRttThreshold().getThGreen());
        } finally {
            VperfSteps.close(box);
        }
    }

    /** Sets a threshold dialog's max rate and green threshold and saves it. */
    private static void threshold(TestParametersActivity screen, String tag, String max, String green) {
        // Uses VperfSteps.type, not submit, since only the saved values matter here, not the field
        // texts; idling after save lets the dialog close before the next button is clicked.
        View dialog = dialog(screen, tag);
        VperfSteps.type(dialog.findViewById(R.id.max_value), max);
        VperfSteps.type(dialog.findViewById(R.id.green_value), green);
        dialog.findViewById(R.id.sttings_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
