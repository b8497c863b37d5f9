package com.rennebex.netbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.Model.PortManager;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.NetBoxMsgBuf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP.proto_meas_step_type;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.box.NetBoxStandIn;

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

    /**
     * Waits until the app holds a pass for the port's IP, set up again after the box's FPGA loads,
     * and until ready holds. The connection screen loads the box's image when it opens and sends
     * the port an IP setup 10 s after each load, so a load must have come, each load its setup,
     * and each setup sent while this waits its answer: a pass held from before is no sign that
     * the port is ready.
     */
    public static void waitForPortIp(NetBoxStandIn box, TestPortId port, BooleanSupplier ready) {
        int[] answered = {0};
        BroadcastReceiver answers = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetBoxMsgBuf msg = (NetBoxMsgBuf) intent.getSerializableExtra("msg");
                if (msg.getType() == MsgKeyId.eRetCommon_ipv4setup_proto && msg.getPortId() == port
                        && msg.getIpv4Result().getOverallStep() != proto_meas_step_type.proto_em_step_inprogress) {
                    answered[0]++;
                }
            }
        };
        LocalBroadcastManager.getInstance(App.getSharedInstance()).registerReceiver(answers, new IntentFilter("PortIPStatusChanged"));
        Predicate<NetBoxMsgBuf> setup = m -> m.getType() == MsgKeyId.eCmdCommon_ipv4setup_proto && m.getPortId() == port;
        long before = box.getRequests().stream().filter(setup).count();
        waitFor("the IP of " + port, () -> {
            List<NetBoxMsgBuf> sent = box.getRequests();
            long setups = sent.stream().filter(setup).count();
            long loads = sent.stream().filter(BoxLink::isFpgaLoad).count();
            return loads > 0 && setups >= loads && answered[0] >= setups - before
                    && PortManager.getInstance().getPortIPStatus(port) == proto_meas_step_type.proto_em_step_pass
                    && ready.getAsBoolean();
        });
        LocalBroadcastManager.getInstance(App.getSharedInstance()).unregisterReceiver(answers);
    }

    /** An FPGA load (the same request type with a text is the clock sync). */
    public static boolean isFpgaLoad(NetBoxMsgBuf m) {
        return m.getType() == MsgKeyId.ethHttpChangeFPGA_proto && m.getStrParameter().isEmpty();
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
