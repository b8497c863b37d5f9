package com.rennebex.netbox.VTest;

import static com.rennebex.netbox.BoxLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.BoxLink;
import com.rennebex.netbox.ConnectionActivity;
import com.rennebex.netbox.Model.PortManager;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.NetBoxMsgBuf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.box.NetBoxStandIn;

/**
 * Shared steps of the V-Test job tests: fresh settings, the app's start up to the test
 * parameters screen, picking from its option list, and Next up to the detail screen.
 */
final class VTestSteps {
    /** This worktree's own loopback address for the box stand-in. */
    static final String BOX_IP = "127.0.0.12";

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private VTestSteps() {
    }

    /** The settings and port singletons outlive a test in one sandbox: start each test afresh. */
    static void freshSettings() throws Exception {
        Constructor<UserSettings> create = UserSettings.class.getDeclaredConstructor();
        create.setAccessible(true);
        Field instance = UserSettings.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, create.newInstance());
        PortManager.getInstance().resetPortIPs();
    }

    /** Destroys the screens a test opened, so their receivers hear nothing of the next test. */
    static void closeScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
    }

    static ConnectionActivity connectionScreen() {
        return open(BoxLink.connectionScreen(BOX_IP)).get();
    }

    /** The connection screen's Start opens the test parameters screen. */
    static TestParametersActivity parametersScreen(ConnectionActivity connection) {
        connection.findViewById(R.id.start_Button).performClick();
        Intent next = shadowOf(connection).getNextStartedActivity();
        assertEquals(TestParametersActivity.class.getName(), next.getComponent().getClassName());
        return open(Robolectric.buildActivity(TestParametersActivity.class, next).setup()).get();
    }

    /** From the launcher to the test parameters screen, linked to the box stand-in. */
    static TestParametersActivity parametersScreen() {
        return parametersScreen(connectionScreen());
    }

    /** Next on the parameters screen opens the detail screen, which presses Start by itself. */
    static VTestTestDetailActivity detailScreen(TestParametersActivity params) {
        params.findViewById(R.id.test_setting_next).performClick();
        Intent[] next = new Intent[1];
        waitFor("the detail screen", () -> (next[0] = shadowOf(params).getNextStartedActivity()) != null);
        assertEquals(VTestTestDetailActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("autoStart", false));
        return open(Robolectric.buildActivity(VTestTestDetailActivity.class, next[0]).setup()).get();
    }

    private static <T extends Activity> ActivityController<T> open(ActivityController<T> screen) {
        opened.add(screen);
        return screen;
    }

    /** Waits until the app holds a pass for the port's IP, set up again after the box's FPGA loads. */
    static void waitForPortIp(NetBoxStandIn box, TestPortId port) {
        BoxLink.waitForPortIp(box, port, () -> true);
    }

    /** The screen fetches both server lists from the box on entry, one after the other. */
    static void waitForServerLists() {
        waitFor("the server lists", () -> UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.size() > 0
                && UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.size() > 0);
    }

    /** The FPGA loads the box was asked for. */
    static List<NetBoxMsgBuf> fpgaLoads(NetBoxStandIn box) {
        List<NetBoxMsgBuf> loads = new ArrayList<>();
        for (NetBoxMsgBuf m : box.getRequests()) {
            if (BoxLink.isFpgaLoad(m)) {
                loads.add(m);
            }
        }
        return loads;
    }

    /** The last request of this type that the box received. */
    static NetBoxMsgBuf last(NetBoxStandIn box, MsgKeyId type) {
        NetBoxMsgBuf found = null;
        for (NetBoxMsgBuf m : box.getRequests()) {
            if (m.getType() == type) {
                found = m;
            }
        }
        return found;
    }

    /** How many requests of this type the box received. */
    static long count(NetBoxStandIn box, MsgKeyId type) {
        return box.getRequests().stream().filter(m -> m.getType() == type).count();
    }

    /** Taps a row of the parameters, then returns the entries of the list it opens. */
    static List<TextView> entries(Activity screen, View row) {
        row.performClick();
        RecyclerView list = screen.findViewById(R.id.test_setting_rv);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<TextView> entries = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            entries.add((TextView) list.getChildAt(i));
        }
        return entries;
    }

    /** Taps a row of the parameters, then the entry with this text in the list it opens. */
    static void pick(Activity screen, View row, String entry) {
        for (TextView item : entries(screen, row)) {
            if (item.getText().toString().equals(entry)) {
                item.performClick();
                waitFor("the choice", () -> true);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
