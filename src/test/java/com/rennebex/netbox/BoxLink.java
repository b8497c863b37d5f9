package com.rennebex.netbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Shared steps of the job tests: waiting on the app's threads, and the app's start up to the
 * connection screen, linked over RJ45 to the box stand-in on 127.0.0.1.
 */
public final class BoxLink {
    private BoxLink() {
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The launcher with the RJ45 page: types and applies the box address, then presses Connect. */
    public static ActivityController<WelcomeActivity> connect(String ip) {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = welcome.get();
        ((EditText) activity.findViewById(R.id.ip_edit_text)).setText(ip);
        activity.findViewById(R.id.apply_btn).performClick();
        activity.findViewById(R.id.connect_btn).performClick();
        return welcome;
    }

    /**
     * The app's start up to the connection screen that the welcome screen opens once linked. The
     * welcome screen is then closed, so that its receivers don't outlive the test.
     */
    public static ActivityController<ConnectionActivity> connectionScreen(String ip) {
        ActivityController<WelcomeActivity> controller = connect(ip);
        WelcomeActivity welcome = controller.get();
        Intent[] next = new Intent[1];
        waitFor("the connection screen", () -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        assertEquals(ConnectionActivity.class.getName(), next[0].getComponent().getClassName());
        controller.pause().stop().destroy();
        return Robolectric.buildActivity(ConnectionActivity.class, next[0]).setup();
    }
}
