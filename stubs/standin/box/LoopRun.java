/*
 * Builds a loopback result message whose figures are computed, not measured: the frame and data
 * rates come from the port speed alone, and the byte counts from speed multiplied by the seconds
 * since the run began. Each call to result stores the elapsed seconds, so rows reports a duration
 * of 0.00 until result has run once. The start event, or loss of signal at speed 0, appears only
 * in the first result.
 */
package standin.box;

import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgLoopBack.*;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NetBox test box: one loopback run. While looped up the box returns the far
 * end's test stream, which fills the port with full-size frames (1518 bytes); the figures follow
 * from the port speed and the time since loop-up, the traffic types from the configured
 * destination MAC and IP (broadcast, multicast or unicast) and the test layer, the source MAC
 * from the configuration or the box's own. No errors or alarms; an "up" and a "done" event.
 */
final class LoopRun {

    private static final int FRAME = 1518;

    private final proto_stEthHeader header;
    private final int layer;
    private final int speed;
    private final String start;
    private final String mac;
    private final long startNanos = System.nanoTime();
    private boolean reported;
    private double seconds;

    LoopRun(proto_stEthLoopBackConfig c, int layer, int speed, String start, String boxMac) {
        this.header = c.getStreamsCount() > 0 ? c.getStreams(0).getPerElement() : proto_stEthHeader.getDefaultInstance();
        this.layer = layer;
        this.speed = speed;
        this.start = start;
        this.mac = header.getMac().getSrc().isEmpty() ? boxMac : header.getMac().getSrc();
    }

    private static String kind(boolean broadcast, boolean multicast, int which) {
        int k = broadcast ? 1 : multicast ? 2 : 0;
        return k == which ? "100.00" : "0.00";
    }

    private static String f(double v) {
        return String.format("%.2f", v);
    }

    /** The result now; last adds the end time and the done event. */
    proto_stEthLoopBackResult result(String now, boolean last) {
        seconds = (System.nanoTime() - startNanos) / 1e9;
        double fps = speed * 1e6 / ((FRAME + 20) * 8);
        double data = fps * FRAME * 8 / 1e6;
        String bytes = String.valueOf((long) (data * 1e6 / 8 * seconds));
        String util = speed > 0 ? "100.00" : "0.00";
        proto_stEthLoopBackResult_summary summary = proto_stEthLoopBackResult_summary.newBuilder()
                .setTxLineRate(speed + " Mbps").setRxLineRate(speed + " Mbps")
                .setTxUtilizationPct(util).setRxUtilizationPct(util)
                .setTxUtilizationBps(f(speed * (speed > 0 ? 1.0 : 0))).setRxUtilizationBps(f(speed * (speed > 0 ? 1.0 : 0)))
                .setTxFrameRateBps(f(fps)).setRxFrameRateBps(f(fps))
                .setTxDataRateBps(f(data)).setRxDataRateBps(f(data))
                .setTxBytes(bytes).setRxBytes(bytes).setTxPauseFrame("0").setRxPauseFrame("0").build();

        String destMac = header.getMac().getDest().toLowerCase();
        boolean macBroadcast = destMac.replaceAll("[^0-9a-f]", "").equals("ffffffffffff");
        boolean macMulticast = !macBroadcast && destMac.length() >= 2
                && (Character.digit(destMac.charAt(1), 16) & 1) == 1;
        String destIp = header.getIp().getDestIp();
        boolean ipBroadcast = destIp.endsWith(".255");
        int first = destIp.matches("\\d+\\..*") ? Integer.parseInt(destIp.substring(0, destIp.indexOf('.'))) : 0;
        boolean ipMulticast = first >= 224 && first <= 239;
        boolean l3 = layer >= 2;
        proto_stEthLoopBackResult_traffic traffic = proto_stEthLoopBackResult_traffic.newBuilder()
                .setFrameType(proto_stEthLoopBackResult_frame_type.newBuilder().setRxFrmTestedPct(util).setRxFrmNonTestPct("0.00"))
                .setFrameSize(proto_stEthLoopBackResult_frame_size.newBuilder()
                        .setSizeLower64BytesDistributionPct("0.00").setSize64127BytesDistributionPct("0.00")
                        .setSize128255BytesDistributionPct("0.00").setSize256511BytesDistributionPct("0.00")
                        .setSize5121023BytesDistributionPct("0.00").setSize10241279BytesDistributionPct("0.00")
                        .setSize12801518BytesDistributionPct(util).setSizeHigher1518BytesDistributionPct("0.00"))
                .setTrafficType(proto_stEthLoopBackResult_traffic_type.newBuilder()
                        .setL2UnicastDistributionPct(kind(macBroadcast, macMulticast, 0))
                        .setL2BroadcastDistributionPct(kind(macBroadcast, macMulticast, 1))
                        .setL2MulticastDistributionPct(kind(macBroadcast, macMulticast, 2))
                        .setL3UnicastDistributionPct(l3 ? kind(ipBroadcast, ipMulticast, 0) : "0.00")
                        .setL3BroadcastDistributionPct(l3 ? kind(ipBroadcast, ipMulticast, 1) : "0.00")
                        .setL3MulticastDistributionPct(l3 ? kind(ipBroadcast, ipMulticast, 2) : "0.00"))
                .build();

        double fat = speed > 0 ? (FRAME + 20) * 8.0 / speed : 0;
        proto_stEthLoopBackResult_events.Builder events = proto_stEthLoopBackResult_events.newBuilder();
        if (!reported) {
            reported = true;
            events.addEventsArray(event(start, speed > 0 ? "Test Started" : "Loss of Signal"));
        }
        if (last) {
            events.addEventsArray(event(now, "Test Done"));
        }
        return proto_stEthLoopBackResult.newBuilder().setSt(start).setEt(last ? now : "").setMacSource(mac)
                .setSummary(summary)
                .setRate(proto_stEthLoopBackResult_rate.newBuilder().setRxFrmRateCur(f(fps)).setRxDataRateCur(f(data)))
                .setTraffic(traffic)
                .setErrors(proto_stEthLoopBackResult_errors.newBuilder().setCrcFcsCur("0").setCrcFcsTot("0")
                        .setIpChecksumCur("0").setIpChecksumTot("0").setTcpUdpChecksumCur("0").setTcpUdpChecksumTot("0")
                        .setJabberFrmCur("0").setJabberFrmTot("0").setRuntFrmCur("0").setRuntFrmTot("0"))
                .setAlarms(proto_stEthLoopBackResult_alarms.newBuilder().setLosCur(speed > 0 ? "0" : "1")
                        .setLosTot(speed > 0 ? "0" : "1").setLosyncCur("0").setLosyncTot("0")
                        .setPatternLossCur("0").setPatternLossTot("0").setServiceDisruptionCur("0")
                        .setServiceDisruptionTot("0").setServiceDisruptionLast("0").setServiceDisruptionMin("0")
                        .setServiceDisruptionMax("0").setServiceDisruptionTimes("0"))
                .setEvents(events)
                .setDelay(proto_stEthLoopBackResult_delay.newBuilder().setFatCur(f(fat)).setFatAvg(f(fat))
                        .setFatMin(f(fat)).setFatMax(f(fat)).setFdvCur("0.00"))
                .build();
    }

    private static proto_stEthLoopBackResult_events_array event(String time, String type) {
        return proto_stEthLoopBackResult_events_array.newBuilder().setTime(time).setEventType(type)
                .setNumOfEvents("1").setTest("Ethernet Loopback").build();
    }

    /** The run's figures for the report. */
    List<String[]> rows() {
        double fps = speed * 1e6 / ((FRAME + 20) * 8);
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Start", start});
        rows.add(new String[]{"Layer", String.valueOf(layer)});
        rows.add(new String[]{"Line rate (Mbps)", String.valueOf(speed)});
        rows.add(new String[]{"Source MAC", mac});
        rows.add(new String[]{"Frame rate (fps)", f(fps)});
        rows.add(new String[]{"Data rate (Mbps)", f(fps * FRAME * 8 / 1e6)});
        rows.add(new String[]{"Duration (s)", f(seconds)});
        rows.add(new String[]{"Errors", "0"});
        return rows;
    }
}
