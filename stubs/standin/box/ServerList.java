package standin.box;

/**
 * Stand-in for the NetBox test box: the server lists it hands to the app on an update request,
 * in the two text formats that Model/AllVeTestSettings parses (the VeEX managed list of group
 * and server lines, and the speedtest configuration of isp and server blocks). The servers are
 * loopback addresses that nothing listens on; the box never contacts them, it only works out
 * its results as if it had (a server's distance adds to the round trip).
 */
final class ServerList {

    /** VeEX managed servers: group, host, path, file, TCP port, name, distance in km. */
    static final String[][] VEEX = {
            {"VeEX Test Servers", "127.0.0.21", "speedtest", "10MB.bin", "80", "Stand-in server A", "20"},
            {"VeEX Test Servers", "127.0.0.22", "speedtest", "10MB.bin", "8080", "Stand-in server B", "350"},
            {"Lab", "127.0.0.23", "files", "1MB.bin", "80", "Lab server", "1"},
    };

    /** Speedtest servers: server id, host, TCP port, name, country, sponsor, distance in km. */
    static final String[][] NETGAUGE = {
            {"1001", "127.0.0.31", "8080", "Near City", "Loopland", "Stand-in Sponsor A", "12"},
            {"1002", "127.0.0.32", "8080", "Mid Town", "Loopland", "Stand-in Sponsor B", "240"},
            {"1003", "127.0.0.33", "8080", "Far Harbour", "Loopland", "Stand-in Sponsor C", "1800"},
    };

    static final String ISP = "Stand-in ISP";

    /** The VeEX list: "G,<group>" opens a group, "A,ip,path,file,port,0,name" adds a server. */
    static String veex() {
        StringBuilder sb = new StringBuilder();
        String group = null;
        for (String[] s : VEEX) {
            if (!s[0].equals(group)) {
                group = s[0];
                sb.append("G,").append(group).append('\n');
            }
            sb.append("A,").append(s[1]).append(',').append(s[2]).append(',').append(s[3]).append(',')
                    .append(s[4]).append(",0,").append(s[5]).append('\n');
        }
        return sb.toString();
    }

    /** The speedtest configuration: isp = "..." and one { key = "value" } block per server. */
    static String netgauge() {
        StringBuilder sb = new StringBuilder("isp = \"").append(ISP).append("\"\n");
        for (String[] s : NETGAUGE) {
            sb.append("{\n")
                    .append("serverid = \"").append(s[0]).append("\"\n")
                    .append("host = \"").append(s[1]).append(':').append(s[2]).append("\"\n")
                    .append("name = \"").append(s[3]).append("\"\n")
                    .append("country = \"").append(s[4]).append("\"\n")
                    .append("sponsor = \"").append(s[5]).append("\"\n")
                    .append("}\n");
        }
        return sb.toString();
    }

    /** Round-trip time that a server's distance adds, 10 µs a km, 0 for a host not listed. */
    static int distanceRttUs(String host) {
        for (String[][] list : new String[][][]{VEEX, NETGAUGE}) {
            for (String[] s : list) {
                if (s[1].equals(host)) {
                    return Integer.parseInt(s[6]) * 10;
                }
            }
        }
        return 0;
    }

    private ServerList() {
    }
}
