/*
 * Checks the IP setup page of a settings screen built straight from an Intent covering ports 1 to
 * 4. With "same for all ports" on, the local address typed for port 1 is copied into ports 2 to 4
 * in the shared AllPortIPSettings. A valid address is raised by 1 to 3 on the way, and an invalid
 * one is copied as typed.
 */
package com.rennebex.netbox.portsetup;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.rennebex.netbox.Model.AllPortIPSettings;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PortSetupIpFragmentTest {

    /** With "same for all ports", a static address typed on port 1 goes to ports 2-4 raised by 1-3 when it is a valid IPv4 or IPv6 address, else as typed. */
    @Test
    public void sameForAllPortsRaisesOnlyValidAddresses() {
        AllPortIPSettings ips = UserSettings.getInstance().allPortIPSettings;
        // Set off before the screen is built, so the click below turns it on.
        ips.sameForAllPorts = false;
        ips.getPortIPSettings(TestPortId.eRJ45_1).currentSetting.ipAddress = 1;
        PortSettingsActivity activity = Robolectric.buildActivity(PortSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PortSettingsActivity.class)
                        .putExtra(PortSettingsActivity.MAX_PORT_INDEX_KEY, TestPortId.eRJ45_4)
                        .putExtra(PortSettingsActivity.CURRENT_PORT_INDEX_KEY, TestPortId.eRJ45_1)).setup().get();
        activity.findViewById(R.id.same_for_all_ports_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText localIp = activity.findViewById(R.id.local_ip_ev);

        localIp.setText("192.168.1.10");
        // A last part of 10 becomes 11, 12 and 13 on ports 2 to 4.
        assertArrayEquals(new String[]{"192.168.1.11", "192.168.1.12", "192.168.1.13"}, others(ips));
        localIp.setText("fe80::1a");
        // The last IPv6 group is raised in hex: 1a becomes 1b, 1c and 1d.
        assertArrayEquals(new String[]{"fe80::1b", "fe80::1c", "fe80::1d"}, others(ips));
        for (String invalid : new String[]{"192.168.1.256", "192.168.1", "fe80::1g", "1::2::3"}) {
            localIp.setText(invalid);
            assertArrayEquals(new String[]{invalid, invalid, invalid}, others(ips));
        }
        // Put back to false, the value this test set before building the screen.
        ips.sameForAllPorts = false;
    }

    /**
     * Indexes 1 to 3 of portIPSettings hold ports 2 to 4.
     */
    private static String[] others(AllPortIPSettings ips) {
        return new String[]{ips.portIPSettings[1].currentSetting.localIP, ips.portIPSettings[2].currentSetting.localIP,
                ips.portIPSettings[3].currentSetting.localIP};
    }
}
