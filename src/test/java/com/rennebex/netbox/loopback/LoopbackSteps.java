package com.rennebex.netbox.loopback;

import static com.rennebex.netbox.BoxLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.BoxLink;
import com.rennebex.netbox.ConnectionActivity;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.NetBoxMsgBuf;
import com.rennebex.netbox.R;
import com.rennebex.netbox.VTest.TestParametersActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.box.NetBoxStandIn;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the loopback job tests: moving between the app's screens as a person does. */
final class LoopbackSteps {
    static final String IP = "127.0.0.14";
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    private LoopbackSteps() {
    }

    /** The app's start up to the connection screen, linked to the box on IP. */
    static ConnectionActivity connectionScreen() {
        ActivityController<ConnectionActivity> c = BoxLink.connectionScreen(IP);
        OPENED.add(c);
        return c.get();
    }

    /** The screen that 'from' started last, brought up in front of it. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent[] next = new Intent[1];
        waitFor(cls.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        for (ActivityController<?> c : OPENED) {
            if (c.get() == from) {
                c.pause().stop();
            }
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, next[0]).setup();
        OPENED.add(c);
        return c.get();
    }

    /** Taps a row of the test parameters screen, then the option named in the list it opens. */
    static void pick(TestParametersActivity screen, int row, String option) {
        screen.findViewById(row).performClick();
        for (View item : rows(screen.findViewById(R.id.test_setting_rv))) {
            if (((TextView) item.findViewById(R.id.item_setting_test)).getText().toString().equals(option)) {
                item.performClick();
                return;
            }
        }
        fail("no option " + option);
    }

    /** The rows a list shows, once laid out on the screen. */
    static List<View> rows(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The user leaves the screen and comes back to it. */
    static void reopen(Activity screen) {
        for (ActivityController<?> c : OPENED) {
            if (c.get() == screen) {
                c.pause().stop().restart().start().resume();
            }
        }
    }

    /**
     * From the app's start to the loopback test screen: with the box's loopback option on (the
     * test's licence), loopback mode chosen and applied, the box's loopback load in, then Start.
     */
    static LoopbackTestDetailActivity loopbackScreen(NetBoxStandIn box) {
        ConnectionActivity connection = connectionScreen();
        box.setOption("1ge_loopback", true);
        waitFor("the loopback option", () -> UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeLoopback() == 1);
        connection.findViewById(R.id.start_Button).performClick();
        TestParametersActivity params = next(connection, TestParametersActivity.class);
        pick(params, R.id.server_selection_mode_row, params.getString(R.string.loopback));
        params.findViewById(R.id.test_setting_apply).performClick();
        waitFor("the loopback load", () -> box.getRequests().stream().anyMatch(
                m -> m.getType() == MsgKeyId.ethHttpChangeFPGA_proto && m.getHexParamter() == 5));
        params.findViewById(R.id.test_setting_next).performClick();
        return next(params, LoopbackTestDetailActivity.class);
    }

    /** The last request of this type the box received. */
    static NetBoxMsgBuf last(NetBoxStandIn box, MsgKeyId type) {
        NetBoxMsgBuf[] found = new NetBoxMsgBuf[1];
        waitFor(type.name(), () -> {
            for (NetBoxMsgBuf m : box.getRequests()) {
                if (m.getType() == type) {
                    found[0] = m;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Closes every screen the test opened. */
    static void closeAll() {
        for (ActivityController<?> c : OPENED) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        OPENED.clear();
    }
}
