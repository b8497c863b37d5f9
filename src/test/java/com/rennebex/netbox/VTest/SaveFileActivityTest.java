/*
 * Drives the Saved files screen under Robolectric against a NetBoxStandIn listening on
 * SavedResults.BOX. Each test seeds results, opens the list through the connection screen's header
 * menu, then taps column headers, rows and tabs and checks the rows, the result index and the
 * files on disk. V-Test results are written straight to disk and the index by SavedResults.vTest,
 * while loopback results go through the loopback screen's Save button, so both save paths are
 * covered. Setup sets the port, starts the box, opens the connection screen, then calls
 * SavedResults.clear before any test seeds a result; teardown destroys each registered screen
 * before stopping the box.
 */
package com.rennebex.netbox.VTest;

import static com.rennebex.netbox.VTest.SavedResults.column;
import static com.rennebex.netbox.VTest.SavedResults.file;
import static com.rennebex.netbox.VTest.SavedResults.rows;
import static com.rennebex.netbox.VTest.SavedResults.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.rennebex.netbox.BoxLink;
import com.rennebex.netbox.ConnectionActivity;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.R;
import com.rennebex.netbox.ResultFileInfoManager;
import com.rennebex.netbox.bean.ResultFileInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.box.NetBoxStandIn;

@RunWith(RobolectricTestRunner.class)
public class SaveFileActivityTest {
    /**
     * Answers the app's requests for the length of one test; it is started in setup and stopped in
     * teardown.
     */
    private NetBoxStandIn box;
    /**
     * Screen the Saved files list is opened from, through its header menu.
     */
    private ConnectionActivity connection;

    @Before
    public void connect() throws Exception {
        // the loopback results are saved on the port chosen, which other tests may have changed
        UserSettings.getInstance().allVeTestSettings.currentPortType = TestPortId.eRJ45_1;
        box = new NetBoxStandIn(SavedResults.BOX);
        box.start();
        // Registering the controller with SavedResults.opened lets closeAll pause, stop and
        // destroy it after the test, so its receivers do not outlive it.
        connection = SavedResults.opened(BoxLink.connectionScreen(SavedResults.BOX)).get();
        // Empties the result index and results folder left by earlier tests and points both into
        // this app's external files folder, where the file provider serves them from.
        SavedResults.clear();
    }

    @After
    public void stopBox() {
        // Screens are torn down first, while the box they talk to is still up.
        SavedResults.closeAll();
        box.stop();
    }

    @Test
    public void listsTheResultsSortsThemByEachColumnAndSelectsAllOrNone() throws Exception {
        // The V-Test row is dated 2023-12-31 and uses the SFP port, so it can be told apart from
        // the two loopbacks in every column.
        SavedResults.vTest("20240103_100000", "2023-12-31 10:00:00", TestPortId.eSFP_1G);
        SavedResults.loopback("20240101_100000");
        SavedResults.loopback("20240102_100000");
        SaveFileActivity screen = SavedResults.savedFiles(connection);
        // Initial order: the two loopbacks with the newer name first, then the V-Test result.
        assertEquals(asList("20240102_100000", "20240101_100000", "20240103_100000"), column(screen, R.id.item_name));
        assertEquals(asList("Loopback", "Loopback", "V-TEST"), column(screen, R.id.item_test));
        // Loopback results take the port set in setup (eRJ45_1, shown as "1G"); the V-Test row
        // shows its own eSFP_1G as "1gf1".
        assertEquals(asList("1G", "1G", "1gf1"), column(screen, R.id.item_port));
        assertEquals(asList("Ethernet", "Ethernet", "Ethernet"), column(screen, R.id.item_mode));

        // Tapping a header sorts by that column; the name header gives ascending names.
        screen.findViewById(R.id.item_name).performClick();
        assertEquals(asList("20240101_100000", "20240102_100000", "20240103_100000"), column(screen, R.id.item_name));
        screen.findViewById(R.id.item_date).performClick();
        List<String> dates = column(screen, R.id.item_date);
        List<String> sorted = new ArrayList<>(dates);
        Collections.sort(sorted);
        assertEquals(sorted, dates);
        // Date strings sort as text, so the 2023-12-31 V-Test row comes first and the loopback
        // rows must carry later dates.
        assertEquals("20240103_100000", column(screen, R.id.item_name).get(0));
        // Test, port and mode sort one way, then the other
        screen.findViewById(R.id.item_test).performClick();
        List<String> tests = column(screen, R.id.item_test);
        screen.findViewById(R.id.item_test).performClick();
        List<String> reversed = column(screen, R.id.item_test);
        Collections.reverse(reversed);
        assertEquals(tests, reversed);
        // With two Loopback rows and one V-TEST, a sorted list holds V-TEST at index 0 or 2; index
        // 1 would put it between the loopbacks.
        assertTrue(tests.indexOf("V-TEST") % 2 == 0);
        screen.findViewById(R.id.item_port).performClick();
        List<String> ports = column(screen, R.id.item_port);
        screen.findViewById(R.id.item_port).performClick();
        reversed = column(screen, R.id.item_port);
        Collections.reverse(reversed);
        assertEquals(ports, reversed);
        assertTrue(ports.indexOf("1gf1") % 2 == 0);
        // All three modes read Ethernet, so sorting by mode can only be checked not to drop or add
        // rows.
        screen.findViewById(R.id.item_mode).performClick();
        assertEquals(3, rows(screen).size());

        screen.findViewById(R.id.tab_select).performClick();
        // Select checks every row and Clear unchecks every row.
        assertEquals(asList(true, true, true), SavedResults.checks(screen));
        screen.findViewById(R.id.tab_clear).performClick();
        assertEquals(asList(false, false, false), SavedResults.checks(screen));
    }

    @Test
    public void deleteRemovesTheSelectedResultsWithTheirFilesAndKeepsTheLockedOnes() throws Exception {
        SavedResults.vTest("kept", "2024-01-01 10:00:00", TestPortId.eRJ45_1);
        SavedResults.loopback("gone");
        SaveFileActivity screen = SavedResults.savedFiles(connection);
        // Locks "kept" before a select-all delete, to show that a locked result survives.
        tap(screen, "kept", R.id.item_lock);
        // "gone" is listed first, so "kept" is row 1 here; after the delete it is row 0.
        assertEquals(R.mipmap.icon_lock, shadowOf(((ImageView) rows(screen).get(1).findViewById(R.id.item_lock)).getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.tab_select).performClick();
        screen.findViewById(R.id.tab_delete).performClick();
        assertEquals(asList("kept"), column(screen, R.id.item_name));
        // A loopback result is saved as a folder named after it, as in "/report/report.html" in
        // the view test, so the whole folder must go.
        assertFalse(file("/gone").exists());
        // The V-Test result's page, data file and picture folder must all remain while it is
        // locked.
        assertTrue(file("/kept.html").exists() && file("/kept.xml").exists() && file("/kept_files/gauges.png").exists());

        tap(screen, "kept", R.id.item_lock);
        assertEquals(R.mipmap.icon_unlock, shadowOf(((ImageView) rows(screen).get(0).findViewById(R.id.item_lock)).getDrawable()).getCreatedFromResId());
        // No new select is tapped: the check from the earlier select-all is expected to remain on
        // "kept", so unlocking alone makes it deletable.
        screen.findViewById(R.id.tab_delete).performClick();
        assertEquals(asList(), column(screen, R.id.item_name));
        assertTrue(ResultFileInfoManager.getInstance().getAllFileInfos().isEmpty());
        // Deleting a V-Test result also removes its "_files" picture folder, not just the two
        // files.
        assertFalse(file("/kept.html").exists() || file("/kept.xml").exists() || file("/kept_files").exists());
    }

    @Test
    public void renameMovesTheFilesTheFolderAndTheReportsLinks() throws Exception {
        SavedResults.vTest("first", "2024-01-01 10:00:00", TestPortId.eRJ45_1);
        SavedResults.loopback("second");
        SaveFileActivity screen = SavedResults.savedFiles(connection);
        screen.findViewById(R.id.tab_rename).performClick();
        // Rename with nothing checked is refused with a toast and opens no dialog.
        assertEquals(screen.getString(R.string.you_can_only_choose_one), ShadowToast.getTextOfLatestToast());

        tap(screen, "first", R.id.item_checkBox);
        rename(screen, "");
        // An empty name is refused and nothing is renamed.
        assertEquals(screen.getString(R.string.please_enter_a_name), ShadowToast.getTextOfLatestToast());
        rename(screen, "renamed");
        assertEquals(asList("second", "renamed"), column(screen, R.id.item_name));
        assertFalse(file("/first.html").exists() || file("/first.xml").exists() || file("/first_files").exists());
        assertTrue(file("/renamed.xml").exists() && file("/renamed_files/gauges.png").exists());
        String html = SavedResults.read(file("/renamed.html"));
        // The page's img link must now point into "renamed_files"; a link left on the old folder
        // would break the picture.
        assertTrue(html, html.contains("src=\"renamed_files/gauges.png\"") && !html.contains("first_files"));

        screen.findViewById(R.id.tab_clear).performClick();
        tap(screen, "second", R.id.item_checkBox);
        // A name with a space is accepted for a loopback result.
        rename(screen, "box report");
        assertEquals(asList("box report", "renamed"), column(screen, R.id.item_name));
        // Index entry 0 is the loopback result, whose report must still be found through its
        // renamed HTML path.
        ResultFileInfo info = ResultFileInfoManager.getInstance().getAllFileInfos().get(0);
        assertTrue(SavedResults.read(file(info.getHtmlPath())).contains("Loopback result"));
        assertTrue(file(info.getXmlPath()).exists());
    }

    /**
     * Opens the rename dialog for the checked row, types the name and confirms it; the dialog must
     * be the latest AlertDialog shown.
     */
    private static void rename(SaveFileActivity screen, String name) {
        screen.findViewById(R.id.tab_rename).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.save_info_EditText)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void viewShowsTheSelectedReport() throws Exception {
        SavedResults.loopback("report");
        SaveFileActivity screen = SavedResults.savedFiles(connection);
        tap(screen, "report", R.id.item_checkBox);
        screen.findViewById(R.id.tab_view).performClick();
        // View starts WebViewActivity; the test builds it from that intent to see what it loads.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        String url = shadowOf(page.webView).getLastLoadedUrl();
        // The page is loaded as a file URI of the HTML inside the loopback result's folder.
        assertEquals(Uri.fromFile(file("/report/report.html")).toString(), url);
        assertTrue(SavedResults.read(new File(Uri.parse(url).getPath())).contains("Loopback result"));
        page.findViewById(R.id.close_btn).performClick();
        // The close button finishes the page rather than opening anything else.
        assertTrue(page.isFinishing());
    }

    @Test
    public void theSelectedResultsAreSharedAsPdfFiles() throws Exception {
        SavedResults.vTest("speed", "2024-01-01 10:00:00", TestPortId.eRJ45_1);
        SavedResults.loopback("loop");
        SaveFileActivity screen = SavedResults.savedFiles(connection);
        screen.findViewById(R.id.tab_select).performClick();
        screen.findViewById(R.id.tab_forward).performClick();
        // One-element array so the lambda can hand the intent it finds back to the test.
        Intent[] next = new Intent[1];
        // The chooser is not checked right after the tap: BoxLink.waitFor keeps polling until a
        // started activity is recorded.
        BoxLink.waitFor("the share sheet", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, next[0].getAction());
        Intent share = next[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("application/pdf", share.getType());
        // Without the read grant the receiving app could not open the content URIs.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Both URIs lie under "netbox/results/", because clear set the PDF path to the same
        // results folder.
        assertEquals(asList("content://com.rennebex.netbox.fileprovider/netbox/results/loop.pdf",
                "content://com.rennebex.netbox.fileprovider/netbox/results/speed.pdf"), asList(uris.get(0).toString(), uris.get(1).toString()));
        String loop = SavedResults.read(file("loop.pdf"));
        // Each PDF begins with the PDF header and holds the report's text as PDF string literals,
        // such as "(Name loop)".
        assertTrue(loop, loop.startsWith("%PDF") && loop.contains("(Loopback result)") && loop.contains("(Name loop)"));
        assertTrue(SavedResults.read(file("speed.pdf")).contains("V-TEST result speed"));
    }
}
