/*
 * Drives the V-Test detail screen end to end against a NetBoxStandIn on VTestSteps.BOX_IP: a VeEX
 * managed run, an Ookla auto run, an Ookla server-list run, a two-port run, a stop midway, and
 * saving a result. Each test takes the same path through VTestSteps: launcher, Start, parameter
 * choices, Apply, a wait for the port's IP, then Next, which opens the detail screen with
 * autoStart set. Assertions then read the requests the box recorded and the texts the screen shows
 * once complete_hint turns visible. The settings singleton, the port IPs, the opened screens and
 * the box are set up and torn down around every test.
 */
package com.rennebex.netbox.VTest;

import static com.rennebex.netbox.BoxLink.waitFor;
import static com.rennebex.netbox.VTest.VTestSteps.last;
import static com.rennebex.netbox.VTest.VTestSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.rennebex.netbox.ConnectionActivity;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVTest;
import com.rennebex.netbox.R;
import com.rennebex.netbox.ResultFileInfoManager;
import com.rennebex.netbox.bean.ResultFileInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.box.NetBoxStandIn;

/**
 * Each test gets its own box and fresh settings through the Before and After methods, since the
 * singletons would otherwise keep one test's choices for the next.
 */
@RunWith(RobolectricTestRunner.class)
public class VTestTestDetailActivityTest {
    private NetBoxStandIn box;

    @Before
    public void startBox() throws Exception {
        // Replaces the UserSettings instance by reflection and clears PortManager's port IPs
        // before the box exists, so the app links to this box from an empty state.
        VTestSteps.freshSettings();
        box = new NetBoxStandIn(VTestSteps.BOX_IP);
        // The box must be listening before parametersScreen opens the connection screen, which
        // links to it at once.
        box.start();
    }

    @After
    public void stopBox() {
        // Screens are destroyed first, in reverse of their opening order, while the box they talk
        // to is still up.
        VTestSteps.closeScreens();
        box.stop();
    }

    /** VeEX managed: ping, download, upload on the gauges with their maxima, the monitor and the chart. */
    @Test
    public void managedRunPingsDownloadsAndUploads() {
        // Turns on the box option the VeEX managed mode needs; the Ookla-only tests leave it off.
        box.setOption("1ge_vtest_http_throughput", true);
        TestParametersActivity params = VTestSteps.parametersScreen();
        VTestSteps.pick(params, params.findViewById(R.id.server_selection_mode_row), "VeEX Managed");
        // Managed mode fetches its server from the box, so the test waits on the row's server name
        // rather than on both Ookla lists.
        waitFor("the server lists", () -> text(params, R.id.item_v_test_server_name).equals("Stand-in server A"));
        params.findViewById(R.id.test_setting_apply).performClick();
        // Waited for before Next, because the detail screen Next opens carries autoStart and
        // begins the run by itself.
        VTestSteps.waitForPortIp(box, TestPortId.eRJ45_1);
        VTestTestDetailActivity detail = VTestSteps.detailScreen(params);
        // complete_hint turning visible is the end-of-run signal every test waits on before
        // reading results.
        waitFor("the end of the test", () -> detail.findViewById(R.id.complete_hint).getVisibility() == View.VISIBLE);

        // The ping and both transfers go to the one managed host, 127.0.0.21.
        assertEquals("127.0.0.21", last(box, MsgKeyId.eCmdCommon_ipping_proto).getIpPingSetup().getDstHost());
        NetboxMsgVTest.proto_stIPC_HTTPDN_setup down = last(box, MsgKeyId.ethHttpDownloadStart_proto).getHttpDownSetup();
        assertEquals("http://127.0.0.21/speedtest/10MB.bin", down.getUrlPath());
        assertEquals(80, down.getTcpport());
        // The upload request reuses the download setup message; its URL field holds the host, a
        // space, then the upload path.
        assertEquals("127.0.0.21 /speedtest/upload.php", last(box, MsgKeyId.ethHttpUploadStart_proto).getHttpDownSetup().getUrlPath());
        // ping 10 x about 0.36 ms, then 98 % of 1 Gbit/s after a ramp of 60 % and 90 %
        assertEquals("0.36", text(detail, R.id.speed_text_view));
        // 918.75 equals (588 + 882 + 6 × 980) / 8, while each Max label holds the peak sample,
        // 980.
        assertEquals("918.75", text(detail, R.id.download_speed));
        assertEquals("Max: 980.00", text(detail, R.id.downloadMaxLabel));
        assertEquals("918.75", text(detail, R.id.upload_speed));
        assertEquals("Max: 980.00", text(detail, R.id.uploadMaxLabel));
        // The gauge scale for one 1 Gbit/s port tops out at 1000.0; two ports double it to 2000.0
        // below.
        assertEquals("1000.0", text(detail, R.id.download_speed_max));
        // Start's label coming back shows the run has finished.
        assertEquals(detail.getString(R.string.btn_start), text(detail, R.id.start_btn));

        assertEquals("VeEX Test Servers", text(detail, R.id.sponsor));
        assertEquals(detail.getString(R.string.pass), text(detail, R.id.ping01));
        assertEquals(detail.getString(R.string.download_done), text(detail, R.id.status01));
        assertEquals(detail.getString(R.string.upload_done), text(detail, R.id.status02));
        assertEquals("1.60", text(detail, R.id.tdtt01));

        // Opening the chart loads the bundled page, then pushes the nine throughput samples with
        // setVTestData.
        detail.findViewById(R.id.chart_btn).performClick();
        assertTrue(detail.vTestDetailLineFragment.isVisible());
        assertEquals("file:///android_asset/en/index.html", shadowOf(detail.vTestDetailLineFragment.chartView).getLastLoadedUrl());
        assertEquals("javascript:setVTestData([588,882,980,980,980,980,980,980,980],1)",
                shadowOf(detail.vTestDetailLineFragment.chartView).getLastEvaluatedJavascript());
        // Going back hides the line fragment and shows the chart button again.
        detail.findViewById(R.id.go_back_btn).performClick();
        waitFor("the gauges again", () -> !detail.vTestDetailLineFragment.isVisible());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.chart_btn).getVisibility());
    }

    /** Ookla auto: the box pings its servers, takes the nearest, downloads and uploads by itself. */
    @Test
    public void ooklaAutoRunPicksTheNearestServer() {
        // No mode is picked here, so the run uses the parameters screen's Ookla auto default.
        TestParametersActivity params = VTestSteps.parametersScreen();
        VTestSteps.waitForServerLists();
        VTestSteps.waitForPortIp(box, TestPortId.eRJ45_1);
        VTestTestDetailActivity detail = VTestSteps.detailScreen(params);
        // While the run is under way the start button reads Stop and the menu is disabled; both
        // revert at the end.
        waitFor("the test to run", () -> text(detail, R.id.start_btn).equals(detail.getString(R.string.stop)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.speedtest_logo_imageView).getVisibility());
        assertFalse(detail.findViewById(R.id.menu_btn).isEnabled());
        waitFor("the end of the test", () -> detail.findViewById(R.id.complete_hint).getVisibility() == View.VISIBLE);

        // A one-port run sends stream number 0; the two-port run below sends 1.
        assertEquals(0, last(box, MsgKeyId.ethNetgaugeAutoTest_proto).getNetgaugeAutoTestSetup().getStreamNumber());
        assertEquals("Ping to Stand-in Sponsor A in Near City", text(detail, R.id.ping_text_view));
        assertEquals("0.28", text(detail, R.id.speed_text_view));
        assertEquals("918.75", text(detail, R.id.download_speed));
        assertEquals("Max: 980.00", text(detail, R.id.uploadMaxLabel));
        assertEquals("Stand-in Sponsor A", text(detail, R.id.sponsor));
        // The auto run's ping appears both in the headline and in the ping02 row, 0.28 in each.
        assertEquals("0.28", text(detail, R.id.ping02));
        assertEquals(detail.getString(R.string.upload_done), text(detail, R.id.status02));
        assertEquals(detail.getString(R.string.btn_start), text(detail, R.id.start_btn));
        assertTrue(detail.findViewById(R.id.menu_btn).isEnabled());
    }

    /** Ookla server list: the app pings the chosen server, then has the box download and upload. */
    @Test
    public void ooklaServerListRunUsesTheChosenServer() {
        TestParametersActivity params = VTestSteps.parametersScreen();
        VTestSteps.waitForServerLists();
        // Both the mode and the sponsor rows are found inside the Ookla settings block.
        View ookla = params.findViewById(R.id.setting_ookia_netgaige);
        VTestSteps.pick(params, ookla.findViewById(R.id.item_test_mode), params.getString(R.string.server_list));
        VTestSteps.pick(params, ookla.findViewById(R.id.item_sponsor), "Stand-in Sponsor B");
        // Apply stores the chosen sponsor before Next reads it.
        params.findViewById(R.id.test_setting_apply).performClick();
        VTestSteps.waitForPortIp(box, TestPortId.eRJ45_1);
        VTestTestDetailActivity detail = VTestSteps.detailScreen(params);
        waitFor("the end of the test", () -> detail.findViewById(R.id.complete_hint).getVisibility() == View.VISIBLE);

        // Here the ping goes as ethFpgaPing_proto, with the host in the URL field and TCP port
        // 8080, not as the managed run's ipping request.
        NetboxMsgVTest.proto_stIPC_HTTPDN_setup ping = last(box, MsgKeyId.ethFpgaPing_proto).getHttpDownSetup();
        assertEquals("127.0.0.32", ping.getUrlPath());
        assertEquals(8080, ping.getTcpport());
        assertEquals("http://127.0.0.32/speedtest", last(box, MsgKeyId.ethHttpDownloadStart_proto).getHttpDownSetup().getUrlPath());
        // Unlike the managed run, the download URL ends at the speedtest folder and the upload
        // path has no leading slash.
        assertEquals("127.0.0.32 speedtest/upload.php", last(box, MsgKeyId.ethHttpUploadStart_proto).getHttpDownSetup().getUrlPath());
        assertEquals("Ping to Stand-in Sponsor B in Mid Town", text(detail, R.id.ping_text_view));
        assertEquals("2.56", text(detail, R.id.speed_text_view));
        assertEquals("918.75", text(detail, R.id.upload_speed));
        assertEquals(detail.getString(R.string.pass), text(detail, R.id.ping01));
    }

    /** Two ports without ping: the stream selector shows the whole test or one port. */
    @Test
    public void twoPortRunShowsEachStream() {
        box.setOption("1ge_vtest_http_throughput", true);
        box.setOption("4ports_1ge_testing", true);
        ConnectionActivity connection = VTestSteps.connectionScreen();
        // Choosing the 2G layout on the connection screen is what sets two streams, shown as 2 on
        // the parameters screen.
        connection.findViewById(R.id.eth_2g_layout).performClick();
        TestParametersActivity params = VTestSteps.parametersScreen(connection);
        VTestSteps.pick(params, params.findViewById(R.id.server_selection_mode_row), "VeEX Managed");
        assertEquals("2", text(params, R.id.item_stream_numbers_name));
        // Turning the ping switch off means no ipping request at all, which the count of 0 below
        // checks.
        params.findViewById(R.id.item_ping_switch).performClick();
        waitFor("the server lists", () -> text(params, R.id.item_v_test_server_name).equals("Stand-in server A"));
        params.findViewById(R.id.test_setting_apply).performClick();
        // With two ports the second port's IP is the one awaited.
        VTestSteps.waitForPortIp(box, TestPortId.eRJ45_2);
        VTestTestDetailActivity detail = VTestSteps.detailScreen(params);
        TabLayout streams = detail.findViewById(R.id.stream_tabLayout);
        assertEquals(View.VISIBLE, streams.getVisibility());
        // Three tabs: the whole test at index 0, then one tab per port.
        assertEquals(3, streams.getTabCount());
        waitFor("the end of the test", () -> detail.findViewById(R.id.complete_hint).getVisibility() == View.VISIBLE);

        assertEquals(0, VTestSteps.count(box, MsgKeyId.eCmdCommon_ipping_proto));
        assertEquals(1, last(box, MsgKeyId.ethHttpDownloadStart_proto).getHttpDownSetup().getStreamNumber());
        // The whole-test tab sums both ports, 2 × 918.75 = 1837.50, on a 2 × 1000 = 2000.0 scale.
        assertEquals("1837.50", text(detail, R.id.download_speed));
        assertEquals("2000.0", text(detail, R.id.download_speed_max));
        // Selecting port 2 shows that port's own speed and chart, and hides Save.
        streams.getTabAt(2).select();
        waitFor("port 2", () -> text(detail, R.id.download_speed).equals("918.75"));
        assertEquals("1000.0", text(detail, R.id.upload_speed_max));
        // The per-port label reads MAX in capitals, unlike the whole-test and one-port runs.
        assertEquals("MAX: 980.00", text(detail, R.id.uploadMaxLabel));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.save_result).getVisibility());
        assertEquals(detail.getString(R.string.upload_done), text(detail, R.id.status02));
        assertEquals("javascript:setVTestData([588,882,980,980,980,980,980,980,980],1)",
                shadowOf(detail.vTestDetailLineFragment.chartView).getLastEvaluatedJavascript());
        // Back on the whole test, the sum returns and Save is offered again.
        streams.getTabAt(0).select();
        waitFor("all ports", () -> text(detail, R.id.download_speed).equals("1837.50"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.save_result).getVisibility());
    }

    /** Stop in the middle of a run stops the box's test and gives the menu back. */
    @Test
    public void stopEndsTheRunningTest() {
        TestParametersActivity params = VTestSteps.parametersScreen();
        VTestSteps.waitForServerLists();
        VTestSteps.waitForPortIp(box, TestPortId.eRJ45_1);
        VTestTestDetailActivity detail = VTestSteps.detailScreen(params);
        // A nonzero download speed shows the run is past the ping and mid-transfer.
        waitFor("the download", () -> !text(detail, R.id.download_speed).equals("0.0"));
        // During a run this button acts as Stop; its label flips back to Start at once, before the
        // box confirms.
        detail.findViewById(R.id.start_btn).performClick();
        assertEquals(detail.getString(R.string.btn_start), text(detail, R.id.start_btn));
        waitFor("the box to stop", () -> detail.findViewById(R.id.complete_hint).getVisibility() == View.VISIBLE);
        // Exactly one stop request reaches the box, and the upload never starts, so its speed
        // stays 0.0.
        assertEquals(1, VTestSteps.count(box, MsgKeyId.ethNetgaugeAutoTestStop_proto));
        assertEquals("0.0", text(detail, R.id.upload_speed));
        assertTrue(detail.findViewById(R.id.menu_btn).isEnabled());
    }

    /**
     * Save after a run: the HTML report (native-lib), the XML, the pictures and the saved-files
     * entry. The chart picture comes back from the page's JavaScript, which Robolectric's
     * WebView does not run: the app asks for it, and histogram.png is not written here.
     */
    @Test
    public void saveWritesTheReportXmlPicturesAndIndexEntry() throws Exception {
        TestParametersActivity params = VTestSteps.parametersScreen();
        VTestSteps.waitForServerLists();
        VTestSteps.waitForPortIp(box, TestPortId.eRJ45_1);
        VTestTestDetailActivity detail = VTestSteps.detailScreen(params);
        waitFor("the end of the test", () -> detail.findViewById(R.id.complete_hint).getVisibility() == View.VISIBLE);

        // Save opens a dialog for the file name, job and comments.
        detail.findViewById(R.id.save_result).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.file_name_text_view)).setText("run1");
        ((EditText) dialog.findViewById(R.id.current_job_text_view)).setText("J-7");
        ((EditText) dialog.findViewById(R.id.comments_text_view)).setText("a \"b\" & c");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The entry is awaited because saving finishes after the click returns.
        waitFor("the saved result", () -> ResultFileInfoManager.getInstance().getAllFileInfos().stream()
                .anyMatch(r -> r.getName().equals("run1")));
        ResultFileInfo entry = ResultFileInfoManager.getInstance().getAllFileInfos().stream()
                .filter(r -> r.getName().equals("run1")).findFirst().get();
        // Entry paths are relative and begin with a slash, so they are joined to saveFilePath by
        // plain concatenation.
        assertEquals("/run1.html", entry.getHtmlPath());
        assertEquals("/run1_files/gauges.png", entry.getGaugesPicPath());
        assertEquals(TestPortId.eRJ45_1, entry.getPort());

        String dir = ResultFileInfoManager.saveFilePath;
        String html = new String(Files.readAllBytes(Paths.get(dir + entry.getHtmlPath())), StandardCharsets.UTF_8);
        assertTrue(html.contains("<tr><th>File Name</th><td>run1</td></tr>"));
        assertTrue(html.contains("<tr><th>Serial Number</th><td>NB1G4KX0001</td></tr>"));
        assertTrue(html.contains("<tr><th>Job ID</th><td>J-7</td></tr>"));
        // Near City is the server the auto run picked, carried into the report.
        assertTrue(html.contains("<tr><th>Name</th><td>Near City</td></tr>"));
        assertTrue(html.contains("<tr><th>Signal</th><td>OK</td></tr>"));
        // The report links histogram.png even though the file is never written here, as checked at
        // the end.
        assertTrue(html.contains("src=\"run1_files/histogram.png\""));
        String xml = new String(Files.readAllBytes(Paths.get(dir + entry.getXmlPath())), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<data port=\"V-TEST_1GC1\" type=\"V-TEST_1GC1\" version=\"1.0\">"));
        assertTrue(xml.contains("serial_number=\"NB1G4KX0001\""));
        assertTrue(xml.contains("job_id=\"J-7\""));
        // The comment's quotes and ampersand are escaped as XML entities inside the attribute.
        assertTrue(xml.contains("comment=\"a &quot;b&quot; &amp; c\""));
        assertTrue(new File(dir + "run1_files/logo_veex.png").length() > 0);
        assertTrue(new File(dir + entry.getGaugesPicPath()).length() > 0);
        // The last script sent to the chart is the request for its canvas picture.
        assertEquals("getFullCanvasDataURL()", shadowOf(detail.vTestDetailLineFragment.chartView).getLastEvaluatedJavascript());
        assertFalse(new File(dir + "run1_files/histogram.png").exists());
    }
}
