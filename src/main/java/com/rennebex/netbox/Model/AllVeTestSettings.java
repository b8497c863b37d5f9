/*
 * Holds VeTest profiles and parses two text server lists into VeTestSetting objects. The
 * constructor seeds veTestSettings with a default profile and a "last configuration" profile, and
 * derives currentSetting from the first. loadVeEXManagedSettings fills veEXManagedSettingGroups
 * from comma-separated lines, and loadNetgaugeSettings fills netgaugeSettingGroups from
 * brace-delimited key = value blocks. Each loader saves UserSettings when done and reports whether
 * it produced anything. testPortIdJudge turns currentPortType into a port number string.
 */
package com.rennebex.netbox.Model;

import com.rennebex.netbox.App;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AllVeTestSettings implements Serializable {
    public ArrayList<VeTestSettingGroup> veEXManagedSettingGroups = new ArrayList<>();
    public ArrayList<VeTestSetting> netgaugeSettingGroups = new ArrayList<>();
    /**
     * Read by testPortIdJudge, and starts at the first RJ45 port.
     */
    public NetboxMsgFormat.TestPortId currentPortType = NetboxMsgFormat.TestPortId.eRJ45_1;
    public ArrayList<VeTestSetting> veTestSettings = new ArrayList<>();
    public VeTestSetting currentSetting = null;
    public AllVeTestSettings() {
        VeTestSetting first = new VeTestSetting();
        VeTestSetting second = new VeTestSetting();
        second.profileName = App.getLocalizedString(R.string.last_configuration);
        veTestSettings.add(first);
        veTestSettings.add(second);
        // currentSetting is built from the first list entry through copy(true) rather than
        // pointing at that entry.
        currentSetting = first.copy(true);
    }

    /**
     * Parses line by line. A line starting with g or G opens a new group named by its second
     * comma-separated field. A line starting with A or S becomes a setting in the latest group.
     * Other lines, and A or S lines that come before any group, are skipped. The group list is
     * cleared first, so each call replaces earlier results. A group line without a comma throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean loadVeEXManagedSettings(String veEXManagedSettings){
        String[] lines = veEXManagedSettings.split("\n");
        veEXManagedSettingGroups.clear();
        VeTestSettingGroup currentGroup = null;
        String[] parts;
        for (String line : lines) {
            if (line.startsWith("g") || line.startsWith("G")) {
                currentGroup = new VeTestSettingGroup();
                veEXManagedSettingGroups.add(currentGroup);
                currentGroup.name = line.split(",")[1].trim();
            }
            else if (line.startsWith("A") || line.startsWith("S")) {
                if (currentGroup == null) {
                    continue;
                }
                parts = line.split(",");
                VeTestSetting setting = new VeTestSetting();
                setting.sponsor = currentGroup.name;
                // Short form has the fields tag, ip, path, name. Exactly five fields means the
                // name itself contained a comma, so the fifth field is joined back onto it.
                if (parts.length >= 4) {
                    setting.ip = parts[1].trim();
                    setting.path = parts[2].trim();
                    setting.name = parts[3].trim();
                }
                if (parts.length == 5) {
                    setting.name += ",";
                    setting.name += parts[4].trim();
                }
                // Long form has the fields tag, ip, path, filename, port, an unread field, name.
                // For example, "A,ip,/t,f.bin,0,x,Srv" gives tcpport 80 and name "Srv", replacing
                // the short-form name set above. A non-numeric port throws NumberFormatException,
                // and eight fields rejoin a name that contained a comma.
                if (parts.length >= 7) {
                    setting.ip = parts[1].trim();
                    setting.path = parts[2].trim();
                    setting.filename = parts[3].trim();
                    setting.tcpport = Integer.parseInt(parts[4].trim());
                    if (setting.tcpport == 0) {
                        setting.tcpport = 80;
                    }
                    setting.name = parts[6].trim();
                }
                if (parts.length == 8) {
                    setting.name += ",";
                    setting.name += parts[7].trim();
                }
                currentGroup.savedVeTestSettings.add(setting);
            }
        }
        UserSettings.getInstance().save();
        return !veEXManagedSettingGroups.isEmpty();
    }

    /**
     * Takes the first "isp =" line (it needs a space before the equals sign and a trailing
     * newline) as the ISP given to every parsed server. Each block of "{" plus newline, then key =
     * value lines, then "}" straight after the last newline becomes one setting. Braces and quotes
     * are stripped before the lines are split.
     */
    public boolean loadNetgaugeSettings(String netgaugeSettings) {
        String isp = "";
        Pattern patternISP = Pattern.compile("isp =.*\\n");
        Matcher matcherISP = patternISP.matcher(netgaugeSettings);
        if (matcherISP.find()) {
            String lineWithISP = matcherISP.group();
            String[] parts = lineWithISP.split("=");
            if (parts.length >= 2) {
                isp = parts[1].trim().replace("\"", "");
            }
        }
        // group full string
        Pattern patternNetgaugeGroup = Pattern.compile("(\\{\\n)(.*=.*\\n)*\\}");
        Matcher matcherNetgaugeGroup = patternNetgaugeGroup.matcher(netgaugeSettings);
        netgaugeSettingGroups.clear();
        while (matcherNetgaugeGroup.find()) {
            String groupString = matcherNetgaugeGroup.group();
            groupString = groupString.replace("{", "");
            groupString = groupString.replace("}", "");
            groupString = groupString.replace("\"", "");
            groupString = groupString.trim();

            String[] infoArray = groupString.split("\n");
            Map<String, String> infoMap = new HashMap<String, String>();
            for (String s : infoArray) {
                if (s.length() > 0) {
                    String[] parts = s.split("=");
                    // A non-empty line without '=' throws ArrayIndexOutOfBoundsException here, and
                    // any text after a second '=' is dropped.
                    infoMap.put(parts[0].trim(), parts[1].trim());
                }
            }

            VeTestSetting setting = new VeTestSetting();
            String host = infoMap.get("host");
            // host must have the form "address:port": "srv:8080" gives ip "srv" and tcpport 8080.
            // A block with no host key throws NullPointerException.
            setting.ip = host.split(":")[0];
            setting.tcpport = Integer.parseInt(host.split(":")[1]);
            setting.name = infoMap.get("name");
            setting.netguageTestServerID = infoMap.get("serverid");
            setting.host = infoMap.get("host");
            setting.country = infoMap.get("country");
            setting.sponsor = infoMap.get("sponsor");
            setting.isp = isp;
            netgaugeSettingGroups.add(setting);

        }
        UserSettings.getInstance().save();
        return !netgaugeSettingGroups.isEmpty();
    }

    /**
     * RJ45 ports give their number 1 to 4, and both SFP ports also give "1", so the string alone
     * can't tell an SFP port from RJ45 port 1. Any other id gives "-1".
     */
    public String testPortIdJudge(){
        switch (currentPortType) {
            case eRJ45_1:
                return "1";
            case eRJ45_2:
                return "2";
            case eRJ45_3:
                return "3";
            case eRJ45_4:
                return "4";
            case eSFP_1G:
                return "1";
            case eSFP_25:
                return "1";
            default:
                break;
        }
        return "-1";
    }
}
