/*
 * Resolves this host's address on the first call that finds none cached and returns the cached
 * text afterwards; an unresolvable local name gives 127.0.0.1.
 */
package com.taobao.vipserver.client.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {

    private static String localIP;

    public static String localIP() {
        if (localIP == null) {
            try {
                localIP = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                localIP = "127.0.0.1";
            }
        }
        return localIP;
    }
}
