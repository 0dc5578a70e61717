/*
 * Checks TCP reachability of a host written as a URL, a host, host:port or a bracketed IPv6
 * literal. Both ping overloads and getTargetIP start with getHostAndPort, which returns {host,
 * port with the scheme default, written port or null}. The one-argument overload passes the
 * defaulted port to the three-argument one, which parses the target again, resolves the host once
 * and runs count connects one after another, each waiting at most PROBE_TIMEOUT.
 */
package com.bravalio.platform.android.utility;

import com.bravalio.platform.android.model.PingResult;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Reachability test of a server. ICMP needs root, so each probe is a timed TCP connect to the
 * target's port: the result gives the share of failed probes in percent, the average connect time
 * in milliseconds of the probes that succeeded, and the address that was tried. The calls block,
 * so they are made from worker threads; an interrupted thread stops before its next probe.
 */
public class Ping {
    private static final String TAG = "Ping";
    /**
     * Longest wait for one probe, in milliseconds.
     */
    private static final int PROBE_TIMEOUT = 1000;

    /**
     * Probes the target count times on the port of its URL, or 443 for https and 80 otherwise.
     * target may be a URL ("https://host/path") or a bare host. Returns null when the host does
     * not resolve, no probe succeeds or the thread is interrupted.
     */
    public static PingResult ping(String target, int count) {
        String[] hostAndPort = getHostAndPort(target);
        if (hostAndPort == null) {
            return null;
        }
        // hostAndPort[1] is the written port or the scheme default; the callee parses the target
        // again and prefers a written port anyway.
        return ping(target, hostAndPort[1], count);
    }

    /**
     * Probes the target's host count times on the port written in the target ("host:8080"), else
     * on the given port. Returns null when the port is not a number, the host does not resolve, no
     * probe succeeds or the thread is interrupted.
     */
    public static PingResult ping(String target, String port, int count) {
        String[] hostAndPort = getHostAndPort(target);
        // Rejecting count <= 0 here also keeps the loss-rate division below from dividing by zero.
        if (hostAndPort == null || count <= 0) {
            return null;
        }
        // A written port wins over the argument: ping("host:8080", "80", 3) probes 8080.
        if (hostAndPort[2] != null) {
            port = hostAndPort[2];
        }
        int portNumber;
        try {
            portNumber = Integer.parseInt(port.trim());
        } catch (Exception e) {
            XinydDebug.log(TAG, "invalid port:" + port, 6);
            return null;
        }
        InetAddress address;
        try {
            // Resolving once means every probe goes to the same address, the one reported in the
            // result.
            address = InetAddress.getByName(hostAndPort[0]);
        } catch (Exception e) {
            XinydDebug.log(TAG, "cannot resolve:" + hostAndPort[0], 6);
            return null;
        }

        int received = 0;
        long totalDelay = 0;
        for (int i = 0; i < count; i++) {
            // The interrupt flag is only read between probes; a connect already running still
            // waits up to its timeout, so a call can take about count seconds.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            // A new socket for each probe, because a closed Socket cannot connect again.
            Socket socket = new Socket();
            long start = System.nanoTime();
            try {
                socket.connect(new InetSocketAddress(address, portNumber), PROBE_TIMEOUT);
                // Each delay is cut to whole milliseconds before it is added, so a connect under 1
                // ms adds 0.
                totalDelay += (System.nanoTime() - start) / 1000000;
                received++;
            } catch (IOException e) {
                // a lost probe
            } catch (IllegalArgumentException e) {
                XinydDebug.log(TAG, "invalid port:" + port, 6);
                return null;
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        if (received == 0) {
            return null;
        }
        // Example: count 4 with 3 answers gives 25.0, and a total of 100 ms gives an average of 33
        // by integer division.
        double lossRate = (count - received) * 100.0 / count;
        return new PingResult(lossRate, (int) (totalDelay / received), address.getHostAddress());
    }

    /**
     * Returns the IP address the target's host resolves to, or null when it does not resolve.
     */
    public static String getTargetIP(String target) {
        String[] hostAndPort = getHostAndPort(target);
        if (hostAndPort == null) {
            return null;
        }
        try {
            return InetAddress.getByName(hostAndPort[0]).getHostAddress();
        } catch (Exception e) {
            XinydDebug.log(TAG, "cannot resolve:" + hostAndPort[0], 6);
            return null;
        }
    }

    /**
     * Splits a URL or host into {host, port, written port or null}, dropping the scheme, user info
     * and path. The port is the one written in the target, else 443 for https and 80 otherwise.
     * Null for an empty host.
     */
    private static String[] getHostAndPort(String target) {
        if (target == null) {
            return null;
        }
        // The steps run in order: the scheme, then the path, query and fragment, then user info,
        // then the port.
        String rest = target.trim();
        String port = "80";
        String written = null;
        int schemeEnd = rest.indexOf("://");
        if (schemeEnd >= 0) {
            if ("https".equalsIgnoreCase(rest.substring(0, schemeEnd))) {
                port = "443";
            }
            rest = rest.substring(schemeEnd + 3);
        }
        // Each cut shortens rest, so the result ends before the earliest of the three characters.
        for (char end : new char[]{'/', '?', '#'}) {
            int index = rest.indexOf(end);
            if (index >= 0) {
                rest = rest.substring(0, index);
            }
        }
        // After the path is cut, any '@' left belongs to user info; the last one marks where the
        // host starts.
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            rest = rest.substring(at + 1);
        }
        String host = rest;
        if (rest.startsWith("[")) { // IPv6 literal, e.g. [::1]:8080
            int close = rest.indexOf(']');
            if (close < 0) {
                return null;
            }
            host = rest.substring(1, close);
            // "[::1]" with no port, or with a bare trailing ':', leaves written null and keeps the
            // default port.
            if (rest.startsWith(":", close + 1) && rest.length() > close + 2) {
                written = rest.substring(close + 2);
            }
        } else if (rest.indexOf(':') >= 0 && rest.indexOf(':') == rest.lastIndexOf(':')) {
            host = rest.substring(0, rest.indexOf(':'));
            if (rest.length() > rest.indexOf(':') + 1) {
                written = rest.substring(rest.indexOf(':') + 1);
            }
        }
        if (host.length() == 0) {
            return null;
        }
        return new String[]{host, written == null ? port : written, written};
    }
}
