package com.rennebex.netbox.vperf.result;

import static com.rennebex.netbox.BoxLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.BoxLink;
import com.rennebex.netbox.ConnectionActivity;
import com.rennebex.netbox.Model.AllVeTestSettings;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.NetBoxMsgBuf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.R;
import com.rennebex.netbox.VTest.TestParametersActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.box.NetBoxStandIn;

/**
 * Shared steps of the V-PERF job tests: the app's start up to the test parameters, with the box
 * stand-in on this helper's own loopback address, and the choices made there.
 */
public final class VperfSteps {
    public static final String BOX = "127.0.0.13";

    /** The screens a test brought up: closed after it, so none of them hears the next test's broadcasts. */
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    private VperfSteps() {
    }

    private static <T extends Activity> T open(ActivityController<T> screen) {
        SCREENS.add(0, screen);
        return screen.get();
    }

    /** Stops the box and closes the screens of the test. */
    public static void close(NetBoxStandIn box) {
        box.stop();
        for (ActivityController<?> screen : SCREENS) {
            screen.pause().stop().destroy();
        }
        SCREENS.clear();
    }

    /** Fresh test settings, the box started, the app linked to it: the test parameters screen that Start opens. */
    public static TestParametersActivity testParameters(NetBoxStandIn box) throws Exception {
        UserSettings.getInstance().allVeTestSettings = new AllVeTestSettings();
        box.start();
        ConnectionActivity connection = open(BoxLink.connectionScreen(BOX));
        waitFor("the box's info", () -> !UserSettings.getInstance().oemInfo.getSerialNumber().isEmpty());
        connection.findViewById(R.id.start_Button).performClick();
        Intent next = shadowOf(connection).getNextStartedActivity();
        return open(Robolectric.buildActivity(TestParametersActivity.class, next).setup());
    }

    /** Taps a settings row, then the entry at this position of the list it opens. */
    public static void pick(TestParametersActivity screen, int row, int position) {
        screen.findViewById(row).performClick();
        RecyclerView list = screen.findViewById(R.id.test_setting_rv);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Types into a field and submits it with the keyboard's Done. */
    public static void type(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** With the V-PERF option turned on in the box, V-PERF chosen as the test (not applied yet). */
    public static void chooseVperf(NetBoxStandIn box, TestParametersActivity screen) {
        box.setOption("1ge_vperf_tcp_throughput", true);
        waitFor("the V-PERF option", () -> UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeVperfTcpThroughput() == 1);
        pick(screen, R.id.server_selection_mode_row, 2);
    }

    /** Apply on the test parameters: stores the settings; a new test loads its FPGA image in the box. */
    public static void apply(TestParametersActivity screen) {
        screen.findViewById(R.id.test_setting_apply).performClick();
    }

    /**
     * Start on the test parameters, once the box has loaded the V-PERF image, the port's IP is set
     * up again after it (see BoxLink.waitForPortIp) and the screen's loading spinner is gone: the
     * detail screen it opens, which starts the run by itself a second later.
     */
    public static <T extends Activity> T start(NetBoxStandIn box, TestParametersActivity screen, Class<T> detail) {
        BoxLink.waitForPortIp(box, TestPortId.eRJ45_1, () -> box.getRequests().stream()
                .anyMatch(r -> BoxLink.isFpgaLoad(r) && r.getHexParamter() == 4)
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.getClass() == Dialog.class && d.isShowing()
                && ((ContextWrapper) d.getContext()).getBaseContext() == screen));
        screen.findViewById(R.id.test_setting_next).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(detail.getName(), next.getComponent().getClassName());
        return open(Robolectric.buildActivity(detail, next).setup());
    }

    /** The texts shown under this view, in screen order (views not VISIBLE and their children left out). */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The text shown right after a label, e.g. a summary row's value. */
    public static String after(List<String> texts, String label) {
        return texts.get(texts.indexOf(label) + 1);
    }

    /** The requests of this type the box has received. */
    public static List<NetBoxMsgBuf> requests(NetBoxStandIn box, MsgKeyId type) {
        return box.getRequests().stream().filter(r -> r.getType() == type).collect(Collectors.toList());
    }
}
