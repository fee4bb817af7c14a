package cn.prirolix.swap.core;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Name and address of this machine, as a request names its target host.
 */
public final class HostUtils {

    private HostUtils() {
    }

    public static String getHostName() {
        return getLocalHost().getHostName();
    }

    public static String getHostAddress() {
        return getLocalHost().getHostAddress();
    }

    private static InetAddress getLocalHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
