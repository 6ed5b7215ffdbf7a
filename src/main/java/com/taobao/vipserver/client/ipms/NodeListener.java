package com.taobao.vipserver.client.ipms;

import java.util.List;

/**
 * Told of the IPs whose unit or site changed. Implemented by the library's callers.
 */
public interface NodeListener {
    boolean onChanged(List<String> ips);
}
