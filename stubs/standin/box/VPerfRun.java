package standin.box;

import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfClientResult;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfClientResultArray;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfMonitorStatus;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfResultMonitor;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfResultStatus;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfResult_Event;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfResult_MTU;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfResult_RTT;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_stEthVPerfConfig;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_stEthVPerfResult;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_stEthVPerfThreshold;

import java.util.ArrayList;
import java.util.List;

import static com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf.proto_ethVPerfResultStatus.*;

/**
 * Stand-in for the NetBox test box: the results of one V-PERF run (iPerf-style TCP or UDP
 * throughput to the configured server), worked out from the start request: MTU search, RTT,
 * then the throughput of every window size for the configured duration or file size, per
 * stream, with threshold monitoring and events. The bottleneck bandwidth is the configured
 * share of the port speed; TCP reaches it times the header efficiency, unless the window and
 * the round trip time allow less. Each result stands for one step of the run; the session
 * sends them a short time apart, so a run takes a few seconds.
 */
final class VPerfRun {

    private static final int LINK_MTU = 1500;
    private static final int MAX_TICKS = 10;

    private final proto_stEthVPerfConfig c;
    private final boolean tcp;
    private final int resultType;
    private final int streams;
    private final int speed;
    private final List<Integer> windows = new ArrayList<>();
    private final List<Integer> slots = new ArrayList<>();
    private final int slotCount;
    private final double cir;
    private int mtu;
    private double rttMin;
    private double rttAvg;
    private double rttMax;
    private int eventNo;
    private String event = "-";

    private final List<proto_stEthVPerfResult.Builder> steps = new ArrayList<>();
    /** Final values per window: rate min, max, avg, expected, ideal, MB, seconds, thrpt/rtt band seconds. */
    private final double[][] done;
    private proto_ethVPerfResultStatus mtuStatus;
    private proto_ethVPerfResultStatus rttStatus;
    private proto_ethVPerfResult_MTU mtuInfo = proto_ethVPerfResult_MTU.getDefaultInstance();
    private proto_ethVPerfResult_RTT rttInfo;

    VPerfRun(proto_stEthVPerfConfig c, boolean portUp) {
        this.c = c;
        tcp = c.getProtocol() == 0;
        resultType = c.getClientSerialTransmode() == 1 ? (c.getRvsMode() == 1 ? 3 : 0) : c.getRvsMode();
        speed = c.getSpeed() > 0 ? c.getSpeed() : 1000;
        streams = c.getStreamNumSel() == 0 ? (speed >= 1000 ? 4 : speed >= 100 ? 2 : 1) : Math.max(1, c.getStreamNum());
        if (tcp && c.getWindowSizeSel() != 0) {
            List<Integer> sizes = c.getWinFrame().getWinsizeList();
            List<Boolean> valid = c.getWinFrame().getIsValidList();
            slotCount = sizes.size();
            for (int i = 0; i < sizes.size(); i++) {
                if (i < valid.size() && valid.get(i)) {
                    windows.add(sizes.get(i));
                    slots.add(i);
                }
            }
        } else {
            slotCount = 1;
        }
        if (windows.isEmpty()) {
            windows.add(tcp ? 8 : 0);
            slots.add(0);
        }
        cir = Math.min(speed, speed * c.getBandwidthValue() / 100000.0);
        done = new double[windows.size()][];
        mtuStatus = c.getMtuEnable() == 1 ? proto_VPerf_Result_Status_Pending : proto_VPerf_Result_Status_Disable;
        rttStatus = c.getRttEnable() == 1 ? proto_VPerf_Result_Status_Pending : proto_VPerf_Result_Status_Disable;
        mtu = c.getMtuEnable() == 1 ? Math.min(LINK_MTU, c.getMtuMaxvalue()) : (c.getMtuSize() > 0 ? c.getMtuSize() : LINK_MTU);

        event("Test Started");
        add(proto_VPerf_Result_Status_Connecting, -1, 0, 0);
        if (!portUp) {
            event("Test Failed");
            add(proto_VPerf_Result_Status_Failed, -1, 0, 0);
            return;
        }
        if (c.getMtuEnable() == 1) {
            mtuStatus = proto_VPerf_Result_Status_MTUInprogress;
            event("MTU Search Start");
            if (c.getMtuMaxvalue() > LINK_MTU) {
                mtuInfo = mtu(c.getMtuMaxvalue(), 0);
                add(proto_VPerf_Result_Status_Connecting, -1, 0, 0);
            }
            mtuInfo = mtu(mtu, 1);
            add(proto_VPerf_Result_Status_Connecting, -1, 0, 0);
            mtuStatus = proto_VPerf_Result_Status_MTUDone;
            event("MTU Search Done");
            add(proto_VPerf_Result_Status_Connecting, -1, 0, 0);
        }
        rttMin = 2.0 * (mtu + 38) * 8 / speed / 1000 + 0.1;
        rttAvg = rttMin * 1.1;
        rttMax = rttMin * 1.2;
        if (c.getRttEnable() == 1) {
            rttStatus = proto_VPerf_Result_Status_RTTInprogress;
            event("RTT Search Start");
            double[] samples = {rttMin, rttMax, rttAvg};
            for (int i = 0; i < samples.length; i++) {
                rttInfo = proto_ethVPerfResult_RTT.newBuilder().setMin((float) rttMin)
                        .setMax((float) (i == 0 ? rttMin : rttMax)).setAvg((float) (i == 0 ? rttMin : rttAvg))
                        .setCur((float) samples[i]).build();
                add(proto_VPerf_Result_Status_Connecting, -1, 0, 0);
            }
            rttStatus = proto_VPerf_Result_Status_RTTDone;
            event("RTT Search Done");
            add(proto_VPerf_Result_Status_Connecting, -1, 0, 0);
        }
        event(tcp ? "TCP Throughput Start" : "Throughput Start");
        for (int w = 0; w < windows.size(); w++) {
            double actual = actual(w);
            double seconds = c.getThrptMode() == 1 ? Math.max(1, c.getThrptDuration())
                    : Math.max(1, Math.ceil(fileMegabytes() * 8 / actual));
            int ticks = (int) Math.min(seconds, MAX_TICKS);
            double min = Double.MAX_VALUE, max = 0, sum = 0, megabytes = 0;
            double[] bands = new double[6];
            for (int k = 1; k <= ticks; k++) {
                double cur = actual * (k == 1 ? 0.9 : 1.0 - 0.005 * (k % 3));
                min = Math.min(min, cur);
                max = Math.max(max, cur);
                sum += cur;
                megabytes += cur * seconds / ticks / 8;
                band(bands, 0, cur, c.getThrptThreshold(), true, seconds / ticks);
                band(bands, 3, rttAvg, c.getRttThreshold(), false, seconds / ticks);
                done[w] = new double[]{min, max, sum / k, expected(w), ideal(), megabytes, seconds * k / ticks,
                        bands[0], bands[1], bands[2], bands[3], bands[4], bands[5], cur};
                add(proto_VPerf_Result_Status_Inprogress, w, k, ticks);
            }
        }
        event(tcp ? "TCP Throughput Done" : "Throughput Done");
        add(proto_VPerf_Result_Status_Inprogress, windows.size(), 0, 0);
        event("Test Done");
        add(proto_VPerf_Result_Status_TestDone, windows.size(), 0, 0);
    }

    /** The results in order; the last one ends the run. */
    List<proto_stEthVPerfResult.Builder> steps() {
        return steps;
    }

    /** The run's figures for the report. */
    List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Protocol", tcp ? "TCP" : "UDP"});
        rows.add(new String[]{"Direction", c.getRvsMode() == 1 ? "Server to client" : "Client to server"});
        rows.add(new String[]{"Server", c.getServerIp() + ":" + c.getServerPort()});
        rows.add(new String[]{"Port speed (Mbps)", String.valueOf(speed)});
        rows.add(new String[]{"Streams", String.valueOf(streams)});
        rows.add(new String[]{"MTU", String.valueOf(mtu)});
        rows.add(new String[]{"RTT avg (ms)", String.format("%.3f", rttAvg)});
        for (int w = 0; w < windows.size(); w++) {
            double[] d = done[w];
            String name = tcp ? "Window " + windows.get(w) + " KB" : "Throughput";
            rows.add(new String[]{name + " rate min/max/avg (Mbps)", d == null ? "-"
                    : String.format("%.2f / %.2f / %.2f", d[0], d[1], d[2])});
            rows.add(new String[]{name + " expected (Mbps)", d == null ? "-" : String.format("%.2f", d[3])});
        }
        rows.add(new String[]{"Result", done[done.length - 1] == null ? "Failed" : "Test Done"});
        return rows;
    }

    private void event(String text) {
        event = (++eventNo) + "," + text;
    }

    private static proto_ethVPerfResult_MTU mtu(int size, int pass) {
        return proto_ethVPerfResult_MTU.newBuilder().setSize(size).setMss(size - 40).setStatus(pass).build();
    }

    /** The app sends the file size in MB whatever unit it shows it in. */
    private double fileMegabytes() {
        return c.getThrptFilesize();
    }

    /** Throughput in Mbit/s that the bottleneck allows with the headers of this MTU. */
    private double ideal() {
        return tcp ? cir * (mtu - 40) / (mtu + 38) : cir * (mtu - 28) / (mtu + 38);
    }

    /** The ideal, or less when the TCP window can't keep the round trip full. */
    private double expected(int w) {
        if (tcp && c.getWindowSizeSel() != 0) {
            return Math.min(ideal(), windows.get(w) * 1024 * 8 / (rttAvg / 1000) / 1e6);
        }
        return ideal();
    }

    private double actual(int w) {
        return expected(w) * (tcp ? 0.98 : 1.0);
    }

    /**
     * Adds the step's seconds to the green, yellow or red band of a threshold: the value (Mbit/s
     * or ms, the units of the app's threshold dialogs) as a percentage of the threshold's max.
     */
    private static void band(double[] bands, int at, double value, proto_stEthVPerfThreshold th,
                             boolean higherIsBetter, double seconds) {
        double pct = th.getThMax() > 0 ? value / th.getThMax() * 100 : 0;
        boolean green = higherIsBetter ? pct >= th.getThGreen() : pct <= th.getThGreen();
        boolean red = higherIsBetter ? pct < th.getThRed() : pct >= th.getThRed();
        bands[at + (green ? 0 : red ? 2 : 1)] += seconds;
    }

    /**
     * One result: windows before current are done, current runs (at tick k of ticks), later
     * ones wait. current -1 is before the throughput, windows.size() after it.
     */
    private void add(proto_ethVPerfResultStatus status, int current, int k, int ticks) {
        proto_stEthVPerfResult.Builder r = proto_stEthVPerfResult.newBuilder()
                .setResultType(resultType).setStatus(status).setTcpStatus(status)
                .setMtuStatus(mtuStatus).setRttStatus(rttStatus).setMtuInfo(mtuInfo)
                .setVperfEvent(proto_ethVPerfResult_Event.newBuilder().setClientEvent(event));
        if (rttInfo != null) {
            r.setRttInfo(rttInfo);
        }
        List<proto_ethVPerfClientResultArray.Builder> perStream = new ArrayList<>();
        for (int s = 0; s < streams; s++) {
            perStream.add(proto_ethVPerfClientResultArray.newBuilder());
        }
        proto_ethVPerfResultMonitor[] thrpt = new proto_ethVPerfResultMonitor[slotCount];
        proto_ethVPerfResultMonitor[] rtt = new proto_ethVPerfResultMonitor[slotCount];
        for (int w = 0; w < windows.size(); w++) {
            proto_ethVPerfResultStatus ws = status == proto_VPerf_Result_Status_Failed ? status
                    : w < current || status == proto_VPerf_Result_Status_TestDone ? proto_VPerf_Result_Status_TestDone
                    : w == current ? proto_VPerf_Result_Status_Inprogress : proto_VPerf_Result_Status_Pending;
            r.addClientResult(result(w, ws, 1));
            for (int s = 0; s < streams; s++) {
                perStream.get(s).addClientPerResultsStream(result(w, ws, streams));
            }
            double[] d = done[w];
            thrpt[slots.get(w)] = monitor(d, 7);
            rtt[slots.get(w)] = monitor(d, 10);
        }
        for (proto_ethVPerfClientResultArray.Builder b : perStream) {
            r.addClientPerResults(b);
        }
        if (c.getThMonEnable() == 1) {
            for (int i = 0; i < slotCount; i++) {
                if (c.getThrptThEnable() == 1) {
                    r.addThrptMonitor(thrpt[i] != null ? thrpt[i] : monitor(null, 0));
                }
                if (c.getRttThEnable() == 1 && tcp) {
                    r.addRttMonitor(rtt[i] != null ? rtt[i] : monitor(null, 0));
                }
            }
        }
        steps.add(r);
    }

    private static proto_ethVPerfResultMonitor monitor(double[] d, int at) {
        double green = d == null ? 0 : d[at], yellow = d == null ? 0 : d[at + 1], red = d == null ? 0 : d[at + 2];
        return proto_ethVPerfResultMonitor.newBuilder()
                .setStatus(red > 0 ? proto_ethVPerfMonitorStatus.VPerf_Monitor_Status_Fail
                        : yellow > 0 ? proto_ethVPerfMonitorStatus.VPerf_Monitor_Status_Warning
                        : proto_ethVPerfMonitorStatus.VPerf_Monitor_Status_Pass)
                .setGreenSec((int) Math.round(green)).setYellowSec((int) Math.round(yellow))
                .setRedSec((int) Math.round(red)).build();
    }

    /** The result of window w with status ws, for the whole test (share 1) or one stream. */
    private proto_ethVPerfClientResult result(int w, proto_ethVPerfResultStatus ws, int share) {
        proto_ethVPerfClientResult.Builder b = proto_ethVPerfClientResult.newBuilder().setStatus(ws);
        if (tcp) {
            b.setWinSize(windows.get(w));
        }
        double[] d = done[w];
        if (d == null || ws == proto_VPerf_Result_Status_Pending || ws == proto_VPerf_Result_Status_Failed) {
            return b.build();
        }
        double megabytes = d[5] / share;
        int payload = mtu - (tcp ? 40 : 28);
        b.setRateCur((float) (d[13] / share)).setRateMin((float) (d[0] / share)).setRateMax((float) (d[1] / share))
                .setRateAvg((float) (d[2] / share)).setExpected((float) (d[3] / share))
                .setAllExpected((float) d[4]).setFileSize((float) megabytes).setDuration(d[6])
                .setPauseFrm(0).setTxFrm((long) (megabytes * 1e6 / payload));
        if (tcp) {
            b.setAvgRtt((float) rttAvg).setTimeRatio((float) (d[4] / d[2])).setEfficiency(100f)
                    .setBufferDly((float) ((rttAvg - rttMin) / rttMin * 100)).setRetranFrm(0);
        } else {
            b.setTotalDatagrams((float) Math.floor(megabytes * 1e6 / payload)).setLostDatagrams(0f)
                    .setFrameLoss(0f).setJitter((float) ((mtu + 38) * 8.0 / speed / 1000 * 0.1));
        }
        return b.build();
    }
}
