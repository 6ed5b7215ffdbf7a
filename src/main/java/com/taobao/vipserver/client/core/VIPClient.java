/*
 * Supplies the client's settings from system properties and wraps java.util.logging. getCacheDir
 * and getJmenv read their property on every call, so a property set before the call takes effect.
 * Log puts a bracketed code in front of each message.
 */
package com.taobao.vipserver.client.core;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VIPClient {

    public static final Log LOG = new Log();

    /**
     * The folder of the disk caches.
     */
    public static String getCacheDir() {
        // With user.home set to /home/a, this gives /home/a/vipsrv-cache, the same folder
        // StubFixture clears.
        return System.getProperty("user.home") + File.separator + "vipsrv-cache";
    }

    /**
     * host:port of the address server.
     */
    public static String getJmenv() {
        return System.getProperty("com.taobao.vipserver.jmenv", "localhost:8080");
    }

    public static class Log {
        private final Logger logger = Logger.getLogger("com.taobao.vipserver.client");

        public void info(String msg) {
            logger.info(msg);
        }

        public void info(String code, String msg) {
            // Code "X1" and message "m" are logged as "[X1] m".
            logger.info("[" + code + "] " + msg);
        }

        public void error(String code, String msg) {
            logger.severe("[" + code + "] " + msg);
        }

        public void error(String code, String msg, Throwable throwable) {
            logger.log(Level.SEVERE, "[" + code + "] " + msg, throwable);
        }
    }
}
