/*
 * Exercises CommunicationManager over a real loopback socket, with a background thread playing the
 * box. The box thread sends a handshake frame, then acknowledges and queues each request frame.
 * The test first checks that the IPv4 setup and V-PERF start requests carry the values set in
 * UserSettings and VperfTestSetting. It then pushes reply frames and checks that they come out as
 * LocalBroadcastManager broadcasts, one per distinct reply, with a foreign frame skipped. Both
 * threads write to the socket's output stream through the one-slot link array, and they always do
 * so while holding that array's lock, so frames never interleave.
 */
package com.rennebex.netbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.Model.PortIPSetting;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VperfTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.NetBoxMsgBuf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP;
import com.selnovio.common.DataConverter;
import com.selnovio.network.DataConst;
import com.selnovio.network.FrameHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerTest {

    /** A frame as com.selnovio.network.Client reads it: MD5 of bytes 16.., flag, length, type, body. */
    private static byte[] frame(int type, byte[] body) {
        byte[] f = new byte[32 + body.length];
        System.arraycopy(DataConst.APP_FLAG, 0, f, 16, DataConst.APP_FLAG.length);
        DataConverter.intToBytes(f, 24, body.length);
        DataConverter.intToBytes(f, 28, type);
        System.arraycopy(body, 0, f, 32, body.length);
        // The MD5 goes into bytes 0..15 last, because it is computed over everything from byte 16,
        // including the body already copied in.
        System.arraycopy(DataConverter.getMD5Hash(f, 16, f.length - 16), 0, f, 0, 16);
        return f;
    }

    /**
     * Skips queued requests of other types. It throws only once a single 10 s poll comes back
     * empty, so a steady stream of other types can stretch the total wait past 10 s.
     */
    private static NetBoxMsgBuf next(BlockingQueue<NetBoxMsgBuf> requests, MsgKeyId type) throws Exception {
        for (NetBoxMsgBuf m; (m = requests.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (m.getType() == type) return m;
        }
        throw new AssertionError("no " + type + " request");
    }

    @Test
    public void requestsCarryTheChosenSettingsAndRepliesComeOutOnceAsBroadcasts() throws Exception {
        BlockingQueue<NetBoxMsgBuf> requests = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port. It is bound to loopback with a backlog of 1,
        // since only the manager connects.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A one-element array lets the lambda publish the stream to the test thread. It is also
        // the lock that keeps the two threads' frames whole.
        OutputStream[] link = new OutputStream[1];
        // the box: handshake, then ACK and keep every request
        Thread box = new Thread(() -> {
            try (Socket s = server.accept()) {
                synchronized (link) {
                    link[0] = s.getOutputStream();
                    // The handshake (type 2, empty body) is written before any request is read, so
                    // connect can complete.
                    link[0].write(frame(2, new byte[0]));
                }
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] header = new byte[32];
                while (true) {
                    in.readFully(header);
                    byte[] body = new byte[FrameHeader.getDataLength(header)];
                    in.readFully(body);
                    // The body is read even for skipped frames so the stream stays aligned on the
                    // next header. Only type 10086 frames are acknowledged and parsed as requests.
                    if (FrameHeader.getType(header) != 10086) continue;
                    synchronized (link) {
                        // The ACK (type 0, empty body) goes out before the request is queued.
                        link[0].write(frame(0, new byte[0]));
                    }
                    requests.put(NetBoxMsgBuf.parseFrom(body));
                }
            } catch (Exception end) {
                // link closed
            }
        });
        box.start();
        CommunicationManager manager = CommunicationManager.getInstance();
        // port is static, so it must be set before connect to reach this server. The finally block
        // puts it back.
        CommunicationManager.port = server.getLocalPort();
        try {
            manager.connect("127.0.0.1");

            // This mutates the eRJ45_2 current setting held by the shared UserSettings singleton
            // in place; send_ethPortIPSetup builds its request from these fields.
            PortIPSetting ip = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(TestPortId.eRJ45_2).currentSetting;
            ip.mode = 0;
            ip.ipAddress = 1;
            ip.localIP = "10.1.2.3";
            ip.subnet = "255.255.0.0";
            ip.gateway = "10.1.0.1";
            ip.dnsPrimaryOn = true;
            ip.dnsSecondaryOn = false;
            assertTrue(manager.send_ethPortIPSetup(TestPortId.eRJ45_2));
            NetBoxMsgBuf sent = next(requests, MsgKeyId.eCmdCommon_ipv4setup_proto);
            assertEquals(TestPortId.eRJ45_2, sent.getPortId());
            // 32 characters matches the "%016d%016d" uuid shape used for the replies below.
            assertEquals(32, sent.getUuid().length());
            // The test expects mode 0 to go out as the static type and dnsPrimaryOn = true as
            // withDns 1.
            assertEquals(NetboxMsgIP.proto_eipv4_setup_type.proto_eIPV4_type_static, sent.getIpV4Setup().getIpsetupType());
            assertEquals("10.1.2.3", sent.getIpV4Setup().getIpAddr());
            assertEquals("255.255.0.0", sent.getIpV4Setup().getIpMask());
            assertEquals("10.1.0.1", sent.getIpV4Setup().getGwAddr());
            assertEquals(1, sent.getIpV4Setup().getWithDns());

            VperfTestSetting vperf = new VperfTestSetting();
            vperf.serverIP = "10.1.0.9";
            vperf.serverPort = 5300;
            vperf.streamNum = 8;
            vperf.bandwidthUnit = 1;
            vperf.bandwidthValue = 500;
            manager.send_ethVperfTestStartProto(vperf, TestPortId.eRJ45_1, false);
            sent = next(requests, MsgKeyId.ethVPerfStart_proto);
            assertEquals("10.1.0.9", sent.getVPerfSetup().getServerIp());
            assertEquals(5300, sent.getVPerfSetup().getTcpPort());
            assertEquals(8, sent.getVPerfSetup().getStreamNum());
            // 500 Mbps on a port without link (1000M) is sent as 0.5 * 100000
            assertEquals(50000, sent.getVPerfSetup().getBandwidthValue());

            List<NetBoxMsgBuf> heard = new ArrayList<>();
            // The receiver is registered before any reply is written so none is missed. It
            // collects the "msg" extra of each "eRetCommonIpv4SetupProto" broadcast.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heard.add((NetBoxMsgBuf) intent.getSerializableExtra("msg"));
                }
            }, new IntentFilter("eRetCommonIpv4SetupProto"));
            // n and n + 1 give two distinct 32-digit uuids. Because n stays below 10^9, the first
            // field always fits in 16 digits: n = 42 gives 0000000000000042 followed by sixteen
            // zeros.
            int n = new Random().nextInt(1000000000);
            byte[] first = reply(String.format("%016d%016d", n, 0), "10.1.2.3");
            // All four frames go out in one locked block, so no ACK from the box thread lands
            // between them.
            synchronized (link) {
                byte[] other = frame(10087, new byte[5]);
                other[16] = 'X'; // another application's frame: dropped whole, payload too
                link[0].write(other);
                // The same reply is sent twice but must be heard once; the size check below
                // expects exactly two broadcasts from three valid frames.
                link[0].write(frame(10087, first));
                link[0].write(frame(10087, first));
                link[0].write(frame(10087, reply(String.format("%016d%016d", n + 1, 0), "10.1.2.4")));
            }
            // Robolectric delivers the broadcasts on the main looper only when it is idled. The
            // loop idles it until two broadcasts arrive or 10 s pass, and a late third broadcast
            // would go unnoticed.
            for (long end = System.currentTimeMillis() + 10000; heard.size() < 2 && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(2, heard.size());
            assertEquals("10.1.2.3", heard.get(0).getIpv4Result().getIpAddr());
            assertEquals("10.1.2.4", heard.get(1).getIpv4Result().getIpAddr());
        } finally {
            // Closing the server and the link makes the box thread's blocking read throw, which
            // ends that thread.
            manager.disconnect();
            server.close();
            CommunicationManager.port = 6202;
        }
    }

    /**
     * Serializes an eRetCommon_ipv4setup_proto message for eRJ45_2 carrying the given uuid and
     * address; it becomes the body of a type 10087 frame.
     */
    private static byte[] reply(String uuid, String address) {
        return NetBoxMsgBuf.newBuilder().setType(MsgKeyId.eRetCommon_ipv4setup_proto).setPortId(TestPortId.eRJ45_2)
                .setUuid(uuid).setIpv4Result(NetboxMsgIP.proto_stIPC_IPV4_result.newBuilder().setIpAddr(address))
                .build().toByteArray();
    }
}
