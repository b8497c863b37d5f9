package com.rennebex.netbox.utils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks and converts IP address literals. Nothing here looks a name up: text that is not an
 * address literal gives false or null.
 */
public class IPUtil {

    /**
     * Dotted quad: four decimal parts of 1 to 3 digits, each 0 to 255, e.g. "192.168.1.10".
     */
    public static boolean isIpv4(String ip) {
        return ipv4Bytes(ip) != null;
    }

    /**
     * Eight colon-separated groups of 1 to 4 hex digits, where one "::" may stand for one or more
     * zero groups and the last two groups may be written as a dotted quad, e.g. "fe80::1a" or
     * "::ffff:192.168.1.1". A zone ("%eth0") or prefix length ("/64") is not accepted.
     */
    public static boolean isIpv6(String ip) {
        return ipv6Bytes(ip) != null;
    }

    /**
     * The address of an IPv4 literal, or null for null, empty or any other text.
     */
    public static Inet4Address getIPV4ByName(String ip) {
        byte[] bytes = ipv4Bytes(ip);
        if (bytes == null) {
            return null;
        }
        try {
            return (Inet4Address) InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * The address of an IPv6 literal (no scope), or null for null, empty or any other text.
     */
    public static Inet6Address getIPV6ByName(String ip) {
        byte[] bytes = ipv6Bytes(ip);
        if (bytes == null) {
            return null;
        }
        try {
            return Inet6Address.getByAddress(null, bytes, -1);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static byte[] ipv4Bytes(String ip) {
        if (ip == null) {
            return null;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("[0-9]{1,3}")) {
                return null;
            }
            int value = Integer.parseInt(parts[i]);
            if (value > 255) {
                return null;
            }
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    private static byte[] ipv6Bytes(String ip) {
        if (ip == null || ip.isEmpty()) {
            return null;
        }
        int gap = ip.indexOf("::");
        if (gap != ip.lastIndexOf("::")) {
            return null;
        }
        List<Integer> head = new ArrayList<>();
        List<Integer> tail = new ArrayList<>();
        if (gap < 0) {
            if (!readGroups(ip, head)) {
                return null;
            }
            if (head.size() != 8) {
                return null;
            }
        } else {
            // only the part after "::" may end in a dotted quad
            if (ip.substring(0, gap).indexOf('.') >= 0
                    || !readGroups(ip.substring(0, gap), head)
                    || !readGroups(ip.substring(gap + 2), tail)) {
                return null;
            }
            if (head.size() + tail.size() > 7) {
                return null;
            }
        }
        byte[] bytes = new byte[16];
        for (int i = 0; i < head.size(); i++) {
            putGroup(bytes, i, head.get(i));
        }
        for (int i = 0; i < tail.size(); i++) {
            putGroup(bytes, 8 - tail.size() + i, tail.get(i));
        }
        return bytes;
    }

    /**
     * Adds the 16-bit groups of "a:b:c" (or "a:b:1.2.3.4") to groups; "" adds none. False if a
     * group is empty or not 1 to 4 hex digits.
     */
    private static boolean readGroups(String text, List<Integer> groups) {
        if (text.isEmpty()) {
            return true;
        }
        String[] parts = text.split(":", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i == parts.length - 1 && part.indexOf('.') >= 0) {
                byte[] v4 = ipv4Bytes(part);
                if (v4 == null) {
                    return false;
                }
                groups.add(((v4[0] & 0xff) << 8) | (v4[1] & 0xff));
                groups.add(((v4[2] & 0xff) << 8) | (v4[3] & 0xff));
            } else if (part.matches("[0-9a-fA-F]{1,4}")) {
                groups.add(Integer.parseInt(part, 16));
            } else {
                return false;
            }
        }
        return true;
    }

    private static void putGroup(byte[] bytes, int index, int group) {
        bytes[index * 2] = (byte) (group >> 8);
        bytes[index * 2 + 1] = (byte) group;
    }
}
