package standin.box;

import com.selnovio.common.DataConverter;
import com.selnovio.network.DataConst;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Stand-in for the NetBox test box: the box's end of the app's link protocol, the one that
 * com.selnovio.network.Client speaks (TCP 6202 and 10002). Every frame has a 32-byte header:
 * MD5 of bytes 16..end, the application flag "CX180" padded to 8 bytes, body length and type
 * (ints, little-endian as DataConverter writes them), then the body. Type 0 acknowledges a
 * frame (its hash field names it), 1 asks for a resend, 2 tells the client the connection is
 * established. Data frames are checked against their MD5 and answered with 0 or 1.
 */
final class Link {

    interface Handler {
        void onFrame(int type, byte[] body);

        void onClosed();
    }

    private static final int ACK_TIMEOUT_MS = 3000;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final Handler handler;
    private final Object ackLock = new Object();
    private final Object sendLock = new Object();
    private boolean acked;
    private byte[] lastSent;
    private volatile boolean closed;

    Link(Socket socket, Handler handler, String name) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
        this.handler = handler;
        Thread reader = new Thread(this::readLoop, name);
        reader.setDaemon(true);
        reader.start();
    }

    /** The type 2 frame the client waits for right after it connects. */
    void sendConnected() throws IOException {
        write(frame(2, new byte[0], null));
    }

    /**
     * Sends a data frame and waits up to 3 s for the client's acknowledgement, as Client.send
     * does from the other side. Returns whether it was acknowledged.
     */
    boolean send(int type, byte[] body) {
        synchronized (sendLock) {
            byte[] f = frame(type, body, null);
            synchronized (ackLock) {
                acked = false;
                lastSent = f;
            }
            try {
                write(f);
            } catch (IOException e) {
                close();
                return false;
            }
            long end = System.currentTimeMillis() + ACK_TIMEOUT_MS;
            synchronized (ackLock) {
                while (!acked && !closed) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    try {
                        ackLock.wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                return acked;
            }
        }
    }

    void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        synchronized (ackLock) {
            ackLock.notifyAll();
        }
        handler.onClosed();
    }

    boolean isClosed() {
        return closed;
    }

    private void readLoop() {
        byte[] header = new byte[32];
        try {
            while (!closed) {
                readFully(header);
                int length = DataConverter.bytesToInt(header, 24);
                int type = DataConverter.bytesToInt(header, 28);
                if (length < 0 || length > DataConst.MAX_SIZE_OF_PACKET) {
                    break;
                }
                byte[] body = new byte[length];
                readFully(body);
                if (!Arrays.equals(Arrays.copyOfRange(header, 16, 21), DataConst.APP_FLAG)) {
                    continue;
                }
                if (type == 0) {
                    synchronized (ackLock) {
                        acked = true;
                        ackLock.notifyAll();
                    }
                } else if (type == 1) {
                    byte[] again;
                    synchronized (ackLock) {
                        again = lastSent;
                    }
                    if (again != null) {
                        write(again);
                    }
                } else if (type != 2) {
                    byte[] tail = new byte[16 + length];
                    System.arraycopy(header, 16, tail, 0, 16);
                    System.arraycopy(body, 0, tail, 16, length);
                    byte[] hash = DataConverter.getMD5Hash(tail, 0, tail.length);
                    boolean good = Arrays.equals(hash, Arrays.copyOf(header, 16));
                    write(frame(good ? 0 : 1, new byte[0], Arrays.copyOf(header, 16)));
                    if (good) {
                        handler.onFrame(type, body);
                    }
                }
            }
        } catch (IOException ignored) {
        }
        close();
    }

    private void readFully(byte[] buf) throws IOException {
        int n = 0;
        while (n < buf.length) {
            int r = in.read(buf, n, buf.length - n);
            if (r < 0) {
                throw new EOFException();
            }
            n += r;
        }
    }

    private void write(byte[] f) throws IOException {
        synchronized (out) {
            out.write(f);
            out.flush();
        }
    }

    /** A frame of the given type; hash null means the frame's own MD5. */
    static byte[] frame(int type, byte[] body, byte[] hash) {
        byte[] f = new byte[32 + body.length];
        System.arraycopy(DataConst.APP_FLAG, 0, f, 16, DataConst.APP_FLAG.length);
        DataConverter.intToBytes(f, 24, body.length);
        DataConverter.intToBytes(f, 28, type);
        System.arraycopy(body, 0, f, 32, body.length);
        byte[] h = hash != null ? hash : DataConverter.getMD5Hash(f, 16, f.length - 16);
        System.arraycopy(h, 0, f, 0, 16);
        return f;
    }
}
