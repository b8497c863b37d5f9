package standin.box;

import com.google.protobuf.Descriptors;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgCom;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.NetBoxMsgBuf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgPort;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the NetBox test box device, which no machine here has. A plain program that
 * answers the app on one address (127.0.0.1 by default) the way the box does, with replies
 * computed from each request:
 * TCP 6202 the control link (ControlSession), TCP 10002 the result files (ResultFileService),
 * TCP 11000 option activation (OptionService, always "invalid code"), UDP 11100 the discovery
 * reply (DiscoveryService). Tests start and stop it in-process and use its hooks: the list of
 * requests received, setOption, remoteLoopUp/remoteLoopDown and the clock sync it got. It sends
 * nothing to anyone but the peers that contact it.
 */
public class NetBoxStandIn {

    static final String SERIAL = "NB1G4KX0001";
    static final String SOFTWARE_VERSION = "1.0.0";
    static final String PLATFORM_VERSION = "1.0";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The box's message counter: one per process, so ids never repeat for the app's window. */
    private static final AtomicLong COUNTER = new AtomicLong();

    /** What the box knows about one test port: the setup the app sent, and whether its IP is up. */
    static final class PortState {
        volatile NetboxMsgPort.proto_eth1GePortConfig config;
        volatile boolean ipUp;
    }

    final InetAddress address;
    final String ip;
    final String subnet;
    final String gateway;
    final String mac;
    private final int controlPort;
    private final int filePort;
    private final int optionPort;
    private final int discoveryPort;

    final PortState[] ports = new PortState[6];
    volatile boolean laserOn;
    volatile NetboxMsgFormat.TestPortId currentPort = NetboxMsgFormat.TestPortId.eRJ45_1;
    /** Rows of the last V-PERF and loopback runs, for the report files. */
    volatile List<String[]> lastVperfRows;
    volatile List<String[]> lastLoopbackRows;

    private final List<NetBoxMsgBuf> requests = new ArrayList<>();
    private final NetboxMsgCom.proto_stNetboxOption.Builder options = NetboxMsgCom.proto_stNetboxOption.newBuilder();
    private final Set<ControlSession> sessions = new CopyOnWriteArraySet<>();
    private final long startNanos = System.nanoTime();
    private volatile LocalDateTime clockSync;
    private volatile long clockSyncNanos;

    private ServerSocket controlServer;
    private ResultFileService fileService;
    private OptionService optionService;
    private DiscoveryService discoveryService;

    public NetBoxStandIn() throws IOException {
        this("127.0.0.1");
    }

    public NetBoxStandIn(String bindAddress) throws IOException {
        this(bindAddress, 6202, 10002, 11000, 11100);
    }

    public NetBoxStandIn(String bindAddress, int controlPort, int filePort, int optionPort, int discoveryPort)
            throws IOException {
        this.address = InetAddress.getByName(bindAddress);
        this.controlPort = controlPort;
        this.filePort = filePort;
        this.optionPort = optionPort;
        this.discoveryPort = discoveryPort;
        for (int i = 0; i < ports.length; i++) {
            ports[i] = new PortState();
        }
        byte[] a = address.getAddress();
        ip = address.getHostAddress();
        int prefix = 24;
        NetworkInterface nif = NetworkInterface.getByInetAddress(address);
        if (nif != null) {
            for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                if (ia.getAddress().equals(address)) {
                    prefix = ia.getNetworkPrefixLength();
                }
            }
        }
        int value = ((a[0] & 0xff) << 24) | ((a[1] & 0xff) << 16) | ((a[2] & 0xff) << 8) | (a[3] & 0xff);
        int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
        subnet = dotted(mask);
        gateway = dotted((value & mask) + 1);
        mac = String.format("02-4E-%02X-%02X-%02X-%02X", a[0], a[1], a[2], a[3]);
    }

    private static String dotted(int v) {
        return ((v >>> 24) & 0xff) + "." + ((v >>> 16) & 0xff) + "." + ((v >>> 8) & 0xff) + "." + (v & 0xff);
    }

    public synchronized void start() throws IOException {
        controlServer = new ServerSocket(controlPort, 10, address);
        fileService = new ResultFileService(this, new ServerSocket(filePort, 10, address));
        optionService = new OptionService(new ServerSocket(optionPort, 10, address));
        discoveryService = new DiscoveryService(this, discoveryPort);
        Thread t = new Thread(this::acceptLoop, "box-6202");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        closeQuietly(controlServer);
        for (ControlSession s : sessions) {
            s.close();
        }
        if (fileService != null) {
            fileService.close();
        }
        if (optionService != null) {
            optionService.close();
        }
        if (discoveryService != null) {
            discoveryService.close();
        }
    }

    private void acceptLoop() {
        ServerSocket server = controlServer;
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                ControlSession session = new ControlSession(this, s);
                sessions.add(session);
                session.start();
            } catch (IOException e) {
                break;
            }
        }
    }

    /** Whether an app holds the control link open. */
    public boolean isLinked() {
        return !sessions.isEmpty();
    }

    void removeSession(ControlSession s) {
        sessions.remove(s);
    }

    static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }

    static long nextCounter() {
        return COUNTER.incrementAndGet();
    }

    void record(NetBoxMsgBuf msg) {
        synchronized (requests) {
            requests.add(msg);
        }
    }

    /** Every request the control link received, parsed, oldest first. */
    public List<NetBoxMsgBuf> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Every option activation request received on 11000, oldest first, as "<option index> <code>". */
    public List<String> getOptionRequests() {
        return new ArrayList<>(optionService.requests);
    }

    /**
     * Turns one option flag of the OEM info on or off, for a test that runs behind that licence
     * gate, and pushes the new OEM info to a connected app. The name is the flag's field name,
     * with or without its "proto_netbox_option_" prefix, e.g. "1ge_loopback".
     */
    public void setOption(String name, boolean on) {
        Descriptors.Descriptor d = NetboxMsgCom.proto_stNetboxOption.getDescriptor();
        Descriptors.FieldDescriptor f = d.findFieldByName(name);
        if (f == null) {
            f = d.findFieldByName("proto_netbox_option_" + name);
        }
        if (f == null) {
            throw new IllegalArgumentException("no option " + name);
        }
        synchronized (options) {
            options.setField(f, on ? 1 : 0);
        }
        for (ControlSession s : sessions) {
            s.pushOemInfo();
        }
    }

    NetboxMsgCom.proto_stV300_OEMINFO_setting oemInfo() {
        NetboxMsgCom.proto_stNetboxOption flags;
        synchronized (options) {
            flags = options.build();
        }
        return NetboxMsgCom.proto_stV300_OEMINFO_setting.newBuilder()
                .setPlatformSoftwareVersion(PLATFORM_VERSION).setMacAddress(mac)
                .setSerialNumber(SERIAL).setSoftwareVersion(SOFTWARE_VERSION)
                .setBPlatformsoftwareversion(1).setBMacaddress(1).setBSerialnumber(1)
                .setBSoftwareversion(1).setBSpecialmark(0)
                .setIp(ip).setSubnet(subnet).setGateway(gateway)
                .setProtoNetboxOption(flags).build();
    }

    /** The battery runs down one percent a minute from 90 while the box is on, to 5 at least. */
    NetboxMsgCom.proto_stBatteryInfo battery() {
        long minutes = (System.nanoTime() - startNanos) / 60_000_000_000L;
        return NetboxMsgCom.proto_stBatteryInfo.newBuilder()
                .setBatteryPercent((int) Math.max(5, 90 - minutes)).setAcOn(0).build();
    }

    /** The app's clock sync: "yyyy-MM-dd HH:mm:ss". The box clock follows it from then on. */
    void syncClock(String text) {
        try {
            clockSync = LocalDateTime.parse(text.trim(), TIME);
            clockSyncNanos = System.nanoTime();
        } catch (DateTimeParseException ignored) {
        }
    }

    /** The last time the app synced the box clock to, or null. */
    public LocalDateTime getClockSync() {
        return clockSync;
    }

    String now() {
        LocalDateTime sync = clockSync;
        LocalDateTime t = sync == null ? LocalDateTime.now()
                : sync.plus(Duration.ofNanos(System.nanoTime() - clockSyncNanos));
        return t.format(TIME);
    }

    /**
     * The far end loops the box up: sends ethRetJDSULoopUp (jdsu) or the asymmetric loop-up
     * (ethRetAsymLoopUp, the app's remote loopback start) with the layer, and the box starts
     * looping traffic back and reporting loopback results.
     */
    public void remoteLoopUp(int layer, boolean jdsu) {
        for (ControlSession s : sessions) {
            s.remoteLoop(true, layer, jdsu);
        }
    }

    /** The far end loops the box down again: ethRetJDSULoopDown or ethRetAsymLoopDown. */
    public void remoteLoopDown(boolean jdsu) {
        for (ControlSession s : sessions) {
            s.remoteLoop(false, 0, jdsu);
        }
    }

    public static void main(String[] args) throws Exception {
        NetBoxStandIn box = new NetBoxStandIn(args.length > 0 ? args[0] : "127.0.0.1");
        box.start();
        System.out.println("NetBox stand-in on " + box.ip + ": TCP 6202, 10002, 11000, UDP 11100");
        Thread.currentThread().join();
    }
}
