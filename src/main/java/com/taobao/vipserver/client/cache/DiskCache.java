package com.taobao.vipserver.client.cache;

public class DiskCache {

    /**
     * The separator of the lines in the cache files.
     */
    public static String getLineSeperator() {
        return "\n";
    }
}
