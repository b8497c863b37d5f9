/*
 * One Robolectric test runs a UDP V-PERF job against a box at VperfSteps.BOX and checks the start
 * request, the UDP summary and the per-stream page. As in the TCP tests, each test instance builds
 * its own box, VperfSteps.testParameters starts it, and close() stops it and destroys the screens
 * after every test.
 */
package com.rennebex.netbox.vperf.result;

import static com.rennebex.netbox.BoxLink.waitFor;
import static com.rennebex.netbox.vperf.result.VperfSteps.requests;
import static com.rennebex.netbox.vperf.result.VperfSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_stEthVPerfConfig;
import com.rennebex.netbox.R;
import com.rennebex.netbox.VTest.TestParametersActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.box.NetBoxStandIn;

@RunWith(RobolectricTestRunner.class)
public class VperfUDPTestDetailActivityTest {
    private final NetBoxStandIn box;

    public VperfUDPTestDetailActivityTest() throws Exception {
        box = new NetBoxStandIn(VperfSteps.BOX);
    }

    @After
    public void close() {
        VperfSteps.close(box);
    }

    /** UDP chosen in the test parameters (with its buffer length) runs on the UDP screen: its summary, then each stream's figures. */
    @Test
    public void aUdpRunShowsItsSummaryAndEachStream() throws Exception {
        // The order matters: options chosen on the parameters screen reach the box only after
        // apply.
        TestParametersActivity parameters = VperfSteps.testParameters(box);
        VperfSteps.chooseVperf(box, parameters);
        // Position 1 of the protocol list is UDP, as protocol 1 in the start request shows.
        VperfSteps.pick(parameters, R.id.row_protocol, 1);
        VperfSteps.type(parameters.findViewById(R.id.et_parallel_streams_model), "2");
        VperfSteps.type(parameters.findViewById(R.id.et_buffer_length_model), "1470");
        VperfSteps.apply(parameters);
        VperfUDPTestDetailActivity detail = VperfSteps.start(box, parameters, VperfUDPTestDetailActivity.class);
        View global = detail.getSupportFragmentManager().findFragmentByTag(VperfUDPTestDetailActivity.Client_To_Server_GLOBAL_TAG).getView();
        TextView status = global.findViewById(R.id.result_udp_test_tv);
        waitFor("the end of the run", () -> status.getText().toString().equals(detail.getString(R.string.test_done)));
        proto_stEthVPerfConfig sent = requests(box, MsgKeyId.ethVPerfStart_proto).get(0).getVPerfSetup();
        // Worked out, protocol 1, two streams and a buffer length of 1470 give "1 2 1470".
        assertEquals("1 2 1470", sent.getProtocol() + " " + sent.getStreamNum() + " " + sent.getBufferLen());
        List<String> shown = texts(global);
        // The summary's values follow its column titles, which end with "Pause frames".
        int values = shown.indexOf("Pause frames") + 1;
        // The third text after the titles is a rate with two decimals and " M", and the fifth is
        // the duration.
        assertTrue(shown.toString(), shown.get(values + 2).matches("\\d+\\.\\d\\d M"));
        assertEquals("10.00 s", shown.get(values + 4));

        // The per-stream button shows the per-stream page of the same direction.
        detail.findViewById(R.id.perstream_btn).performClick();
        View perStream = detail.getSupportFragmentManager().findFragmentByTag(VperfUDPTestDetailActivity.Client_To_Server_PERSTREAM_TAG).getView();
        assertTrue(perStream.isShown());
        String first = String.join(" ", texts(perStream));
        assertTrue(first, first.startsWith("Stream Prev 1 of 2 Next"));
        perStream.findViewById(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ((TextView) perStream.findViewById(R.id.stream_et)).getText().toString());
        String second = String.join(" ", texts(perStream));
        // The second stream's page has a jitter value in " M" form and ends with a value in ms.
        assertTrue(second, second.matches("Stream Prev 2 of 2 Next .* Jitter \\d+\\.\\d\\d M .* ms"));
    }
}
