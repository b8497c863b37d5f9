package com.rennebex.netbox;

import static com.rennebex.netbox.BoxLink.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.rennebex.netbox.Model.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The RJ45 scan job. SearchDevice broadcasts on every interface, so this runs only inside the
 * network namespace that .ci/netns-scan makes (lo and a veth named wlan0, with the box stand-in
 * on the far side at -Dnetbox.box), never in the machine's own: its name keeps it out of the
 * normal test run, and it fails before scanning anywhere else.
 */
@RunWith(RobolectricTestRunner.class)
public class EthernetScanNetnsIT {

    @Test
    public void scanListsTheBoxAndPickingItSavesItsAddressForConnect() {
        List<String> links = new ArrayList<>();
        for (NetworkInterface link : Collections.list(getInterfaces())) {
            links.add(link.getName());
        }
        Collections.sort(links);
        assertEquals("the namespace of .ci/netns-scan", List.of("lo", "wlan0"), links);
        String boxIp = System.getProperty("netbox.box");
        assertNotNull(boxIp);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.scan_btn).performClick();
        waitFor("the scan's list", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"NB1G4KX0001"}, shadowOf(list).getItems());
        shadowOf(list).clickOnItem(0);
        assertEquals(boxIp, ((TextView) welcome.findViewById(R.id.ip_edit_text)).getText().toString());
        welcome.findViewById(R.id.apply_btn).performClick();
        assertEquals(boxIp, UserSettings.getInstance().ethSettings.ip);

        welcome.findViewById(R.id.connect_btn).performClick();
        Intent[] next = new Intent[1];
        waitFor("the connection screen", () -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        assertEquals(ConnectionActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(welcome.getString(R.string.connected), ((TextView) welcome.findViewById(R.id.status_textView)).getText().toString());
        waitFor("the box's info", () -> UserSettings.getInstance().oemInfo.getIp().equals(boxIp));
    }

    private static java.util.Enumeration<NetworkInterface> getInterfaces() {
        try {
            return NetworkInterface.getNetworkInterfaces();
        } catch (java.net.SocketException e) {
            throw new AssertionError(e);
        }
    }
}
