package standin.box;

import com.rennebex.netbox.Model.st_ResultDirectory;
import com.rennebex.netbox.Model.st_ResultFile;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the NetBox test box: its result-file service on TCP 10002, the one PlatformManager
 * uses, over the same link protocol (Link). A save request (0x1024 V-PERF, 0x1026 loopback)
 * carries an st_ResultDetailInfo record; the box writes the report of its last run of that test
 * from it, as an HTML page "<name>.html" and an XML file named "<name>", and sends them back:
 * the folder info (0x1021), then each file as blocks (0x1022) ending with a finish (0x1023),
 * every block an st_ResultFile header followed by data.
 */
final class ResultFileService {

    static final int FOLDER_INFO = 0x1021;
    static final int FILE_BLOCK = 0x1022;
    static final int FILE_FINISH = 0x1023;
    static final int SAVE_VPERF = 0x1024;
    static final int SAVE_LOOPBACK = 0x1026;
    private static final int BLOCK = 60000;

    private final NetBoxStandIn box;
    private final ServerSocket server;
    private final List<Link> links = new ArrayList<>();

    ResultFileService(NetBoxStandIn box, ServerSocket server) {
        this.box = box;
        this.server = server;
        Thread t = new Thread(this::acceptLoop, "box-10002");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "box-10002-send");
                    t.setDaemon(true);
                    return t;
                });
                Link[] link = new Link[1];
                link[0] = new Link(s, new Link.Handler() {
                    @Override
                    public void onFrame(int type, byte[] body) {
                        if (type == SAVE_VPERF || type == SAVE_LOOPBACK) {
                            exec.execute(() -> sendReport(link[0], type, body));
                        }
                    }

                    @Override
                    public void onClosed() {
                        exec.shutdownNow();
                        synchronized (links) {
                            links.remove(link[0]);
                        }
                    }
                }, "box-10002-read");
                synchronized (links) {
                    links.add(link[0]);
                }
                link[0].sendConnected();
            } catch (IOException e) {
                if (server.isClosed()) {
                    break;
                }
            }
        }
    }

    private void sendReport(Link link, int type, byte[] info) {
        String name = text(info, 0, 256);
        String[][] details = {
                {"Name", name}, {"Job ID", text(info, 256, 22)}, {"Location", text(info, 278, 32)},
                {"Comment", text(info, 310, 32)}, {"Account ID", text(info, 342, 22)},
                {"GPS", text(info, 396, 20) + " " + text(info, 416, 20) + " " + text(info, 436, 20)},
                {"Client", text(info, 456, 128)}, {"Serial number", NetBoxStandIn.SERIAL},
                {"Saved", box.now()}};
        boolean vperf = type == SAVE_VPERF;
        List<String[]> rows = new ArrayList<>(Arrays.asList(details));
        List<String[]> results = vperf ? box.lastVperfRows : box.lastLoopbackRows;
        if (results == null) {
            rows.add(new String[]{"Result", "no test has run"});
        } else {
            rows.addAll(results);
        }
        String title = vperf ? "V-PERF" : "Loopback";

        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(name)).append("</title></head><body><h1>").append(title)
                .append(" result</h1><table border=\"1\">\n");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\r\n<data type=\"").append(title)
                .append("\" version=\"1.0\">\r\n");
        for (String[] row : rows) {
            html.append("<tr><th>").append(escape(row[0])).append("</th><td>").append(escape(row[1])).append("</td></tr>\n");
            xml.append("<item name=\"").append(escape(row[0])).append("\" value=\"").append(escape(row[1])).append("\"/>\r\n");
        }
        html.append("</table></body></html>\n");
        xml.append("</data>\r\n");

        st_ResultDirectory dir = new st_ResultDirectory();
        dir.szDirName = name;
        dir.nResultType = type;
        dir.nFileCount = 2;
        link.send(FOLDER_INFO, dir.getBytes());
        sendFile(link, name, name + ".html", html.toString().getBytes(StandardCharsets.UTF_8));
        sendFile(link, name, name, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(Link link, String folder, String file, byte[] data) {
        int index = 0;
        int offset = 0;
        do {
            int len = Math.min(BLOCK, data.length - offset);
            boolean last = offset + len >= data.length;
            st_ResultFile head = new st_ResultFile();
            head.szFolderName = folder;
            head.szFileName = file;
            head.nBlockIndex = index++;
            head.nBlockLength = len;
            byte[] h = head.getBytes();
            byte[] body = Arrays.copyOf(h, h.length + len);
            System.arraycopy(data, offset, body, h.length, len);
            link.send(last ? FILE_FINISH : FILE_BLOCK, body);
            offset += len;
        } while (offset < data.length);
    }

    private static String text(byte[] b, int off, int len) {
        if (b.length < off + len) {
            return "";
        }
        int end = off;
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.UTF_8).trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    void close() {
        NetBoxStandIn.closeQuietly(server);
        List<Link> open;
        synchronized (links) {
            open = new ArrayList<>(links);
        }
        for (Link l : open) {
            l.close();
        }
    }
}
