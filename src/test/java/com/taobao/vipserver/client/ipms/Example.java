/*
 * Runs the library from the command line. It registers a switch listener and a node listener for
 * the given IPs, then prints each IP's unit, site and host. It asks the address server for the
 * unit list and the env, then sleeps so that notices from the background poll can still print.
 */
package com.taobao.vipserver.client.ipms;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A caller of the library. Arguments: how many seconds to keep running, then IPs.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // args[0] is required. If it is the only argument, ips is empty.
        long seconds = Long.parseLong(args[0]);
        List<String> ips = Arrays.asList(args).subList(1, args.length);

        NodeReactor.listenAddressServerSwitch(new SwitchListener() {
            public boolean onChanged(boolean useAddressServer) {
                System.out.println("useAddressServer: " + useAddressServer);
                return true;
            }
        });
        NodeReactor.interests(new NodeListener() {
            public boolean onChanged(List<String> changed) {
                for (String ip : changed) {
                    System.out.println("changed: " + ip + " unit: " + NodeReactor.getUnitByIP(ip)
                        + " site: " + NodeReactor.getSiteByIP(ip));
                }
                return true;
            }
        }, ips);

        for (String ip : ips) {
            System.out.println(ip + " unit: " + NodeReactor.getUnitByIP(ip) + " site: "
                + NodeReactor.getSiteByIP(ip));
        }
        System.out.println("hosts: " + NodeReactor.getHostsByIPs(ips));

        NodeReactor.getEnvListFromAddressServer();
        NodeReactor.getEnvFromAddressServer();

        // Keeps main running for the given seconds, the only window in which listener output can
        // appear after the first calls.
        TimeUnit.SECONDS.sleep(seconds);
    }
}
