/*
 * Robolectric tests that run the V-PERF TCP detail screen end to end against a box at
 * VperfSteps.BOX. Each test reaches the test parameters, chooses V-PERF, applies and starts
 * through VperfSteps, then waits for a result page's status line to reach the done or aborted
 * text. Results are checked two ways: as the texts the page shows, read with VperfSteps.texts and
 * after, and as the start and stop requests the box received. Pages are found by fragment tag
 * through page(), and close() runs after every test so no box or screen carries over.
 */
package com.rennebex.netbox.vperf.result;

import static com.rennebex.netbox.BoxLink.waitFor;
import static com.rennebex.netbox.vperf.result.VperfSteps.after;
import static com.rennebex.netbox.vperf.result.VperfSteps.requests;
import static com.rennebex.netbox.vperf.result.VperfSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.NetBoxMsgBuf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfResult_Event;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_stEthVPerfResult;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_stEthVPerfConfig;
import com.rennebex.netbox.R;
import com.rennebex.netbox.ResultFileInfoManager;
import com.rennebex.netbox.VTest.TestParametersActivity;
import com.rennebex.netbox.bean.ResultFileInfo;
import com.rennebex.netbox.vperf.result.widget.ChartWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import standin.box.NetBoxStandIn;

@RunWith(RobolectricTestRunner.class)
public class VperfTcpTestDetailActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own box object,
     * always bound to the same address.
     */
    private final NetBoxStandIn box;

    /**
     * The box is only built here; VperfSteps.testParameters starts it, so nothing listens before a
     * test begins.
     */
    public VperfTcpTestDetailActivityTest() throws Exception {
        box = new NetBoxStandIn(VperfSteps.BOX);
    }

    /**
     * Runs after every test, even one whose assertion failed, so the box is stopped and the
     * screens the steps opened are destroyed before the next test builds its own.
     */
    @After
    public void close() {
        VperfSteps.close(box);
    }

    /**
     * findFragmentByTag returns null for an unknown tag, so a wrong tag fails here with a
     * NullPointerException rather than a later assertion.
     */
    private View page(VperfTcpTestDetailActivity detail, String tag) {
        return detail.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Start runs the TCP test from client to server to its end; a second Start is stopped with Stop. */
    @Test
    public void aTcpRunFromClientToServerRunsToItsEndOrUntilStop() throws Exception {
        // The steps must keep this order: testParameters starts the box and links the app,
        // chooseVperf needs that link to turn on the box's option, apply stores the settings so
        // the box loads its image, and start waits for that load before pressing Start.
        TestParametersActivity parameters = VperfSteps.testParameters(box);
        VperfSteps.chooseVperf(box, parameters);
        VperfSteps.apply(parameters);
        // The detail screen starts its first run by itself, so the test does not click Start and
        // only waits for the end.
        VperfTcpTestDetailActivity detail = VperfSteps.start(box, parameters, VperfTcpTestDetailActivity.class);
        View global = page(detail, VperfTcpTestDetailActivity.Client_To_Server_GLOBAL_TAG);
        TextView status = global.findViewById(R.id.result_tcp_test_tv);
        // Blocks until the client-to-server status line reads the done text.
        waitFor("the end of the run", () -> status.getText().toString().equals(detail.getString(R.string.test_done)));
        // The settings were fresh, so the first start request carries the values the app sends
        // when only V-PERF was chosen: protocol 0, direction (rvsMode) 0 and the server address
        // and port shown.
        proto_stEthVPerfConfig sent = requests(box, MsgKeyId.ethVPerfStart_proto).get(0).getVPerfSetup();
        assertEquals("192.168.8.17:5201 protocol 0 direction 0", sent.getServerIp() + ":" + sent.getServerPort()
                + " protocol " + sent.getProtocol() + " direction " + sent.getRvsMode());
        // texts keeps screen order, so index 0 is the start time line, and after() reads the text
        // that follows the "Duration" label.
        List<String> shown = texts(global);
        assertTrue(shown.get(0).matches("Start Time: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("10.00 s", after(shown, "Duration"));
        // Once the run has ended, the button is back to its Start label.
        Button start = detail.findViewById(R.id.start_btn);
        assertEquals(detail.getString(R.string.btn_start), start.getText().toString());

        // A second click begins another run; the wait needs both a second start request at the box
        // and the button's label changed to Stop.
        start.performClick();
        waitFor("the second run", () -> requests(box, MsgKeyId.ethVPerfStart_proto).size() == 2
                && start.getText().toString().equals(detail.getString(R.string.stop)));
        // A click while running stops the run: the label returns to Start at once, while the
        // aborted status arrives later, after exactly one stop request.
        start.performClick();
        assertEquals(detail.getString(R.string.btn_start), start.getText().toString());
        waitFor("the stop", () -> status.getText().toString().equals(detail.getString(R.string.test_aborted)));
        assertEquals(1, requests(box, MsgKeyId.ethVPerfStop_proto).size());
        // a result whose client event is the box's bare "-" (no event) is taken without a crash
        LocalBroadcastManager.getInstance(detail).sendBroadcast(new Intent("ethRetVperfResultProto").putExtra("msg", NetBoxMsgBuf.newBuilder()
                .setVPerfResult(proto_stEthVPerfResult.newBuilder().setVperfEvent(proto_ethVPerfResult_Event.newBuilder().setClientEvent("-"))).build()));
        // Idling the main looper delivers the broadcast now; the test passes as long as handling
        // it throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Client to server then server to client: the second leg starts by itself and shows on its own tab. */
    @Test
    public void bothDirectionsRunOneAfterTheOther() throws Exception {
        TestParametersActivity parameters = VperfSteps.testParameters(box);
        VperfSteps.chooseVperf(box, parameters);
        // Position 2 of the direction list gives a two-way run, as the visible direction tabs and
        // the two start requests below show.
        VperfSteps.pick(parameters, R.id.row_transfer_direction, 2);
        VperfSteps.apply(parameters);
        VperfTcpTestDetailActivity detail = VperfSteps.start(box, parameters, VperfTcpTestDetailActivity.class);
        // The direction tabs show only for a two-way run; the one-way test below finds them GONE.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.transfer_direction_group).getVisibility());
        TextView there = page(detail, VperfTcpTestDetailActivity.Client_To_Server_GLOBAL_TAG).findViewById(R.id.result_tcp_test_tv);
        TextView back = page(detail, VperfTcpTestDetailActivity.Server_To_Client_GLOBAL_TAG).findViewById(R.id.result_tcp_test_tv);
        String done = detail.getString(R.string.test_done);
        // Both status lines must reach done; the second leg starts without any click.
        waitFor("both legs", () -> there.getText().toString().equals(done) && back.getText().toString().equals(done));
        assertEquals(detail.getString(R.string.btn_start), ((Button) detail.findViewById(R.id.start_btn)).getText().toString());
        // The setups are taken in the order the box received the start requests.
        List<proto_stEthVPerfConfig> legs = requests(box, MsgKeyId.ethVPerfStart_proto).stream().map(r -> r.getVPerfSetup()).collect(Collectors.toList());
        assertEquals(2, legs.size());
        // Worked out, the first leg has rvsMode 0 and the second 1, and both carry
        // clientSerialTransmode 1, giving "0 1, 1 1".
        assertEquals("0 1, 1 1", legs.get(0).getRvsMode() + " " + legs.get(0).getClientSerialTransmode() + ", "
                + legs.get(1).getRvsMode() + " " + legs.get(1).getClientSerialTransmode());
        // After both legs the server-to-client page is on screen and its tab button is coloured
        // blue.
        assertTrue(back.isShown());
        assertEquals(detail.getColor(R.color.blue), ((TextView) detail.findViewById(R.id.server_to_client_btn)).getCurrentTextColor());
        // The per-leg direction lives only in the requests; the stored setting still reads 0 after
        // the run.
        assertEquals(0, UserSettings.getInstance().allVeTestSettings.currentSetting.vperfSetting.rsvMode);
    }

    /**
     * The result pages of a run from server to client with three window sizes and two streams:
     * the summary follows the window size picked, the arrows turn to the chart page, and the
     * per-stream page steps through the streams.
     */
    @Test
    public void resultPagesTurnAndFollowTheWindowSizeAndStreamPicked() throws Exception {
        TestParametersActivity parameters = VperfSteps.testParameters(box);
        VperfSteps.chooseVperf(box, parameters);
        // Position 1 gives a one-way run from server to client: the direction tabs are GONE and
        // only the server-to-client page is shown.
        VperfSteps.pick(parameters, R.id.row_transfer_direction, 1);
        // With window sizes enabled and the first set picked, the summary header lists three
        // sizes, 8 KB, 512 KB and 1024 KB, as asserted below.
        VperfSteps.pick(parameters, R.id.row_tcp_window_size, 1);
        VperfSteps.pick(parameters, R.id.row_window_size, 0);
        // Two parallel streams, so the per-stream page counts "1 of 2".
        VperfSteps.type(parameters.findViewById(R.id.et_parallel_streams_model), "2");
        VperfSteps.apply(parameters);
        VperfTcpTestDetailActivity detail = VperfSteps.start(box, parameters, VperfTcpTestDetailActivity.class);
        assertEquals(View.GONE, detail.findViewById(R.id.transfer_direction_group).getVisibility());
        View global = page(detail, VperfTcpTestDetailActivity.Server_To_Client_GLOBAL_TAG);
        assertTrue(global.isShown());
        TextView status = global.findViewById(R.id.result_tcp_test_tv);
        waitFor("the end of the run", () -> status.getText().toString().equals(detail.getString(R.string.test_done)));
        // Joining the texts allows substring checks, and a failure message then shows everything
        // the page holds.
        String all = String.join(" ", texts(global));
        assertTrue(all, all.contains("Summary 8 KB 512 KB 1024 KB"));
        assertTrue(all, all.contains("MTU search 10000 9960 Fail 1500 1460 Pass"));
        assertTrue(all, all.endsWith("7 TCP Throughput Done 8 Test Done"));
        // The summary first shows the first window size, 8 KB; its average rate is kept to compare
        // with the 1024 KB one.
        double at8 = rate(after(texts(global), "Rate Avg"));
        RecyclerView sizes = global.findViewById(R.id.tcp_summary_header);
        // Position 2 of the header is the third size, 1024 KB; idling lets the summary redraw
        // before its rate is read again.
        sizes.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(at8 < rate(after(texts(global), "Rate Avg")));

        // The right arrow turns the page to item 1, the chart, and hides itself because that is
        // the last page.
        global.findViewById(R.id.right_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager2) global.findViewById(R.id.vperf_test_detail_container)).getCurrentItem());
        assertEquals(View.INVISIBLE, global.findViewById(R.id.right_iv).getVisibility());
        ChartWebView chart = global.findViewById(R.id.chart_view);
        assertEquals("file:///android_asset/en/index.html", shadowOf(chart).getLastLoadedUrl());
        // setData gets two non-empty arrays and a trailing 0.
        assertTrue(shadowOf(chart).getLastEvaluatedJavascript(), shadowOf(chart).getLastEvaluatedJavascript().matches("javascript:setData\\(\\[.+\\],\\[.+\\],0\\)"));
        // The shadow WebView never finishes a load by itself, so onPageFinished is called by hand;
        // the chart then adds a series named for the picked size, 1024 kB.
        shadowOf(chart).getWebViewClient().onPageFinished(chart, shadowOf(chart).getLastLoadedUrl());
        assertEquals("javascript:addSeries(\"1024 kB\")", shadowOf(chart).getLastEvaluatedJavascript());
        // Back to the summary page before switching to the per-stream view.
        global.findViewById(R.id.left_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The per-stream button hides the global page and shows the per-stream page of the same
        // direction.
        detail.findViewById(R.id.perstream_btn).performClick();
        assertFalse(global.isShown());
        View perStream = page(detail, VperfTcpTestDetailActivity.Server_To_Client_PERSTREAM_TAG);
        TextView stream = perStream.findViewById(R.id.stream_et);
        all = String.join(" ", texts(perStream));
        // The page opens on stream 1 of 2 and lists both window sizes picked.
        assertTrue(all, all.startsWith("Stream Prev 1 of 2 Next"));
        assertTrue(all, all.contains("8 kB") && all.contains("1024 kB"));
        // Next steps to stream 2; a second Next leaves it at 2, the last stream, and Prev returns
        // to 1.
        perStream.findViewById(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", stream.getText().toString());
        perStream.findViewById(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", stream.getText().toString());
        perStream.findViewById(R.id.prev_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", stream.getText().toString());
        // The per-stream page has its own pager, with its chart at item 1.
        perStream.findViewById(R.id.right_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager2) perStream.findViewById(R.id.tcp_perstream_vp)).getCurrentItem());
        ChartWebView streamChart = perStream.findViewById(R.id.chart_view);
        assertTrue(shadowOf(streamChart).getLastEvaluatedJavascript().startsWith("javascript:setData("));
    }

    /**
     * Drops the " M" suffix before parsing, e.g. "123.45 M" gives 123.45; text in any other form
     * throws NumberFormatException.
     */
    private static double rate(String text) {
        return Double.parseDouble(text.replace(" M", ""));
    }

    /** Save asks the box for its report of the run; the files it sends come under results/ with an index entry. */
    @Test
    public void savingBringsTheBoxReportIntoTheResults() throws Exception {
        TestParametersActivity parameters = VperfSteps.testParameters(box);
        VperfSteps.chooseVperf(box, parameters);
        VperfSteps.apply(parameters);
        VperfTcpTestDetailActivity detail = VperfSteps.start(box, parameters, VperfTcpTestDetailActivity.class);
        TextView status = page(detail, VperfTcpTestDetailActivity.Client_To_Server_GLOBAL_TAG).findViewById(R.id.result_tcp_test_tv);
        waitFor("the end of the run", () -> status.getText().toString().equals(detail.getString(R.string.test_done)));
        // Save opens an alert dialog; the latest dialog shown is that one.
        detail.findViewById(R.id.save_result_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_name_text_view)).setText("vperf_run");
        ((EditText) dialog.findViewById(R.id.current_job_text_view)).setText("J-13");
        // The positive button sends the save to the box, and the report arrives later, so the
        // index is polled, not read at once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<ResultFileInfo> index = ResultFileInfoManager.getInstance().getAllFileInfos();
        // The wait ends when the index's first entry is named after the file name typed.
        waitFor("the report", () -> !index.isEmpty() && index.get(0).getName().equals("vperf_run"));
        ResultFileInfo entry = index.get(0);
        assertEquals("V-PERF", entry.getTest());
        // The entry's HTML and XML paths are relative to saveFilePath.
        String results = ResultFileInfoManager.saveFilePath;
        String html = new String(Files.readAllBytes(new File(results + entry.getHtmlPath()).toPath()));
        assertTrue(html, html.contains("J-13") && html.contains("Test Done"));
        assertTrue(new File(results + entry.getXmlPath()).isFile());
        // The files sit in their place and are not repeated in a nested folder of the same name.
        assertFalse(new File(results + "vperf_run/vperf_run").exists());

        // a second save whose folder can't be made: a plain file holds its name
        assertTrue(new File(results + "vperf_full").createNewFile());
        // The same save again, now named after the plain file just made.
        detail.findViewById(R.id.save_result_btn).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_name_text_view)).setText("vperf_full");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String failed = detail.getString(R.string.save_result_failed_please_try_again);
        // The failure appears as an alert dialog whose message is the save failed text.
        waitFor("the error", () -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The failed save adds no entry, so the index still holds only the first report.
        assertEquals(1, index.size());
    }
}
