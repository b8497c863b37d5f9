/*
 * Stand-in for the maker's RServer management server, which can't be had. Written from the app's
 * side of the traffic (RServerManager, RServerSoftwareManager, the RServer*Fragment screens, the
 * Model st_* structures and com.selnovio.network.Client), for tests and local runs only.
 *
 * It listens on 127.0.0.1 only: port 33001 (register, check, results, profiles) and port 10001
 * (software); both ports answer every message handled here. The framing is the Client's: a 32-byte header
 * (MD5 of bytes 16.. in 0-15, "CX180" flag in 16-23, body length in 24-27, type in 28-31, ints
 * little-endian), a type 2 frame sent on accept as the handshake, each data frame answered with a
 * bodyless type 0 (ACK, hash of that frame) or type 1 (NAK, resend) frame. No encryption. The
 * stand-in waits for the app's ACK after each frame it sends, and resends on a NAK.
 *
 * State under the root folder:
 *   registrations/SERIAL  the st_RserverDeviceInfoExt bytes of the last register (pending)
 *   approvals/SERIAL      approval of SERIAL (approve(), or any file put there); optional lines:
 *                         region, district, system (the org chart sent with the check)
 *   results/FOLDER/FILE   uploaded result files
 *   profiles/NAME         type 580 profile (the JSON that VeTestSetting(JSONObject) reads);
 *   profiles/TYPE/NAME    profile of another type; names up to 31 bytes
 *   software/VERSION      the software image, its file name being its version (last by name wins)
 */
package standin.rserver;

import com.rennebex.netbox.Model.TestsetSwinfoStatus;
import com.rennebex.netbox.Model.st_AdminSetting;
import com.rennebex.netbox.Model.st_CoreProfileInfo;
import com.rennebex.netbox.Model.st_CurrentVersion;
import com.rennebex.netbox.Model.st_OrgChartInfo;
import com.rennebex.netbox.Model.st_OrgChartStatus;
import com.rennebex.netbox.Model.st_ProfileFile;
import com.rennebex.netbox.Model.st_ProfileInfo;
import com.rennebex.netbox.Model.st_ResultFile_RServer;
import com.rennebex.netbox.Model.st_RserverDeviceInfoExt;
import com.rennebex.netbox.Model.st_SyncServerInfo;
import com.rennebex.netbox.Model.st_TestsetAllCheckInfo.DeviceStatus;
import com.rennebex.netbox.Model.st_TestsetSWinfo;
import com.selnovio.common.DataConverter;
import com.selnovio.network.DataConst;
import com.selnovio.network.DefinedMessages;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RServerStandIn {

    // message ids, named as in RServerManager / RServerSoftwareManager
    static final int eTestsetSWverionInfo = 0x11, eTestsetSWinfo = 0x12, eTestsetSWBLK = 0x13, eTestsetSWEND = 0x14;
    static final int eFolderInfo = 0x21, eFileBlock = 0x22, eFileFinish = 0x23;
    static final int eUnRegistTarget = 0x2B, eRegistResult = 0x2D, eUnRegistResult = 0x2E;
    static final int eGetProfileInfo = 0x31, eGetProfileFile = 0x32, eProfileInfo = 0x33, eProfileInfoEnd = 0x34;
    static final int eProfileFileBlk = 0x35, eProfileFileEnd = 0x36;
    static final int eCheckAll = 0x1002C, eRegisterTarget = 0x1002F;

    static final int PROFILE_VTEST = 580; // RServerManager.ProfileType.vtest1g
    static final int BLOCK = 60 * 1024; // the app's upload block; used for every block sent too
    static final int HEADER = 32;

    public String serverName = "RServer stand-in";
    public String serverLocation = "127.0.0.1";

    private final File root;
    private final int[] ports;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    public RServerStandIn(File root) {
        this(root, 33001, 10001);
    }

    public RServerStandIn(File root, int port, int softwarePort) {
        this.root = root;
        this.ports = new int[]{port, softwarePort};
    }

    public synchronized void start() throws IOException {
        for (int port : ports) {
            ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            listeners.add(listener);
            daemon(() -> {
                while (!listener.isClosed()) {
                    try {
                        Socket socket = listener.accept();
                        sockets.add(socket);
                        daemon(() -> serve(socket));
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            });
        }
    }

    public synchronized void stop() {
        for (ServerSocket listener : listeners) {
            closeQuietly(listener);
        }
        listeners.clear();
        for (Socket socket : sockets) {
            closeQuietly(socket);
        }
        sockets.clear();
    }

    /** Approves the registration of serial, with no org chart. */
    public void approve(String serial) throws IOException {
        approve(serial, "", "", "");
    }

    /** Approves the registration of serial (now or when it registers) with this org chart. */
    public void approve(String serial, String region, String district, String system) throws IOException {
        File file = entry("approvals", serial);
        if (file == null) {
            throw new IllegalArgumentException("bad serial: " + serial);
        }
        Files.write(file.toPath(), Arrays.asList(region, district, system));
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : ".");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 33001;
        int softwarePort = args.length > 2 ? Integer.parseInt(args[2]) : 10001;
        new RServerStandIn(root, port, softwarePort).start();
        System.out.println("RServer stand-in on 127.0.0.1:" + port + " and :" + softwarePort + ", root " + root.getAbsolutePath());
        new CountDownLatch(1).await();
    }

    // ---- connection and framing ----

    /** One accepted connection: frames out go whole, one at a time; ACK/NAK types in go to acks. */
    private static final class Link {
        final OutputStream out;
        final BlockingQueue<Integer> acks = new LinkedBlockingQueue<>();

        Link(Socket socket) throws IOException {
            out = socket.getOutputStream();
        }

        synchronized void write(byte[] frame) throws IOException {
            out.write(frame);
            out.flush();
        }

        /** Sends a data frame and waits for the app's ACK, as Client.send does; a NAK resends it. */
        boolean send(int type, byte[] body) throws IOException, InterruptedException {
            byte[] frame = frame(type, body, null);
            acks.clear();
            for (int tries = 0; tries < 3; tries++) {
                write(frame);
                Integer reply = acks.poll(DataConst.NORMAL_TIME_OUT, TimeUnit.MILLISECONDS);
                if (reply == null) {
                    return false;
                }
                if (reply == DefinedMessages.MSG_DATA_CORRECT) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Header plus body; hash null: MD5 of header bytes 16-31 and the body, as Client.send makes it. */
    static byte[] frame(int type, byte[] body, byte[] hash) {
        int length = body == null ? 0 : body.length;
        byte[] frame = new byte[HEADER + length];
        System.arraycopy(DataConst.APP_FLAG, 0, frame, 16, DataConst.APP_FLAG.length);
        DataConverter.intToBytes(frame, 24, length);
        DataConverter.intToBytes(frame, 28, type);
        if (length > 0) {
            System.arraycopy(body, 0, frame, HEADER, length);
        }
        if (hash == null) {
            hash = DataConverter.getMD5Hash(frame, 16, frame.length - 16);
        }
        System.arraycopy(hash, 0, frame, 0, 16);
        return frame;
    }

    private void serve(Socket socket) {
        ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });
        try {
            Link link = new Link(socket);
            InputStream in = socket.getInputStream();
            link.write(frame(DefinedMessages.MSG_CONNECT, null, null));
            byte[] header = new byte[HEADER];
            while (true) {
                readFully(in, header);
                // like Client: a frame with another flag is dropped with its payload
                if (!Arrays.equals(Arrays.copyOfRange(header, 16, 16 + DataConst.APP_FLAG.length), DataConst.APP_FLAG)) {
                    in.skipNBytes(Math.max(0, DataConverter.bytesToInt(header, 24)));
                    continue;
                }
                int length = DataConverter.bytesToInt(header, 24);
                int type = DataConverter.bytesToInt(header, 28);
                if (length < 0) {
                    break;
                }
                byte[] body = new byte[length];
                readFully(in, body);
                if (type == DefinedMessages.MSG_DATA_CORRECT || type == DefinedMessages.MSG_DATA_ERROR) {
                    link.acks.offer(type);
                    continue;
                }
                if (type == DefinedMessages.MSG_CONNECT) {
                    continue;
                }
                byte[] hashed = new byte[16 + length];
                System.arraycopy(header, 16, hashed, 0, 16);
                System.arraycopy(body, 0, hashed, 16, length);
                byte[] hash = DataConverter.getMD5Hash(hashed, 0, hashed.length);
                if (Arrays.equals(hash, Arrays.copyOf(header, 16))) {
                    link.write(frame(DefinedMessages.MSG_DATA_CORRECT, null, hash));
                    worker.execute(() -> handle(link, type, body));
                } else {
                    link.write(frame(DefinedMessages.MSG_DATA_ERROR, null, Arrays.copyOf(header, 16)));
                }
            }
        } catch (IOException e) {
            // the app disconnected, or stop()
        } finally {
            worker.shutdownNow();
            closeQuietly(socket);
            sockets.remove(socket);
        }
    }

    private void handle(Link link, int type, byte[] body) {
        try {
            switch (type) {
                case eRegisterTarget:
                    link.send(eRegistResult, DataConverter.intToBytes(register(body) ? 0 : 1));
                    break;
                case eUnRegistTarget:
                    link.send(eUnRegistResult, DataConverter.intToBytes(unregister(body) ? 0 : 1));
                    break;
                case eCheckAll:
                    link.send(eCheckAll, checkAll(body));
                    break;
                case eFolderInfo:
                    File folder = entry("results", text(body, 0, 32));
                    if (folder != null) {
                        folder.mkdirs();
                    }
                    break;
                case eFileBlock:
                case eFileFinish:
                    storeBlock(body, type == eFileFinish);
                    break;
                case eGetProfileInfo:
                    sendProfileList(link);
                    break;
                case eGetProfileFile:
                    sendProfile(link, text(body, 0, 32), DataConverter.bytesToInt(body, 32));
                    break;
                case eTestsetSWverionInfo:
                    sendSoftware(link, text(body, 4, 128));
                    break;
                default:
                    System.err.println(String.format("RServer stand-in: unknown type 0x%x", type));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            System.err.println("RServer stand-in: type " + type + ": " + e);
        }
    }

    // ---- registrations ----

    private boolean register(byte[] body) throws IOException {
        File file = entry("registrations", text(body, 1, 16));
        if (file == null || body.length < st_RserverDeviceInfoExt.size) {
            return false;
        }
        Files.write(file.toPath(), Arrays.copyOf(body, st_RserverDeviceInfoExt.size));
        return true;
    }

    /** Drops the registration and its approval; fails for a device that isn't registered. */
    private boolean unregister(byte[] body) throws IOException {
        String serial = text(body, 1, 16);
        File file = entry("registrations", serial);
        if (file == null || !file.delete()) {
            return false;
        }
        entry("approvals", serial).delete();
        return true;
    }

    /**
     * The check reply laid out as st_TestsetAllCheckInfo.load reads it: status byte, 3 pad bytes,
     * then the server info, device info, admin setting, lock byte, version, org chart status and
     * org chart.
     */
    private byte[] checkAll(byte[] body) throws IOException {
        String serial = text(body, 1, 16);
        File registration = entry("registrations", serial);
        byte[] device = body;
        DeviceStatus status = DeviceStatus.Unregistered;
        st_OrgChartInfo orgChart = new st_OrgChartInfo();
        st_OrgChartStatus orgChartStatus = new st_OrgChartStatus();
        if (registration != null && registration.isFile()) {
            device = Files.readAllBytes(registration.toPath());
            status = DeviceStatus.RegisteredUnauthorized;
            File approval = entry("approvals", serial);
            if (approval.isFile()) {
                status = DeviceStatus.RegisteredAuthorized;
                List<String> lines = Files.readAllLines(approval.toPath());
                orgChart.szRegion = lines.size() > 0 ? lines.get(0) : "";
                orgChart.szDistrict = lines.size() > 1 ? lines.get(1) : "";
                orgChart.szSystem = lines.size() > 2 ? lines.get(2) : "";
                boolean hasChart = !(orgChart.szRegion + orgChart.szDistrict + orgChart.szSystem).isEmpty();
                orgChartStatus.status = (char) (hasChart ? 1 : 0);
            }
        }
        st_SyncServerInfo serverInfo = new st_SyncServerInfo();
        serverInfo.szServerName = serverName;
        serverInfo.szServerLocation = serverLocation;
        serverInfo.nArrDate = dateFields(System.currentTimeMillis());
        st_AdminSetting admin = new st_AdminSetting();
        admin.strMessage = "";
        st_CurrentVersion version = new st_CurrentVersion();
        File image = softwareImage();
        version.CurrentVersion = image == null ? "" : image.getName();

        byte[] reply = new byte[4 + st_SyncServerInfo.size + st_RserverDeviceInfoExt.size + st_AdminSetting.size
                + 1 + st_CurrentVersion.size + st_OrgChartStatus.size + st_OrgChartInfo.size];
        reply[0] = (byte) status.ordinal();
        int at = put(reply, 4, serverInfo.getSyncServerInfoToByte());
        at = put(reply, at, Arrays.copyOf(device, st_RserverDeviceInfoExt.size));
        at = put(reply, at, admin.getAdminSettingToByte());
        reply[at++] = 0; // LockRegistration
        at = put(reply, at, version.getCurrentVersionToByte());
        at = put(reply, at, orgChartStatus.getOrgChartStatusToByte());
        put(reply, at, orgChart.getOrgChartInfoToByte());
        return reply;
    }

    // ---- results ----

    /** A st_ResultFile_RServer header then the block, written at nBlockIndex * 60 KiB. */
    private void storeBlock(byte[] body, boolean last) throws IOException {
        st_ResultFile_RServer block = st_ResultFile_RServer.load(body);
        File folder = entry("results", block.szFolderName);
        if (folder == null || !isName(block.szFileName) || block.nBlockIndex < 0 || block.nBlockLength < 0
                || body.length < st_ResultFile_RServer.size + block.nBlockLength) {
            System.err.println("RServer stand-in: bad result block " + block.szFolderName + "/" + block.szFileName);
            return;
        }
        folder.mkdirs();
        long offset = (long) block.nBlockIndex * BLOCK;
        try (RandomAccessFile file = new RandomAccessFile(new File(folder, block.szFileName), "rw")) {
            file.seek(offset);
            file.write(body, st_ResultFile_RServer.size, block.nBlockLength);
            if (last) {
                file.setLength(offset + block.nBlockLength);
            }
        }
    }

    // ---- profiles ----

    private List<st_CoreProfileInfo> profiles() {
        List<st_CoreProfileInfo> list = new ArrayList<>();
        File[] files = new File(root, "profiles").listFiles();
        if (files == null) {
            return list;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile()) {
                addProfile(list, file, PROFILE_VTEST);
            } else if (file.getName().matches("\\d+")) {
                File[] typed = file.listFiles(File::isFile);
                Arrays.sort(typed);
                for (File one : typed) {
                    addProfile(list, one, Integer.parseInt(file.getName()));
                }
            }
        }
        return list;
    }

    private static void addProfile(List<st_CoreProfileInfo> list, File file, int type) {
        // the name field is 32 bytes and the app wants a zero after the name
        if (file.getName().getBytes(StandardCharsets.ISO_8859_1).length > 31) {
            System.err.println("RServer stand-in: profile name too long, skipped: " + file.getName());
            return;
        }
        st_CoreProfileInfo info = new st_CoreProfileInfo();
        info.szName = file.getName();
        info.nType = type;
        info.nSize = (int) file.length();
        info.nArrDate = dateFields(file.lastModified());
        list.add(info);
    }

    /**
     * Pages of up to 100 st_CoreProfileInfo: full pages as eProfileInfo (the app reads all 100
     * slots of those), the last page as eProfileInfoEnd with its count.
     */
    private void sendProfileList(Link link) throws IOException, InterruptedException {
        List<st_CoreProfileInfo> list = profiles();
        int sent = 0;
        do {
            int count = Math.min(100, list.size() - sent);
            st_ProfileInfo page = new st_ProfileInfo();
            page.nCount = count;
            for (int i = 0; i < 100; i++) {
                page.ArrInfo[i] = i < count ? list.get(sent + i) : new st_CoreProfileInfo();
            }
            sent += count;
            if (!link.send(sent < list.size() ? eProfileInfo : eProfileInfoEnd, page.getProfileInfoToByte())) {
                return;
            }
        } while (sent < list.size());
    }

    /**
     * st_ProfileFile header plus one 60 KiB block slot per frame: eProfileFileBlk frames carry
     * nIndex and the file length, the eProfileFileEnd frame the last block's index and length
     * (its slot zero-padded, since the app places it at slot length * nIndex). A missing profile
     * gets an eProfileFileEnd of length -1.
     */
    private void sendProfile(Link link, String name, int type) throws IOException, InterruptedException {
        File file = null;
        if (isName(name)) {
            File folder = new File(root, "profiles");
            file = new File(type == PROFILE_VTEST ? folder : new File(folder, Integer.toString(type)), name);
        }
        st_ProfileFile header = new st_ProfileFile();
        header.szName = name;
        header.nType = type;
        if (file == null || !file.isFile()) {
            header.nLength = -1;
            link.send(eProfileFileEnd, header.getBytes());
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int index = 0;
        while (data.length - index * BLOCK > BLOCK) {
            header.nIndex = index;
            header.nLength = data.length;
            if (!link.send(eProfileFileBlk, slot(header, data, index * BLOCK, BLOCK))) {
                return;
            }
            index++;
        }
        header.nIndex = index;
        header.nLength = data.length - index * BLOCK;
        link.send(eProfileFileEnd, slot(header, data, index * BLOCK, header.nLength));
    }

    private static byte[] slot(st_ProfileFile header, byte[] data, int from, int length) {
        byte[] body = new byte[st_ProfileFile.size + BLOCK];
        System.arraycopy(header.getBytes(), 0, body, 0, st_ProfileFile.size);
        System.arraycopy(data, from, body, st_ProfileFile.size, length);
        return body;
    }

    // ---- software ----

    private File softwareImage() {
        File[] files = new File(root, "software").listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[files.length - 1];
    }

    /**
     * eTestsetSWinfo (st_TestsetSWinfo: status, time, length, MD5), then the image as raw
     * eTestsetSWBLK blocks and a last eTestsetSWEND block. The app sizes its buffer from a BLK,
     * so an image of one block goes as a BLK of its first half and an END of the rest.
     */
    private void sendSoftware(Link link, String version) throws IOException, InterruptedException {
        File image = softwareImage();
        byte[] info = new byte[st_TestsetSWinfo.size];
        if (image == null || !image.getName().equals(version)) {
            DataConverter.intToBytes(info, 0, TestsetSwinfoStatus.VersionCantFind.ordinal());
            link.send(eTestsetSWinfo, info);
            return;
        }
        byte[] data = Files.readAllBytes(image.toPath());
        DataConverter.intToBytes(info, 0, TestsetSwinfoStatus.FineToUpgrade.ordinal());
        DataConverter.intToBytes(info, 4, (int) (image.lastModified() / 1000));
        DataConverter.intToBytes(info, 8, data.length);
        System.arraycopy(DataConverter.getMD5Hash(data, 0, data.length), 0, info, 12, 16);
        if (!link.send(eTestsetSWinfo, info)) {
            return;
        }
        int tail = (data.length - 1) % BLOCK + 1;
        if (tail == data.length) {
            tail -= data.length / 2;
        }
        for (int from = 0; from < data.length - tail; from += BLOCK) {
            int to = Math.min(from + BLOCK, data.length - tail);
            if (!link.send(eTestsetSWBLK, Arrays.copyOfRange(data, from, to))) {
                return;
            }
        }
        link.send(eTestsetSWEND, Arrays.copyOfRange(data, data.length - tail, data.length));
    }

    // ---- helpers ----

    /** root/dir/name, dir created; null when name is no plain file name. */
    private File entry(String dir, String name) {
        if (!isName(name)) {
            return null;
        }
        File folder = new File(root, dir);
        folder.mkdirs();
        return new File(folder, name);
    }

    private static boolean isName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /** A zero-ended string in a fixed field, one byte a char as the app writes them. */
    private static String text(byte[] buf, int from, int size) {
        int end = from;
        while (end < Math.min(from + size, buf.length) && buf[end] != 0) {
            end++;
        }
        return new String(buf, from, end - from, StandardCharsets.ISO_8859_1);
    }

    /** Year, month, day, hour, minute, second in local time, as the app's nArrDate. */
    private static int[] dateFields(long millis) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        return new int[]{t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()};
    }

    private static int put(byte[] to, int at, byte[] part) {
        System.arraycopy(part, 0, to, at, part.length);
        return at + part.length;
    }

    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int done = 0;
        while (done < buf.length) {
            int n = in.read(buf, done, buf.length - done);
            if (n < 0) {
                throw new EOFException();
            }
            done += n;
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "rserver-standin");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
