package standin.box;

import com.google.protobuf.InvalidProtocolBufferException;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.NetBoxMsgBuf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP.proto_meas_step_type;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgLoopBack;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgPort;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVTest;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVTest.proto_NETGAUGE_AUTOTEST_STATUS;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVTest.proto_V300_FPGA_DN_STATUS;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVTest.proto_V300_FPGA_UP_STATUS;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.MsgKeyId.*;
import static com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP.proto_meas_step_type.*;

/**
 * Stand-in for the NetBox test box: one app connection to its control link on TCP 6202. Requests
 * come as link type 10086 carrying NetBoxMsgBuf; the box answers with type 10087, its own
 * counter in the first 16 digits of the uuid and the app's counter it answers in the last 16.
 * Right after connecting it pushes its OEM info. Replies are worked out from the request and the
 * box's port state, and go out on the session's own thread a few tens of ms apart; longer runs
 * (ping, V-Test transfers, the Ookla auto test, V-PERF, loopback) are a series of such steps
 * and are cancelled by their stop request or by a new FPGA load.
 */
final class ControlSession implements Link.Handler {

    private static final int REQUEST = 10086;
    private static final int REPLY = 10087;
    private static final long PACE = 20;
    private static final long TICK = 200;
    private static final long VPERF_STEP = 100;
    private static final long LOOP_STEP = 250;
    /**
     * A real transfer measures payload throughput, whereas here it is derived from line rate. A
     * full frame carries 1460 TCP payload bytes in 1538 bytes on the wire, so the factor is about
     * 0.949.
     */
    private static final double TCP_EFFICIENCY = 1460.0 / 1538;
    private static final int PING = 0, FPING = 1, HTTP = 2, AUTO = 3, VPERF = 4, LOOP = 5;

    private final NetBoxStandIn box;
    private final Socket socket;
    private final ScheduledExecutorService exec;
    private Link link;
    private volatile String appCounter = "0000000000000000";
    /** Generation of each kind of run; a step of an older generation is dropped. */
    private final int[] runs = new int[6];
    /** 1 while a download runs, 2 while an upload runs, else 0. */
    private int httpDirection;
    private boolean vperfRunning;
    private TestPortId vperfPort;
    private NetboxMsgVPerf.proto_stEthVPerfResult.Builder vperfLast;
    private LoopRun loop;
    /** The reply type of the last IP setup of each port, or null. */
    private final MsgKeyId[] ipKinds = new MsgKeyId[6];

    ControlSession(NetBoxStandIn box, Socket socket) {
        this.box = box;
        this.socket = socket;
        exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "box-6202-send");
            t.setDaemon(true);
            return t;
        });
    }

    void start() throws IOException {
        link = new Link(socket, this, "box-6202-read");
        link.sendConnected();
        pushOemInfo();
    }

    void close() {
        link.close();
    }

    void pushOemInfo() {
        later(50, () -> send(msg(eCmdCommon_oeminfo_proto, TestPortId.eRJ45_1).setOemInfo(box.oemInfo()), appCounter));
    }

    @Override
    public void onFrame(int type, byte[] body) {
        if (type != REQUEST) {
            return;
        }
        try {
            NetBoxMsgBuf m = NetBoxMsgBuf.parseFrom(body);
            box.record(m);
            exec.execute(() -> handle(m));
        } catch (InvalidProtocolBufferException | RejectedExecutionException ignored) {
        }
    }

    @Override
    public void onClosed() {
        box.removeSession(this);
        exec.shutdownNow();
    }

    private void later(long ms, Runnable r) {
        try {
            exec.schedule(r, ms, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /** A step of a run of this kind; dropped if the run was stopped or replaced meanwhile. */
    private void step(int kind, int gen, long ms, Runnable r) {
        later(ms, () -> {
            if (runs[kind] == gen) {
                r.run();
            }
        });
    }

    private static NetBoxMsgBuf.Builder msg(MsgKeyId type, TestPortId port) {
        return NetBoxMsgBuf.newBuilder().setType(type).setStrCaption("netbox").setPortId(port);
    }

    private void send(NetBoxMsgBuf.Builder b, String answers) {
        b.setUuid(String.format("%016d%s", NetBoxStandIn.nextCounter(), answers));
        link.send(REPLY, b.build().toByteArray());
    }

    private void handle(NetBoxMsgBuf m) {
        String uuid = m.getUuid();
        String ans = uuid.length() >= 16 ? uuid.substring(0, 16) : appCounter;
        appCounter = ans;
        TestPortId port = m.getPortIdValue() >= 0 && m.getPortIdValue() <= 5
                ? TestPortId.forNumber(m.getPortIdValue()) : TestPortId.eRJ45_1;
        switch (m.getType()) {
            case eCmdCommon_batteryInfo_proto:
                later(PACE, () -> send(msg(eRetCommon_batteryInfo_proto, port).setBatteryInfo(box.battery()), ans));
                break;
            case ethHttpChangeFPGA_proto:
                if (!m.getStrParameter().isEmpty()) {
                    box.syncClock(m.getStrParameter());
                    break;
                }
                changeFpga(m.getHexParamter(), port, ans);
                break;
            case eCmdCommon_netdisconnect_proto:
                box.ports[port.getNumber()].ipUp = false;
                netDisconnected(port, ans);
                break;
            case ethPortSetup_proto:
                box.ports[port.getNumber()].config = m.getPort1GEConfig();
                later(PACE, () -> sendPortStatus(port, ans));
                break;
            case ethPortLaserOn_proto:
            case ethPortLaserOff_proto:
                if (port == TestPortId.eSFP_1G) {
                    box.laserOn = m.getType() == ethPortLaserOn_proto;
                    if (box.ports[port.getNumber()].config != null) {
                        later(PACE, () -> sendPortStatus(port, ans));
                    }
                }
                break;
            case eCmdCommon_ipv4setup_proto:
            case eCmdCommon_ipv6setup_proto:
            case eCmdCommon_pppoesetup_proto:
                ipSetup(m, port, ans);
                break;
            case ethHttpUpdateList_proto:
                later(PACE, () -> send(msg(ethRetHttpUpdateList_proto, port).setStrParameter(ServerList.veex()), ans));
                break;
            case ethHttpUpdateNetgauge_proto:
                later(PACE, () -> send(msg(ethRetHttpUpdateNetgauge_proto, port).setStrParameter(ServerList.netgauge()), ans));
                break;
            case eCmdCommon_ipping_proto: {
                NetboxMsgIP.proto_stIPC_PING_setup s = m.getIpPingSetup();
                ping(PING, s.getSwitchOn() == 1, port, s.getDstHost(), s.getUseInet6(),
                        s.getPingNumber() > 0 ? s.getPingNumber() : 4, s.getPingLength(), ans);
                break;
            }
            case ethFpgaPing_proto: {
                NetboxMsgVTest.proto_stIPC_HTTPDN_setup s = m.getHttpDownSetup();
                ping(FPING, s.getSwitchOn() == 1, port, s.getUrlPath(), s.getUseInet6(), 4, 64, ans);
                break;
            }
            case ethHttpDownloadInit_proto:
            case ethHttpDownloadInitNetgauge_proto:
            case ethHttpUploadInit_proto:
            case ethHttpUploadInitNetgauge_proto: {
                int gen = ++runs[HTTP];
                httpDirection = 0;
                boolean down = m.getType() == ethHttpDownloadInit_proto || m.getType() == ethHttpDownloadInitNetgauge_proto;
                step(HTTP, gen, PACE, () -> send(status(down, port, 0, 0, null, 0, ""), ans));
                break;
            }
            case ethHttpDownloadStart_proto:
            case ethHttpUploadStart_proto: {
                boolean down = m.getType() == ethHttpDownloadStart_proto;
                NetboxMsgVTest.proto_stIPC_HTTPDN_setup s = m.getHttpDownSetup();
                String url = s.getUrlPath();
                String host = down ? url.replaceFirst("^https?://", "").split("/")[0] : url.split(" ")[0];
                int gen = ++runs[HTTP];
                httpDirection = down ? 1 : 2;
                transfer(down, port, s.getStreamNumber(), host, ans, HTTP, gen, () -> httpDirection = 0);
                break;
            }
            case ethHttpStop_proto:
                runs[HTTP]++;
                if (httpDirection != 0) {
                    boolean down = httpDirection == 1;
                    httpDirection = 0;
                    later(PACE, () -> send(status(down, port, 0, -1, null, 0, ""), ans));
                }
                break;
            case ethNetgaugeAutoTest_proto:
                autoTest(port, m.getNetgaugeAutoTestSetup().getStreamNumber(), ans);
                break;
            case ethNetgaugeAutoTestStop_proto:
                runs[AUTO]++;
                later(PACE, () -> send(autoStatus(port, proto_NETGAUGE_AUTOTEST_STATUS.NETGAUGE_AUTOTEST_STOP_proto, 0, null), ans));
                break;
            case ethVPerfStart_proto:
                vperf(m.getVPerfSetup(), port, ans);
                break;
            case ethVPerfStop_proto:
                runs[VPERF]++;
                later(PACE, () -> {
                    send(msg(ethRetVPerfStop_proto, port), ans);
                    if (vperfRunning && vperfLast != null) {
                        vperfRunning = false;
                        NetboxMsgVPerf.proto_ethVPerfResultStatus aborted = NetboxMsgVPerf.proto_ethVPerfResultStatus.proto_VPerf_Result_Status_Aborted;
                        send(msg(ethRetVPerfResult_proto, vperfPort).setVPerfResult(vperfLast.setStatus(aborted)
                                .setTcpStatus(aborted).setET(box.now())), ans);
                    }
                });
                break;
            case ethLoopUp_proto:
                loopUp(m.getLoopbacksetup(), port, ans);
                break;
            case ethLoopDown_proto:
                loopDown(port, ans);
                break;
            default:
                break;
        }
    }

    // ---- ports -------------------------------------------------------------------------------

    private boolean linkUp(TestPortId p) {
        return box.ports[p.getNumber()].config != null && (p != TestPortId.eSFP_1G || box.laserOn);
    }

    private boolean ipUp(TestPortId p) {
        return linkUp(p) && box.ports[p.getNumber()].ipUp;
    }

    private boolean autoNego(TestPortId p) {
        NetboxMsgPort.proto_eth1GePortConfig c = box.ports[p.getNumber()].config;
        return c != null && c.getMode() == NetboxMsgPort.proto_eEth1GEPortMode.proto_eEth_PORTMODE_BT
                && c.getAutoNego() == NetboxMsgPort.proto_AutoNego.proto_eEthAN_ENABLE;
    }

    /** The set speed, or with auto-negotiation the highest one advertised (the far end has all). */
    private NetboxMsgPort.proto_eEthLineRate rate(TestPortId p) {
        NetboxMsgPort.proto_eth1GePortConfig c = box.ports[p.getNumber()].config;
        if (c == null) {
            return NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_1000M;
        }
        if (autoNego(p)) {
            NetboxMsgPort.proto_stEthSpeedAdver a = c.getSpeedAdv();
            if (a.getAdverF1000M() || a.getAdverH1000M()) {
                return NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_1000M;
            } else if (a.getAdverF100M() || a.getAdverH100M()) {
                return NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_100M;
            } else if (a.getAdverF10M() || a.getAdverH10M()) {
                return NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_10M;
            }
        }
        return c.getSpeed();
    }

    private NetboxMsgPort.proto_eEthDuplexMode duplex(TestPortId p) {
        NetboxMsgPort.proto_eth1GePortConfig c = box.ports[p.getNumber()].config;
        if (c == null) {
            return NetboxMsgPort.proto_eEthDuplexMode.proto_eEth_DUPMODE_Full;
        }
        if (autoNego(p)) {
            NetboxMsgPort.proto_stEthSpeedAdver a = c.getSpeedAdv();
            boolean full;
            switch (rate(p)) {
                case proto_eETH_LINERATE_1000M:
                    full = a.getAdverF1000M();
                    break;
                case proto_eETH_LINERATE_100M:
                    full = a.getAdverF100M();
                    break;
                default:
                    full = a.getAdverF10M();
                    break;
            }
            return full ? NetboxMsgPort.proto_eEthDuplexMode.proto_eEth_DUPMODE_Full
                    : NetboxMsgPort.proto_eEthDuplexMode.proto_eEth_DUPMODE_Half;
        }
        return c.getDuplex();
    }

    /** Port speed in Mbit/s. */
    private int speed(TestPortId p) {
        switch (rate(p)) {
            case proto_eETH_LINERATE_10M:
                return 10;
            case proto_eETH_LINERATE_100M:
                return 100;
            case proto_eETH_LINERATE_2500M:
                return 2500;
            case proto_eETH_LINERATE_10GE:
                return 10000;
            default:
                return 1000;
        }
    }

    private void sendPortStatus(TestPortId p, String ans) {
        boolean up = linkUp(p);
        NetboxMsgPort.proto_eEthPartnerStat ack = !up ? NetboxMsgPort.proto_eEthPartnerStat.proto_eEth_LP_Linkdown
                : autoNego(p) ? NetboxMsgPort.proto_eEthPartnerStat.proto_eEth_LP_Yes
                : NetboxMsgPort.proto_eEthPartnerStat.proto_eEth_LP_No;
        NetboxMsgPort.proto_stEthPortStatus.Builder st = NetboxMsgPort.proto_stEthPortStatus.newBuilder()
                .setLOS(up).setFrame(up).setSpeed(rate(p)).setDuplex(duplex(p))
                .setPartner(NetboxMsgPort.proto_stLinkPartnerAdver.newBuilder().setPartnerAck(ack)
                        .setH10M(up).setF10M(up).setH100M(up).setF100M(up).setH1000M(up).setF1000M(up));
        send(msg(ethRetPortStatus_proto, p).setPortStatus(st), ans);
    }

    private void changeFpga(int load, TestPortId port, String ans) {
        for (int k = 0; k < runs.length; k++) {
            runs[k]++;
        }
        httpDirection = 0;
        vperfRunning = false;
        boolean ok = load >= 0 && load <= 6;
        if (ok) {
            box.currentPort = port;
            for (NetBoxStandIn.PortState s : box.ports) {
                s.ipUp = false;
            }
        }
        later(100, () -> send(msg(ethRetHttpChangeFpga_proto, port).setHexParamter(ok ? 1 : 0), ans));
    }

    // ---- IP setup ----------------------------------------------------------------------------

    private static boolean isV4(String s) {
        return s.matches("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}");
    }

    /**
     * Echoes the settings with a pass (DHCP and auto addresses from the documentation ranges); a
     * malformed static address fails with its IP step "invalid parameter".
     */
    private void ipSetup(NetBoxMsgBuf m, TestPortId port, String ans) {
        int n = port.getNumber();
        boolean link = linkUp(port);
        NetBoxMsgBuf.Builder progress = msg(m.getType() == eCmdCommon_ipv4setup_proto ? eRetCommon_ipv4setup_proto
                : m.getType() == eCmdCommon_ipv6setup_proto ? eRetCommon_ipv6setup_proto : eRetCommon_pppoesetup_proto, port);
        NetBoxMsgBuf.Builder done = progress.clone();
        ipKinds[n] = progress.getType();
        boolean ok;
        if (m.getType() == eCmdCommon_ipv4setup_proto) {
            NetboxMsgIP.proto_stIPC_IPV4_setup s = m.getIpV4Setup();
            boolean dhcp = s.getIpsetupType() == NetboxMsgIP.proto_eipv4_setup_type.proto_eIPV4_type_dhcp;
            String ip = dhcp ? "192.0.2." + (10 + n) : s.getIpAddr();
            boolean valid = isV4(ip) && (dhcp || isV4(s.getIpMask()));
            ok = link && valid;
            NetboxMsgIP.proto_stIPC_IPV4_result.Builder r = NetboxMsgIP.proto_stIPC_IPV4_result.newBuilder().setSwitchOn(1)
                    .setIpAddr(ok ? ip : "").setIpMask(!ok ? "" : dhcp ? "255.255.255.0" : s.getIpMask())
                    .setGwAddr(!ok ? "" : dhcp ? "192.0.2.1" : s.getGwAddr())
                    .setDns1Addr(!ok ? "" : dhcp ? "192.0.2.53" : s.getDns1Addr())
                    .setDns2Addr(!ok ? "" : dhcp ? "192.0.2.54" : s.getDns2Addr());
            if (dhcp && ok) {
                r.setDhcpServ("192.0.2.1").setDhcpLeasetime(86400);
            }
            progress.setIpv4Result(r.clone().setFlagRunning(1).setOverallStep(proto_em_step_inprogress)
                    .setIpStep(proto_em_step_inprogress));
            done.setIpv4Result(r.setOverallStep(pass(ok)).setIpStep(valid ? pass(ok) : proto_em_step_invalidparam)
                    .setDhcpStep(dhcp ? pass(ok) : proto_em_step_notavailable)
                    .setGwStep(ok && (dhcp || s.getWithGw() == 1) ? proto_em_step_pass : proto_em_step_notavailable)
                    .setDnsStep(ok && (dhcp || s.getWithDns() > 0) ? proto_em_step_pass : proto_em_step_notavailable));
        } else if (m.getType() == eCmdCommon_ipv6setup_proto) {
            NetboxMsgIP.proto_stIPC_IPV6_setup s = m.getIpV6Setup();
            boolean auto = s.getIpsetupType() == NetboxMsgIP.proto_eipv6_setup_type.proto_eIPV6_type_auto;
            String ip = auto ? "2001:db8::" + Integer.toHexString(0x10 + n) : s.getIpAddr();
            boolean valid = ip.contains(":");
            ok = link && valid;
            NetboxMsgIP.proto_stIPC_IPV6_result.Builder r = NetboxMsgIP.proto_stIPC_IPV6_result.newBuilder().setSwitchOn(1)
                    .setWithVlanTags(s.getWithVlanTags()).setIpAddr(ok ? ip : "")
                    .setIpPreflen(auto ? 64 : s.getIpPreflen()).setGwAddr(!ok ? "" : auto ? "fe80::1" : s.getGwAddr())
                    .setDns1Addr(ok ? s.getDns1Addr() : "").setDns2Addr(ok ? s.getDns2Addr() : "");
            if (auto && ok) {
                r.setDhcpServ("fe80::1").setDhcpLeasetime(86400);
            }
            progress.setIpv6Result(r.clone().setFlagRunning(1).setOverallStep(proto_em_step_inprogress)
                    .setIpStep(proto_em_step_inprogress));
            done.setIpv6Result(r.setOverallStep(pass(ok)).setIpStep(valid ? pass(ok) : proto_em_step_invalidparam)
                    .setDhcpStep(auto ? pass(ok) : proto_em_step_notavailable)
                    .setGwStep(ok ? proto_em_step_pass : proto_em_step_notavailable)
                    .setDnsStep(ok && s.getWithDns() > 0 ? proto_em_step_pass : proto_em_step_notavailable));
        } else {
            NetboxMsgIP.proto_stIPC_PPPoE_setup s = m.getPppoeSetup();
            boolean auth = !s.getPppAuthUser().isEmpty();
            ok = link && auth;
            boolean pap = s.getPppAuthType() == NetboxMsgIP.proto_ePPPoE_pppauth_type.proto_ePPPoE_pppauth_pap;
            boolean manualDns = s.getFlagManualDns() == 1;
            NetboxMsgIP.proto_stIPC_PPPoE_result.Builder r = NetboxMsgIP.proto_stIPC_PPPoE_result.newBuilder().setSwitchOn(1)
                    .setWithVlanTags(s.getWithVlanTags()).setIpAddr(ok ? "192.0.2." + (100 + n) : "")
                    .setRtAddr(ok ? "192.0.2.1" : "")
                    .setDns1Addr(!ok ? "" : manualDns ? s.getDns1Addr() : "192.0.2.53")
                    .setDns2Addr(!ok ? "" : manualDns ? s.getDns2Addr() : "192.0.2.54");
            progress.setPppoeResult(r.clone().setFlagRunning(1).setOverallStep(proto_em_step_inprogress)
                    .setDiscoverStep(link ? proto_em_step_pass : proto_em_step_inprogress));
            done.setPppoeResult(r.setOverallStep(pass(ok)).setDiscoverStep(pass(link))
                    .setLcpStep(link ? proto_em_step_pass : proto_em_step_notavailable)
                    .setPapStep(link && pap ? pass(auth) : proto_em_step_notavailable)
                    .setChapStep(link && !pap ? pass(auth) : proto_em_step_notavailable)
                    .setNcpStep(ok ? proto_em_step_pass : proto_em_step_notavailable));
        }
        boolean up = ok;
        later(PACE, () -> send(progress, ans));
        later(PACE + 60, () -> {
            box.ports[n].ipUp = up;
            send(done, ans);
        });
    }

    /** A port that had an IP setup answers with an empty result of that kind: switched off, no steps. */
    private void netDisconnected(TestPortId port, String ans) {
        MsgKeyId kind = ipKinds[port.getNumber()];
        if (kind == null) {
            return;
        }
        NetBoxMsgBuf.Builder b = msg(kind, port);
        if (kind == eRetCommon_ipv4setup_proto) {
            b.setIpv4Result(NetboxMsgIP.proto_stIPC_IPV4_result.getDefaultInstance());
        } else if (kind == eRetCommon_ipv6setup_proto) {
            b.setIpv6Result(NetboxMsgIP.proto_stIPC_IPV6_result.getDefaultInstance());
        } else {
            b.setPppoeResult(NetboxMsgIP.proto_stIPC_PPPoE_result.getDefaultInstance());
        }
        later(PACE, () -> send(b, ans));
    }

    private static proto_meas_step_type pass(boolean ok) {
        return ok ? proto_em_step_pass : proto_em_step_fail;
    }

    // ---- ping --------------------------------------------------------------------------------

    /** Round trip in µs: the frame both ways at the port speed, the box's own time, the distance. */
    private int rttUs(TestPortId port, int length, String host) {
        // A real ping times its replies; here the round trip is computed instead. The frame,
        // counted at no less than 46 bytes plus 38 of Ethernet overhead, is sent and returned at
        // the port speed, then 150 µs and ServerList's distance are added. For 64 bytes at 1000
        // Mbit/s, 2 × 102 × 8 / 1000 = 1.632 rounds to 2, giving 152 µs plus distance; at 100
        // Mbit/s the frame part is 16 µs, and at 10 Mbit/s it is 163 µs.
        return (int) Math.round(2.0 * (Math.max(length, 46) + 38) * 8 / speed(port)) + 150
                + ServerList.distanceRttUs(host);
    }

    private static NetboxMsgIP.proto_stIPC_PING_result pingResult(String host, int v6, int sent, int[] rtts,
                                                                  int recv, proto_meas_step_type step) {
        NetboxMsgIP.proto_stIPC_PING_result.Builder b = NetboxMsgIP.proto_stIPC_PING_result.newBuilder()
                .setOverallStep(step).setUseInet6(v6).setPktSent(sent).setPktRecv(recv).setPktMiss(sent - recv);
        if (v6 == 1) {
            b.setDstAddr6(host);
        } else {
            b.setDstAddr4(host);
        }
        if (recv > 0) {
            int min = Integer.MAX_VALUE, max = 0;
            long sum = 0;
            for (int i = 0; i < recv; i++) {
                min = Math.min(min, rtts[i]);
                max = Math.max(max, rtts[i]);
                sum += rtts[i];
            }
            b.setRtpMin(min).setRtpMax(max).setRtpAvg((int) (sum / recv)).setRtpCur(rtts[recv - 1]);
        }
        return b.build();
    }

    private int[] rtts(TestPortId port, int length, String host, int count) {
        int[] r = new int[count];
        for (int i = 0; i < count; i++) {
            // Where real replies would vary, successive ones here add 0, 7 and 14 µs in turn. A
            // base of 152 gives 152, 159, 166 and 152, so the minimum is 152, the maximum 166 and
            // the average 629 / 4 = 157.
            r[i] = rttUs(port, length, host) + (i % 3) * 7;
        }
        return r;
    }

    /** count pings, one reply each a short time apart, then the summary; none answer without IP. */
    private void ping(int kind, boolean on, TestPortId port, String host, int v6, int count, int length, String ans) {
        int gen = ++runs[kind];
        if (!on) {
            return;
        }
        MsgKeyId type = kind == FPING ? ethRetFpgaPing_proto : eRetCommon_ipping_proto;
        boolean up = ipUp(port);
        int[] rtts = rtts(port, length, host, count);
        for (int i = 1; i <= count; i++) {
            int sent = i;
            step(kind, gen, 60L * i, () -> send(msg(type, port).setIpPingResult(
                    pingResult(host, v6, sent, rtts, up ? sent : 0, proto_em_step_inprogress)), ans));
        }
        step(kind, gen, 60L * (count + 1), () -> send(msg(type, port).setIpPingResult(
                pingResult(host, v6, count, rtts, up ? count : 0, pass(up))), ans));
    }

    // ---- V-Test ------------------------------------------------------------------------------

    /**
     * A download (down) or upload status of stream; k is the tick (0 before data, -1 stopped),
     * v the running figures {cur, min, max, sum, bytes}, host the server.
     */
    private static NetBoxMsgBuf.Builder status(boolean down, TestPortId port, int stream, int k, double[] v, int state,
                                               String host) {
        NetBoxMsgBuf.Builder b = msg(down ? ethRetHttpDownloadStatus_proto : ethRetHttpUploadStatus_proto, port);
        double cur = v == null ? 0 : v[0], min = v == null ? 0 : v[1], max = v == null ? 0 : v[2];
        double avg = v == null || k <= 0 ? 0 : v[3] / k;
        long bytes = v == null ? 0 : (long) v[4];
        int time = (int) (Math.max(k, 0) * TICK);
        if (down) {
            proto_V300_FPGA_DN_STATUS st = k < 0 ? proto_V300_FPGA_DN_STATUS.V300_FPGA_DN_STATUS_STOP_proto
                    : proto_V300_FPGA_DN_STATUS.forNumber(state);
            b.setHttpDnResult(NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO.newBuilder().setStreamId(stream).setStatus(st)
                    .setServerStrIp(host)
                    .setConnectionTime(v == null ? 0 : 1).setDataTransTime(time).setDownloadedBytes(bytes)
                    .setInstantVCur((int) (cur * TCP_EFFICIENCY)).setInstantVMin((int) (min * TCP_EFFICIENCY))
                    .setInstantVMax((int) (max * TCP_EFFICIENCY)).setAverageV((int) (avg * TCP_EFFICIENCY))
                    .setRxLinerateCur((int) cur).setRxLinerateMin((int) min).setRxLinerateMax((int) max)
                    .setRxLinerateAvg((int) avg));
        } else {
            proto_V300_FPGA_UP_STATUS st = k < 0 ? proto_V300_FPGA_UP_STATUS.V300_FPGA_UP_STATUS_STOP_proto
                    : proto_V300_FPGA_UP_STATUS.forNumber(state);
            b.setHttpUpResult(NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO.newBuilder().setStreamId(stream).setStatus(st)
                    .setConnectionTime(v == null ? 0 : 1).setDataTransTime(time).setUploadedBytes(bytes)
                    .setInstantVCur((long) (cur * TCP_EFFICIENCY)).setInstantVMin((long) (min * TCP_EFFICIENCY))
                    .setInstantVMax((long) (max * TCP_EFFICIENCY)).setAverageV((long) (avg * TCP_EFFICIENCY))
                    .setTxLinerateCur((int) cur).setTxLinerateMin((int) min).setTxLinerateMax((int) max)
                    .setTxLinerateAvg((int) avg));
        }
        return b;
    }

    /**
     * An HTTP transfer on the test's ports (RJ45 1..streamNumber+1, or the SFP port): stream 0 is
     * the whole test, streams 1..n each port when there are several. Each port with its IP up
     * runs at 98 % of its line rate (bytes/s), ramping up over the first ticks; a stream without
     * one fails to connect. The others stream a few ticks and finish, stream 0 last; then
     * 'then' runs.
     */
    private void transfer(boolean down, TestPortId port, int streamNumber, String host, String ans,
                          int kind, int gen, Runnable then) {
        List<TestPortId> ports = new ArrayList<>();
        if (port.getNumber() < TestPortId.eSFP_1G.getNumber()) {
            for (int i = 0; i <= Math.min(3, Math.max(0, streamNumber)); i++) {
                ports.add(TestPortId.forNumber(i));
            }
        } else {
            ports.add(port);
        }
        int n = ports.size();
        // One port gives only stream 0. n ports give n + 1 streams: stream 0 is the total and
        // streams 1..n are one per port. RJ45 with streamNumber 3 or more takes four ports, so
        // there are five streams.
        double[] rate = new double[n == 1 ? 1 : n + 1];
        for (int i = 0; i < n; i++) {
            // Each port's rate is computed, not measured: it is 98 % of line rate in bytes per
            // second, so 1000 Mbit/s gives 1e9 / 8 × 0.98 = 122,500,000. A port without IP up gets
            // 0.
            double r = ipUp(ports.get(i)) ? speed(ports.get(i)) * 1e6 / 8 * 0.98 : 0;
            rate[n == 1 ? 0 : i + 1] = r;
            if (n > 1) {
                rate[0] += r;
            }
        }
        int connected = down ? proto_V300_FPGA_DN_STATUS.V300_FPGA_DN_STATUS_CONECTED_proto.getNumber()
                : proto_V300_FPGA_UP_STATUS.V300_FPGA_UP_STATUS_CONECTED_proto.getNumber();
        int failed = down ? proto_V300_FPGA_DN_STATUS.V300_FPGA_DN_STATUS_CONECT_FAILED_proto.getNumber()
                : proto_V300_FPGA_UP_STATUS.V300_FPGA_UP_STATUS_CONECT_FAILED_proto.getNumber();
        int running = down ? proto_V300_FPGA_DN_STATUS.V300_FPGA_DN_STATUS_DOWNLOADING_proto.getNumber()
                : proto_V300_FPGA_UP_STATUS.V300_FPGA_UP_STATUS_UPLOADING_proto.getNumber();
        int finished = down ? proto_V300_FPGA_DN_STATUS.V300_FPGA_DN_STATUS_DOWNLOAD_DONE_proto.getNumber()
                : proto_V300_FPGA_UP_STATUS.V300_FPGA_UP_STATUS_UPLOAD_DONE_proto.getNumber();
        int ticks = 8;
        for (int s = rate.length - 1; s >= 0; s--) {
            int stream = s;
            step(kind, gen, 40, () -> send(status(down, port, stream, 0, null, rate[stream] > 0 ? connected : failed, host), ans));
        }
        if (rate[0] <= 0) {
            step(kind, gen, 60, then);
            return;
        }
        double[][] v = new double[rate.length][];
        for (int k = 1; k <= ticks + 1; k++) {
            int tick = Math.min(k, ticks);
            boolean last = k > ticks;
            step(kind, gen, 40 + TICK * k, () -> {
                for (int s = rate.length - 1; s >= 0; s--) {
                    if (rate[s] <= 0) {
                        continue;
                    }
                    if (!last) {
                        // The figure ramps over the first ticks: 60 %, then 90 %, then the full
                        // rate. Each tick adds cur × 0.949 × 0.2 s of bytes, so at 122,500,000
                        // bytes/s the first tick counts about 13.95 million bytes.
                        double cur = rate[s] * (tick == 1 ? 0.6 : tick == 2 ? 0.9 : 1.0);
                        double[] o = v[s];
                        v[s] = o == null ? new double[]{cur, cur, cur, cur, cur * TCP_EFFICIENCY * TICK / 1000}
                                : new double[]{cur, Math.min(o[1], cur), Math.max(o[2], cur), o[3] + cur,
                                o[4] + cur * TCP_EFFICIENCY * TICK / 1000};
                    }
                    send(status(down, port, s, tick, v[s], last ? finished : running, host), ans);
                }
                if (last) {
                    then.run();
                }
            });
        }
    }

    private static NetBoxMsgBuf.Builder autoStatus(TestPortId port, proto_NETGAUGE_AUTOTEST_STATUS status, int serverId,
                                                   NetboxMsgIP.proto_stIPC_PING_result ping) {
        NetboxMsgVTest.proto_stNetgauge_AutoTest_Result.Builder r = NetboxMsgVTest.proto_stNetgauge_AutoTest_Result.newBuilder()
                .setStatus(status).setServerId(serverId);
        if (ping != null) {
            r.setPingResult(ping);
        }
        return msg(ethRetNetgaugeAutoTestStatus_proto, port).setNetgaugeAutoTestResult(r);
    }

    /**
     * The Ookla auto test the box runs by itself: pings every server of its list, takes the one
     * with the shortest round trip, downloads from it and uploads to it, then stops.
     */
    private void autoTest(TestPortId port, int streamNumber, String ans) {
        int gen = ++runs[AUTO];
        if (!ipUp(port)) {
            step(AUTO, gen, PACE, () -> send(autoStatus(port, proto_NETGAUGE_AUTOTEST_STATUS.NETGAUGE_AUTOTEST_GET_LIST_FAILED_proto, 0, null), ans));
            return;
        }
        long t = 40;
        String[] best = null;
        NetboxMsgIP.proto_stIPC_PING_result bestPing = null;
        for (String[] s : ServerList.NETGAUGE) {
            int id = Integer.parseInt(s[0]);
            int[] rtts = rtts(port, 64, s[1], 4);
            NetboxMsgIP.proto_stIPC_PING_result p = pingResult(s[1], 0, 4, rtts, 4, proto_em_step_pass);
            step(AUTO, gen, t, () -> send(autoStatus(port, proto_NETGAUGE_AUTOTEST_STATUS.NETGAUGE_AUTOTEST_PING_INPROGESS_proto, id,
                    pingResult(s[1], 0, 2, rtts, 2, proto_em_step_inprogress)), ans));
            t += 100;
            // A real auto test would choose from measured pings. Here, with the same port, length
            // and count for every server, only ServerList.distanceRttUs differs between them, so
            // the smallest distance term wins. On a tie the earlier server in the list stays,
            // because the comparison is strict.
            if (bestPing == null || p.getRtpAvg() < bestPing.getRtpAvg()) {
                best = s;
                bestPing = p;
            }
        }
        String[] server = best;
        NetboxMsgIP.proto_stIPC_PING_result chosen = bestPing;
        step(AUTO, gen, t, () -> {
            send(autoStatus(port, proto_NETGAUGE_AUTOTEST_STATUS.NETGAUGE_AUTOTEST_DOWNLOAD_INPROGESS_proto,
                    Integer.parseInt(server[0]), chosen), ans);
            transfer(true, port, streamNumber, server[1], ans, AUTO, gen,
                    () -> transfer(false, port, streamNumber, server[1], ans, AUTO, gen,
                            () -> send(autoStatus(port, proto_NETGAUGE_AUTOTEST_STATUS.NETGAUGE_AUTOTEST_STOP_proto,
                                    Integer.parseInt(server[0]), chosen), ans)));
        });
    }

    // ---- V-PERF ------------------------------------------------------------------------------

    private void vperf(NetboxMsgVPerf.proto_stEthVPerfConfig c, TestPortId port, String ans) {
        int gen = ++runs[VPERF];
        VPerfRun run = new VPerfRun(c, ipUp(port));
        List<NetboxMsgVPerf.proto_stEthVPerfResult.Builder> steps = run.steps();
        String start = box.now();
        vperfRunning = true;
        vperfPort = port;
        step(VPERF, gen, PACE, () -> send(msg(ethRetVPerfStart_proto, port), ans));
        for (int i = 0; i < steps.size(); i++) {
            NetboxMsgVPerf.proto_stEthVPerfResult.Builder r = steps.get(i).setST(start);
            boolean last = i == steps.size() - 1;
            step(VPERF, gen, VPERF_STEP * (i + 1), () -> {
                vperfLast = r;
                if (last) {
                    r.setET(box.now());
                    vperfRunning = false;
                    box.lastVperfRows = run.rows();
                }
                send(msg(ethRetVPerfResult_proto, port).setVPerfResult(r), ans);
            });
        }
    }

    // ---- loopback ----------------------------------------------------------------------------

    void remoteLoop(boolean up, int layer, boolean jdsu) {
        later(PACE, () -> {
            TestPortId port = box.currentPort;
            MsgKeyId type = up ? (jdsu ? ethRetJDSULoopUp_proto : ethRetAsymLoopUp_proto)
                    : (jdsu ? ethRetJDSULoopDown_proto : ethRetAsymLoopDown_proto);
            send(msg(type, port).setHexParamter(layer), appCounter);
            if (up) {
                loopUp(NetboxMsgLoopBack.proto_stEthLoopBackConfig.getDefaultInstance(), port, appCounter, layer);
            } else {
                loopDown(port, appCounter);
            }
        });
    }

    private void loopUp(NetboxMsgLoopBack.proto_stEthLoopBackConfig c, TestPortId port, String ans) {
        int number = c.getStreamsCount() > 0 ? c.getStreams(0).getPerElement().getLayerValue() : 0;
        loopUp(c, port, ans, number == 0 ? 0 : number - 2);
    }

    /** Loops the port up: a loopback result every step until it is looped down. */
    private void loopUp(NetboxMsgLoopBack.proto_stEthLoopBackConfig c, TestPortId port, String ans, int layer) {
        int gen = ++runs[LOOP];
        loop = new LoopRun(c, layer, linkUp(port) ? speed(port) : 0, box.now(), box.mac);
        LoopRun run = loop;
        Runnable[] tick = new Runnable[1];
        tick[0] = () -> {
            send(msg(ethRetLBResult_proto, port).setLoopbackresult(run.result(box.now(), false)), ans);
            step(LOOP, gen, LOOP_STEP, tick[0]);
        };
        step(LOOP, gen, PACE, tick[0]);
    }

    private void loopDown(TestPortId port, String ans) {
        runs[LOOP]++;
        LoopRun run = loop;
        loop = null;
        if (run != null) {
            later(PACE, () -> {
                send(msg(ethRetLBResult_proto, port).setLoopbackresult(run.result(box.now(), true)), ans);
                box.lastLoopbackRows = run.rows();
            });
        }
    }
}
