package com.taobao.vipserver.client.ipms;

/**
 * Told of the useAddressServer switch. Implemented by the library's callers.
 */
public interface SwitchListener {
    boolean onChanged(boolean useAddressServer);
}
