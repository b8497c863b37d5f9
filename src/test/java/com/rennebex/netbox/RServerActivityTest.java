/*
 * Exercises RServerActivity against an RServerStandIn whose folders live in a TemporaryFolder. It
 * covers registration, check and unregistration, result upload, profile download and software
 * download. setUp gives each test fresh RServerSettings and an oemInfo with a fixed serial number
 * and software version. Most tests go through openRegistered, switch to a tab, click, then wait
 * for a status text or dialog. They plant inputs in the server's profiles and software folders, or
 * as saved results, and read its registrations and results folders to check outcomes. The waits
 * idle Robolectric's main looper in a loop with a 10 s limit, and tearDown destroys each opened
 * activity, stops the server and disconnects RServerManager.
 */
package com.rennebex.netbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.Model.RServerSettings;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.bean.ResultFileInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.rserver.RServerStandIn;

/** The R-Server jobs against the stand-in on 127.0.0.1 (the app's ports 33001 and 10001 are fixed). */
@RunWith(RobolectricTestRunner.class)
public class RServerActivityTest {

    /**
     * The server files the registration under this serial; the first test checks for
     * registrations/ plus this name.
     */
    private static final String SERIAL = "NB2024000123";
    private static final String SERVER = "127.0.0.1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RServerStandIn server;
    /**
     * Every screen opened through start is added here so tearDown destroys it.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = new RServerStandIn(tmp.getRoot());
        server.start();
        UserSettings settings = UserSettings.getInstance();
        settings.rserverSettings = new RServerSettings();
        // toBuilder keeps oemInfo's other fields and changes only the serial number and software
        // version.
        settings.oemInfo = settings.oemInfo.toBuilder().setSerialNumber(SERIAL).setSoftwareVersion("1.0.0").build();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        server.stop();
        RServerManager.getInstance().disconnect();
    }

    @Test
    public void registerCheckUnregisterFromTheMenu() throws Exception {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        controllers.add(about);
        // The About screen's menu item must start RServerActivity; the test then builds that
        // screen from the started intent.
        about.get().onContextItemSelected(new RoboMenuItem(R.id.global_menu_rserver));
        Intent next = shadowOf(about.get()).getNextStartedActivity();
        assertEquals(RServerActivity.class.getName(), next.getComponent().getClassName());
        RServerActivity activity = start(next);
        ((EditText) activity.findViewById(R.id.server_address_editText)).setText(SERVER);
        ((EditText) activity.findViewById(R.id.tech_id_editText)).setText("T-7");
        ((EditText) activity.findViewById(R.id.tech_name_editText)).setText("Mira Okafor-Lindqvist"); // 15 fit
        TextView status = activity.findViewById(R.id.register_status_TextView);

        activity.findViewById(R.id.register_btn).performClick();
        // Registering leaves the screen waiting for authorization and puts a file named after the
        // serial under the server's registrations folder.
        waitForText(status, activity.getString(R.string.registration_completed_waiting_for_auth));
        assertTrue(new File(tmp.getRoot(), "registrations/" + SERIAL).isFile());

        activity.findViewById(R.id.check_btn).performClick();
        // Checking before approval reports registered but not authorized.
        waitForText(status, activity.getString(R.string.registered_but_not_authorized));

        // After approval, a check fills region, district and system and shows the org layout. It
        // also locks the tech id field and saves the address and region into rserverSettings.
        server.approve(SERIAL, "North", "Lakeside", "Fiber-3");
        activity.findViewById(R.id.check_btn).performClick();
        waitForText(status, activity.getString(R.string.registration_approved_currently_registered_with, SERVER, server.serverName));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.org_layout).getVisibility());
        assertEquals("North", text(activity, R.id.region_TextView));
        assertEquals("Lakeside", text(activity, R.id.district_TextView));
        assertEquals("Fiber-3", text(activity, R.id.system_TextView));
        assertEquals("T-7", text(activity, R.id.tech_id_editText));
        // The saved tech name keeps only its first 15 characters.
        assertEquals("Mira Okafor-Lin", text(activity, R.id.tech_name_editText));
        assertFalse(activity.findViewById(R.id.tech_id_editText).isEnabled());
        assertEquals(SERVER, UserSettings.getInstance().rserverSettings.serverAddress);
        assertEquals("North", UserSettings.getInstance().rserverSettings.region);

        // Unregistering and then checking reports not registered, and the org layout is hidden
        // again with GONE.
        activity.findViewById(R.id.unregister_btn).performClick();
        waitForText(status, activity.getString(R.string.unregistration_approved));
        activity.findViewById(R.id.check_btn).performClick();
        waitForText(status, activity.getString(R.string.not_registered));
        assertEquals(View.GONE, activity.findViewById(R.id.org_layout).getVisibility());
    }

    @Test
    public void uploadSendsTheCheckedResultsWithAndWithoutGaugesPicture() throws Exception {
        // The result list is shared across tests, so it is emptied to hold only the entries made
        // here.
        ResultFileInfoManager.getInstance().getAllFileInfos().clear();
        // 60 KiB is 61440 bytes, so 130000 splits into 61440 + 61440 + 7120.
        byte[] html = randomBytes(130000); // two full 60 KiB blocks and a last one
        ResultFileInfo vtest = result("VT1", "/VT1.html", "/VT1.xml", "/VT1_files/gauges.png", html);
        result("VT2", "/VT2.html", "/VT2.xml", "/VT2_files/gauges.png", html);
        // This V-PERF result has no gauges picture, so only its html and xml are sent.
        ResultFileInfo vperf = result("VP1", "/VP1/VP1.html", "/VP1/VP1.xml", null, randomBytes(900));
        vperf.setTest("V-PERF");
        vperf.setDate("2024-05-06 09:00:00"); // saved last, listed first
        RServerActivity activity = openRegistered();

        activity.findViewById(R.id.upload_tab_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = activity.findViewById(R.id.saveFileRv);
        List<ResultFileInfo> list = ResultFileInfoManager.getInstance().getAllFileInfos();
        activity.findViewById(R.id.item_date).performClick(); // oldest save first
        shadowOf(Looper.getMainLooper()).idle();
        // After the sort by date, vperf's later time puts it last, at index 2 of three.
        assertEquals(2, list.indexOf(vperf));
        // Rows are found by the result's index in the shared list, which relies on the adapter
        // showing that list in order.
        for (ResultFileInfo chosen : new ResultFileInfo[]{vtest, vperf}) {
            rows.findViewHolderForAdapterPosition(list.indexOf(chosen)).itemView.findViewById(R.id.item_checkBox).performClick();
        }
        activity.findViewById(R.id.upload_btn).performClick();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.upload_results_successfully),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        File uploaded = new File(tmp.getRoot(), "results");
        for (String path : new String[]{"/VT1.html", "/VT1.xml", "/VT1_files/gauges.png", "/VP1/VP1.html", "/VP1/VP1.xml"}) {
            byte[] saved = Files.readAllBytes(new File(ResultFileInfoManager.saveFilePath + path).toPath());
            String folder = path.startsWith("/VT1") ? "VT1" : "VP1";
            File copy = new File(uploaded, folder + "/" + new File(path).getName());
            waitFor(() -> copy.length() == saved.length);
            assertArrayEquals(path, saved, Files.readAllBytes(copy.toPath()));
        }
        // VT2 was not checked, so nothing of it is uploaded.
        assertFalse(new File(uploaded, "VT2").exists());
    }

    @Test
    public void uploadSendsTheRowCheckedBeforeASortEvenWithAFileMissing() throws Exception {
        ResultFileInfoManager.getInstance().getAllFileInfos().clear();
        // VP1's xml is deleted. The upload must still succeed and deliver VP1's 900-byte html.
        ResultFileInfo checked = result("VP1", "/VP1/VP1.html", "/VP1/VP1.xml", null, randomBytes(900));
        result("VP2", "/VP2/VP2.html", "/VP2/VP2.xml", null, randomBytes(900)).setDate("2024-05-06 09:00:00");
        new File(ResultFileInfoManager.saveFilePath + "/VP1/VP1.xml").delete();
        RServerActivity activity = openRegistered();

        activity.findViewById(R.id.upload_tab_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<ResultFileInfo> list = ResultFileInfoManager.getInstance().getAllFileInfos();
        RecyclerView rows = activity.findViewById(R.id.saveFileRv);
        // The row is checked before the sort, so the upload must follow the result itself, not its
        // old row position.
        rows.findViewHolderForAdapterPosition(list.indexOf(checked)).itemView.findViewById(R.id.item_checkBox).performClick();
        activity.findViewById(R.id.item_date).performClick(); // VP2 is newer and moves last
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.upload_btn).performClick();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.upload_results_successfully),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        File uploaded = new File(tmp.getRoot(), "results");
        waitFor(() -> new File(uploaded, "VP1/VP1.html").length() == 900);
        assertFalse(new File(uploaded, "VP2").exists());
    }

    @Test
    public void newProfileIsCheckedDownloadedAndListed() throws Exception {
        // Any Lab profile left in the shared settings is removed, so the server's Lab profile
        // shows as new.
        UserSettings.getInstance().allVeTestSettings.veTestSettings.removeIf(s -> "Lab".equals(s.profileName));
        File profiles = new File(tmp.getRoot(), "profiles");
        profiles.mkdirs();
        // The profile JSON is placed in the server's profiles folder as Lab.json. After download,
        // the settings must hold a profile named Lab with the JSON's name and tcpport.
        Files.write(new File(profiles, "Lab.json").toPath(), ("{\"serverSelectionMode\":0,\"name\":\"Lab server\","
                + "\"ip\":\"127.0.0.1\",\"path\":\"/\",\"filename\":\"10MB.bin\",\"tcpport\":8080,"
                + "\"veexManagedTestModeIndex\":0,\"veexManagedProvider\":\"\",\"netguageTestModeIndex\":0,"
                + "\"netguageTestServerID\":\"\"}").getBytes(StandardCharsets.UTF_8));
        RServerActivity activity = openRegistered();

        activity.findViewById(R.id.download_tab_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = activity.findViewById(R.id.download_status_TextView);
        waitForText(status, activity.getString(R.string._new));
        activity.findViewById(R.id.download_btn).performClick();
        waitForText(status, activity.getString(R.string.current));

        // If several entries are named Lab, the last one wins; if none is, lab stays null and the
        // next line throws.
        VeTestSetting lab = null;
        for (VeTestSetting setting : UserSettings.getInstance().allVeTestSettings.veTestSettings) {
            if (setting.profileName.equals("Lab")) {
                lab = setting;
            }
        }
        assertEquals("Lab server", lab.name);
        assertEquals(8080, lab.tcpport);
    }

    @Test
    public void softwareDownloadShowsProgressAndPassesMd5FromTheAddressSet() throws Exception {
        File software = new File(tmp.getRoot(), "software");
        software.mkdirs();
        // A 1500000-byte file under the name 2.0.1 is offered as the new software version.
        Files.write(new File(software, "2.0.1").toPath(), randomBytes(1500000));
        RServerActivity activity = openRegistered();

        activity.findViewById(R.id.software_tab_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView newVersion = activity.findViewById(R.id.new_version_TextView);
        waitForText(newVersion, "2.0.1");
        activity.findViewById(R.id.sw_dwonload_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog hud = ShadowDialog.getLatestDialog();
        // The progress dialog closes when the download ends, and its last text is read afterwards.
        waitFor(() -> !hud.isShowing());

        // 24 blocks of 60 KiB, then the end block; each block arrives in a frame of the same size
        assertEquals("98.30%", findText(hud.getWindow().getDecorView()).getText().toString());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // No alert may show; if one does, its message becomes the failure text.
        assertNull(alert == null ? "" : String.valueOf(shadowOf(alert).getMessage()), alert);
        // The software manager must use the address typed in the setup tab.
        assertEquals(SERVER, RServerSoftwareManager.getInstance().serverIP);
    }

    /** Opens the screen, types the server address in the setup tab, registers, and checks once approved. */
    private RServerActivity openRegistered() throws Exception {
        RServerActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), RServerActivity.class));
        ((EditText) activity.findViewById(R.id.server_address_editText)).setText(SERVER);
        TextView status = activity.findViewById(R.id.register_status_TextView);
        activity.findViewById(R.id.register_btn).performClick();
        waitForText(status, activity.getString(R.string.registration_completed_waiting_for_auth));
        // Approval with the serial alone is enough for the check to report registered.
        server.approve(SERIAL);
        activity.findViewById(R.id.check_btn).performClick();
        waitForText(status, activity.getString(R.string.registration_approved_currently_registered_with, SERVER, server.serverName));
        return activity;
    }

    private RServerActivity start(Intent intent) {
        ActivityController<RServerActivity> controller = Robolectric.buildActivity(RServerActivity.class, intent).setup();
        controllers.add(controller);
        // Idling lets the work the screen posts on creation run before the caller reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** A saved result as the test screens record it: files under the results folder and an index entry. */
    private static ResultFileInfo result(String name, String html, String xml, String gauges, byte[] htmlBytes) throws IOException {
        // Paths are relative to ResultFileInfoManager.saveFilePath. The xml is a small element
        // holding the name.
        write(html, htmlBytes);
        write(xml, ("<data name=\"" + name + "\"/>").getBytes(StandardCharsets.UTF_8));
        ResultFileInfo info = new ResultFileInfo();
        info.setName(name);
        info.setHtmlPath(html);
        info.setXmlPath(xml);
        if (gauges != null) {
            write(gauges, randomBytes(5000));
            info.setGaugesPicPath(gauges);
        }
        // Every result gets the same time, and callers that need an order overwrite it afterwards.
        info.setDate("2024-05-06 07:08:09");
        ResultFileInfoManager.getInstance().addResultFileInfo(info);
        return info;
    }

    private static void write(String path, byte[] bytes) throws IOException {
        File file = new File(ResultFileInfoManager.saveFilePath + path);
        // Creates parent folders for nested paths such as /VP1/VP1.xml.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes equal sizes give equal bytes on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static String text(RServerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static TextView findText(View view) {
        // Searches depth-first and returns the first TextView, which here is the progress dialog's
        // percentage.
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * On timeout, the bare failure is replaced by an assertEquals that shows the expected and the
     * actual text.
     */
    private static void waitForText(TextView view, String expected) throws InterruptedException {
        try {
            waitFor(() -> view.getText().toString().equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, view.getText().toString());
        }
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The looper is idled before each check so posted updates are seen. On timeout the failure
        // includes the latest dialog's message, and the loop sleeps 20 ms between tries.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                fail("timed out" + (alert == null ? "" : ", dialog: " + shadowOf(alert).getMessage()));
            }
            Thread.sleep(20);
        }
    }
}
