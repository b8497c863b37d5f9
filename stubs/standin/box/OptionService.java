package standin.box;

import com.rennebex.netbox.Model.FRAMEHEAD;
import com.selnovio.common.DataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the NetBox test box: option activation on TCP 11000, as OptionManager uses it.
 * The app sends an 85-byte request (a 72-byte FRAMEHEAD and the option index with its code) and
 * closes its output; the box answers with a FRAMEHEAD and one return code. Options are a
 * licence, so every code is refused: the answer is always 0x09, "invalid code". Each request's
 * option index and code are kept for the tests.
 */
final class OptionService {

    static final byte INVALID_CODE = 0x09;

    private final ServerSocket server;
    /** Each request received, as "<option index> <code>". */
    final List<String> requests = new CopyOnWriteArrayList<>();

    OptionService(ServerSocket server) {
        this.server = server;
        Thread t = new Thread(this::acceptLoop, "box-11000");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(5000);
                InputStream in = s.getInputStream();
                byte[] request = new byte[FRAMEHEAD.TOTAL_LENGTH + 13];
                int n = 0;
                while (n < request.length) {
                    int r = in.read(request, n, request.length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
                int end = FRAMEHEAD.TOTAL_LENGTH + 4;
                while (end < request.length && request[end] != 0) {
                    end++;
                }
                requests.add(DataConverter.bytesToInt(request, FRAMEHEAD.TOTAL_LENGTH) + " "
                        + new String(request, FRAMEHEAD.TOTAL_LENGTH + 4, end - FRAMEHEAD.TOTAL_LENGTH - 4, StandardCharsets.UTF_8));
                FRAMEHEAD head = new FRAMEHEAD();
                System.arraycopy("V100".getBytes(), 0, head.AppID, 0, 4);
                head.Dlen = 1;
                head.CType = request[66];
                head.Flag = 2;
                byte[] reply = new byte[FRAMEHEAD.TOTAL_LENGTH + 1];
                System.arraycopy(head.toBytes(), 0, reply, 0, FRAMEHEAD.TOTAL_LENGTH);
                reply[FRAMEHEAD.TOTAL_LENGTH] = INVALID_CODE;
                OutputStream out = s.getOutputStream();
                out.write(reply);
                out.flush();
            } catch (IOException e) {
                if (server.isClosed()) {
                    break;
                }
            }
        }
    }

    void close() {
        NetBoxStandIn.closeQuietly(server);
    }
}
