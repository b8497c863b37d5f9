package com.rennebex.netbox.portsetup;

import static com.rennebex.netbox.BoxLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.App;
import com.rennebex.netbox.BoxLink;
import com.rennebex.netbox.ConnectionActivity;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.NetBoxMsgBuf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import standin.box.NetBoxStandIn;

/**
 * Shared steps of the port settings tests: a fresh app (no settings file) linked to the box
 * stand-in on this helper's own address, up to the connection screen once its own IP connect of
 * port 1 is done, then a gear button of a port tile; taps and picks from the pages' lists.
 */
final class PortSettingsSteps {
    static final String BOX_IP = "127.0.0.11";

    final NetBoxStandIn box;
    final ActivityController<ConnectionActivity> connection;
    private ActivityController<PortSettingsActivity> settings;
    private int from;

    /** Options are the box's licence flags, turned on here only for the test that asks. */
    PortSettingsSteps(String... options) throws Exception {
        restartApp();
        // the path is fixed when the class loads, but each test has its own files folder
        UserSettings.savedPath = App.getSharedInstance().getExternalFilesDir(null).getAbsolutePath() + "/NetBox/UsetSettings.data";
        box = new NetBoxStandIn(BOX_IP);
        box.start();
        for (String option : options) {
            box.setOption(option, true);
        }
        connection = BoxLink.connectionScreen(BOX_IP);
        // the screen's own IP connect of port 1, 10 s after the port load; its worker ends there
        BoxLink.waitForPortIp(box, TestPortId.eRJ45_1, () -> true);
    }

    /** Drops the settings singleton, as a new process would, so the next use reads the file. */
    static void restartApp() throws Exception {
        Field instance = UserSettings.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Picks a tile of several RJ45 ports (behind the 4-port licence) and waits for its gear buttons. */
    void selectPorts(int tileId, int lastGearId) {
        waitFor("the 4-port option", () -> UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption4Ports1GeTesting() == 1);
        click(connection.get(), tileId);
        waitFor("the gear buttons", () -> connection.get().findViewById(lastGearId).isShown());
    }

    /** Presses a gear button of the connection screen and brings up the port settings it opens. */
    PortSettingsActivity open(int gearId) {
        if (settings != null) {
            settings.pause().stop().destroy();
        }
        ConnectionActivity screen = connection.get();
        screen.findViewById(gearId).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PortSettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(PortSettingsActivity.class, intent).setup();
        return settings.get();
    }

    /** From now on only the requests that the box gets later count. */
    void mark() {
        from = box.getRequests().size();
    }

    List<NetBoxMsgBuf> requests(MsgKeyId type, TestPortId port) {
        List<NetBoxMsgBuf> all = box.getRequests();
        return all.subList(from, all.size()).stream().filter(m -> m.getType() == type && m.getPortId() == port)
                .collect(Collectors.toList());
    }

    /** The box's first request of this type for this port since the mark, once it has come. */
    NetBoxMsgBuf awaitRequest(MsgKeyId type, TestPortId port) {
        waitFor(type + " for " + port, () -> !requests(type, port).isEmpty());
        return requests(type, port).get(0);
    }

    /** A tap, and the broadcasts it sends delivered, as between a person's taps. */
    static void click(View page, int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Clicks the row with this text in an open list of a settings page. */
    static void pick(View page, int listId, String text) {
        waitFor("the list", () -> page.findViewById(listId).getVisibility() == View.VISIBLE);
        RecyclerView list = page.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.option_tv)).getText().toString())) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + text);
    }

    void stop() {
        if (settings != null) {
            settings.pause().stop().destroy();
        }
        connection.pause().stop().destroy();
        box.stop();
    }
}
