/*
 * Smoke-tests the app under Robolectric. It checks that the manifest's application and launcher
 * are the expected classes, that each listed screen starts, and that each layout file inflates.
 * Failures are gathered into one list and compared with an empty list at the end, so one run names
 * every broken screen or layout instead of stopping at the first.
 */
package com.rennebex.netbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.VTest.SaveFileActivity;
import com.rennebex.netbox.VTest.TestParametersActivity;
import com.rennebex.netbox.VTest.VTestTestDetailActivity;
import com.rennebex.netbox.VTest.WebViewActivity;
import com.rennebex.netbox.loopback.LoopbackTestDetailActivity;
import com.rennebex.netbox.portsetup.PortSettingsActivity;
import com.rennebex.netbox.vperf.result.VperfServerTestDetailActivity;
import com.rennebex.netbox.vperf.result.VperfTcpTestDetailActivity;
import com.rennebex.netbox.vperf.result.VperfUDPTestDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void applicationFromManifestIsCreatedAndLauncherResolves() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // Also requires the shared instance to exist, with its executor, once the application is
        // created.
        assertNotNull(App.getSharedInstance().getExecutor());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(WelcomeActivity.class.getName(), info.activityInfo.name);
    }

    /**
     * Each screen starts (its initViews looks up every view it uses and would fail on a missing
     * one); the layouts of fragments, rows and dialogs all inflate.
     */
    @Test
    public void everyScreenStartsAndEveryLayoutInflates() throws Exception {
        // Each of these starts with a bare intent and no extras; PortSettingsActivity is started
        // separately below, with its port extras.
        Class<?>[] screens = {WelcomeActivity.class, ConnectionActivity.class, AboutActivity.class, HelpActivity.class,
                RServerActivity.class, TestParametersActivity.class, VTestTestDetailActivity.class,
                SaveFileActivity.class, WebViewActivity.class, LoopbackTestDetailActivity.class,
                VperfTcpTestDetailActivity.class, VperfUDPTestDetailActivity.class, VperfServerTestDetailActivity.class};
        List<String> failures = new ArrayList<>();
        for (Class<?> screen : screens) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
            start(intent, failures);
        }
        // as ConnectionActivity opens it for the first RJ45 port
        start(new Intent(RuntimeEnvironment.getApplication(), PortSettingsActivity.class)
                .putExtra(PortSettingsActivity.MAX_PORT_INDEX_KEY, TestPortId.eRJ45_4)
                .putExtra(PortSettingsActivity.CURRENT_PORT_INDEX_KEY, TestPortId.eRJ45_1), failures);

        // Layouts are inflated with a started activity as context so that theme attributes they
        // use resolve; AboutActivity serves only as that context.
        Activity themed = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The path is relative to the working directory, so the test expects to run from the
        // module root.
        for (String name : new File("src/main/res/layout").list()) {
            name = name.replace(".xml", "");
            try {
                // The file name without ".xml" is the R.layout field name; a file with no such
                // field, or one that fails to inflate, is recorded rather than thrown.
                int id = R.layout.class.getField(name).getInt(null);
                // With attachToRoot false, the FrameLayout only supplies layout params for the
                // root view and nothing is added to it.
                assertNotNull(LayoutInflater.from(themed).inflate(id, new FrameLayout(themed), false));
            } catch (Throwable e) {
                failures.add(name + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), failures);
    }

    /**
     * The cast is unchecked because Class.forName returns Class<?>.
     */
    @SuppressWarnings("unchecked")
    private static void start(Intent intent, List<String> failures) {
        try {
            // setup drives the screen through create, start and resume, so a fault in any of them
            // lands in the catch.
            Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (Throwable e) {
            failures.add(intent.getComponent().getShortClassName() + ": " + e);
        }
    }
}
