package com.taobao.vipserver.client.core;

/**
 * Observer of hosts.
 */
public interface HostListener {
}
