package com.rennebex.netbox;

import static com.rennebex.netbox.BoxLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.rennebex.netbox.Model.ConnectionType;
import com.rennebex.netbox.Model.UserSettings;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.box.NetBoxStandIn;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private NetBoxStandIn box;
    private ActivityController<WelcomeActivity> welcomeScreen;

    @After
    public void stopBox() {
        if (welcomeScreen != null) {
            // Each test sets only some of these fields, so both are null-checked. The screen goes
            // through pause, stop and destroy in lifecycle order.
            welcomeScreen.pause().stop().destroy();
        }
        if (box != null) {
            box.stop();
        }
    }

    @Test
    public void connectsOverRj45ToTheConnectionScreenWithTheBoxInfo() throws Exception {
        box = new NetBoxStandIn();
        box.start();
        // The controller returned here is not kept, so stopBox does not close this screen.
        BoxLink.connectionScreen("127.0.0.1");
        assertEquals("127.0.0.1", UserSettings.getInstance().ethSettings.ip);
        assertEquals(ConnectionType.RJ45, UserSettings.getInstance().connectionType);
        // The box info arrives asynchronously, so the test polls until the serial holds "KX"
        // before it checks the reported IP.
        waitFor("the box's info", () -> UserSettings.getInstance().oemInfo.getSerialNumber().contains("KX"));
        assertEquals("127.0.0.1", UserSettings.getInstance().oemInfo.getIp());
    }

    @Test
    public void aRefusedConnectionShowsAsFailed() {
        welcomeScreen = BoxLink.connect("127.0.0.1");
        WelcomeActivity welcome = welcomeScreen.get();
        TextView status = welcome.findViewById(R.id.status_textView);
        waitFor("the failure", () -> status.getText().toString().equals(welcome.getString(R.string.connect_failed)));
        // After the failure the connect button must be usable again, and no other screen may have
        // been started.
        assertTrue(welcome.findViewById(R.id.connect_btn).isEnabled());
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void theBoxClosingTheLinkBringsTheScreenBackToWelcome() throws Exception {
        box = new NetBoxStandIn();
        box.start();
        ConnectionActivity connection = BoxLink.connectionScreen("127.0.0.1").get();
        // Stopping the box closes the link under the open connection screen.
        box.stop();
        // A one-element array lets the polling lambda keep the intent, because a lambda captures
        // only effectively final locals. getNextStartedActivity takes the intent off the queue, so
        // it has to be stored when it is first seen.
        Intent[] next = new Intent[1];
        waitFor("the welcome screen", () -> (next[0] = shadowOf(connection).getNextStartedActivity()) != null);
        assertEquals(WelcomeActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void linkPagesSetTheLinkTypeAndHelpOpensTheQuickGuide() {
        welcomeScreen = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = welcomeScreen.get();
        TabLayout tabs = welcome.findViewById(R.id.link_tabLayout);
        // Tab positions follow ConnectionType's ordinals. Selecting the WiFi tab must switch both
        // the stored type and the fragment in setup_container.
        tabs.getTabAt(ConnectionType.WiFi.ordinal()).select();
        assertEquals(ConnectionType.WiFi, UserSettings.getInstance().connectionType);
        assertTrue(welcome.getSupportFragmentManager().findFragmentById(R.id.setup_container) instanceof WiFiSetupFragment);
        welcome.findViewById(R.id.help_btn).performClick();
        Intent help = shadowOf(welcome).getNextStartedActivity();
        // The help intent is fed into a freshly built HelpActivity to check which asset page its
        // web view loads.
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals("file:///android_asset/QuickGuide.html", shadowOf(page.webView).getLastLoadedUrl());
    }
}
