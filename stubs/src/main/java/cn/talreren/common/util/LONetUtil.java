package cn.talreren.common.util;

import cn.talreren.exception.LOException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the LO box: network facts of this machine.
 */
public class LONetUtil {

    /**
     * The address that this machine's host name resolves to.
     */
    public static String getLocalHost() throws LOException {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new LOException("Local host can not be resolved", e);
        }
    }
}
