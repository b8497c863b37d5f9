package standin.box;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the NetBox test box: the discovery answer on UDP 11100 to SearchDevice. A request
 * is the 40-byte "V100CAST" frame (sender address text at 12, reply port big-endian at 32, flag
 * 1 at 36); the box answers the sender alone, at that port, with the same head carrying its own
 * address and flag 2, followed by "NetBox,<serial>". It never broadcasts. Subnet broadcasts
 * reach only a socket bound to the wildcard address, so for an address other than loopback it
 * listens on the wildcard address (meant for a network namespace of its own).
 */
final class DiscoveryService {

    private final NetBoxStandIn box;
    private final DatagramSocket socket;

    DiscoveryService(NetBoxStandIn box, int port) throws IOException {
        this.box = box;
        InetAddress bind = box.address.isLoopbackAddress() ? box.address : null;
        socket = new DatagramSocket(bind == null ? new InetSocketAddress(port) : new InetSocketAddress(bind, port));
        Thread t = new Thread(this::loop, "box-11100");
        t.setDaemon(true);
        t.start();
    }

    private void loop() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] d = p.getData();
                if (p.getLength() < 40 || !new String(d, 0, 8, StandardCharsets.US_ASCII).equals("V100CAST") || d[36] != 1) {
                    continue;
                }
                int port = ((d[32] & 0xff) << 24) | ((d[33] & 0xff) << 16) | ((d[34] & 0xff) << 8) | (d[35] & 0xff);
                if (port <= 0 || port > 65535) {
                    port = p.getPort();
                }
                byte[] sn = ("NetBox," + NetBoxStandIn.SERIAL).getBytes(StandardCharsets.US_ASCII);
                byte[] reply = new byte[40 + sn.length];
                System.arraycopy(d, 0, reply, 0, 12);
                byte[] ip = box.ip.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(ip, 0, reply, 12, Math.min(ip.length, 20));
                System.arraycopy(d, 32, reply, 32, 4);
                reply[36] = 2;
                System.arraycopy(sn, 0, reply, 40, sn.length);
                socket.send(new DatagramPacket(reply, reply.length, p.getAddress(), port));
            } catch (IOException e) {
                if (socket.isClosed()) {
                    break;
                }
            }
        }
    }

    void close() {
        socket.close();
    }
}
