package com.rennebex.netbox;

import static com.rennebex.netbox.BoxLink.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennebex.netbox.Model.UserSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.box.NetBoxStandIn;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private static final String BOX = "127.0.0.16";
    /**
     * Order matters: icons() reports in this order, so index 4 (loopbackLabeel) is the loopback
     * icon the first test switches on.
     */
    private static final int[] OPTIONS = {R.id._4GLabel, R.id.vperfLabel, R.id.vTestLabel, R.id._2G5Label,
            R.id.loopbackLabeel, R.id.vPerfServerLabel};

    private NetBoxStandIn box;
    private ActivityController<ConnectionActivity> connection;
    private ActivityController<AboutActivity> about;

    @Before
    public void connect() throws Exception {
        box = new NetBoxStandIn(BOX);
        box.start();
        connection = BoxLink.connectionScreen(BOX);
        waitFor("the box's info", () -> UserSettings.getInstance().oemInfo.getSerialNumber().contains("KX"));
    }

    @After
    public void stopBox() {
        if (about != null) {
            about.pause().stop().destroy();
        }
        connection.pause().stop().destroy();
        box.stop();
    }

    private AboutActivity about() {
        // Selecting the item only records the started intent; the screen is then built from that
        // exact intent.
        connection.get().onContextItemSelected(new RoboMenuItem(R.id.global_menu_about));
        Intent next = shadowOf(connection.get()).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        about = Robolectric.buildActivity(AboutActivity.class, next).setup();
        return about.get();
    }

    /** The six option icons, each as "enable" or "disable". */
    private static List<String> icons(AboutActivity screen) {
        List<String> icons = new ArrayList<>();
        for (int id : OPTIONS) {
            // getCreatedFromResId gives the icon's resource id, whose entry name is the state,
            // e.g. "enable".
            int res = shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
            icons.add(screen.getResources().getResourceEntryName(res));
        }
        return icons;
    }

    @Test
    public void showsTheAppAndBoxVersionsAndTheOptionsTheBoxHas() {
        box.setOption("1ge_loopback", true);
        // The option reaches the app asynchronously; without this wait About could open before
        // oemInfo reports loopback as 1.
        waitFor("the loopback option", () -> UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeLoopback() == 1);
        AboutActivity screen = about();
        assertEquals("1.5.0 Build 93", ((TextView) screen.findViewById(R.id.appVersionLabel)).getText().toString());
        assertEquals("1.0.0", ((TextView) screen.findViewById(R.id.swVersionLabel)).getText().toString());
        assertEquals("NB1G4KX0001", ((TextView) screen.findViewById(R.id.snLabel)).getText().toString());
        assertEquals(asList("disable", "disable", "disable", "disable", "enable", "disable"), icons(screen));
        // an option the box has is not offered for activation
        Object before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.loopbackLabeel).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCodeForADisabledOptionGoesToTheBoxWhichRefusesIt() {
        AboutActivity screen = about();
        activate(screen, R.id.vperfLabel, "A1B2C3D4E");
        activate(screen, R.id._2G5Label, "");
        assertEquals(asList("6 A1B2C3D4E", "2 "), box.getOptionRequests());
        assertEquals(asList("disable", "disable", "disable", "disable", "disable", "disable"), icons(screen));
    }

    /** Taps the option's icon, enters the code and waits for the box's answer. */
    private void activate(AboutActivity screen, int option, String code) {
        // Clears earlier toasts so that only this attempt's invalid-code toast can end the wait
        // below.
        ShadowToast.reset();
        screen.findViewById(option).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.activation_code_EditText)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the box's answer", () -> screen.getString(R.string.invalid_code).equals(ShadowToast.getTextOfLatestToast()));
    }
}
