package com.norvodor.app.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkUtil {

    /**
     * The device's own address on its network interfaces: an IPv4 address for type 1, an IPv6
     * address (without the zone suffix) for any other type. Loopback and link-local addresses are
     * skipped. Null when no such address exists or the interfaces cannot be read.
     */
    public static String getIpAddress(int type) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }

            // Interfaces and addresses are walked in the order the system lists them, and the
            // first match wins, so a device with several addresses yields only one.
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }

                    boolean isIpv4 = address instanceof Inet4Address;
                    // Type 1 asks for IPv4; any other value asks for IPv6, so 0 and 2 behave
                    // alike.
                    if (type == 1 && isIpv4) {
                        return address.getHostAddress();
                    }
                    if (type != 1 && !isIpv4) {
                        String host = address.getHostAddress();
                        // An IPv6 host string may carry a scope suffix after '%'; everything from
                        // '%' on is cut, leaving the bare address.
                        int zoneIndex = host.indexOf('%');
                        return zoneIndex < 0 ? host : host.substring(0, zoneIndex);
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }
}
