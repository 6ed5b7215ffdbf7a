/*
 * Keeps a client-side cache of per-IP host records (unit, site, node group, app use type, app
 * name) that come from the server's "queryNodes" call, saves them to a file under the user's home
 * and polls them again on a daemon thread. The static block creates the two single-thread
 * schedulers, loads the saved switch flags, hosts and env tags from disk, and starts the first
 * polling round after 3 seconds. Each round then reschedules itself using the delay the server
 * last sent. Lookups add IPs to the polled set. Server answers flag changed IPs in changedIPs, and
 * a NotifyTask on the dispatcher thread then tells NodeListener and SwitchListener registrations.
 */
package com.taobao.vipserver.client.ipms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.taobao.vipserver.client.cache.ConcurrentDiskUtil;
import com.taobao.vipserver.client.cache.DiskCache;
import com.taobao.vipserver.client.core.Host;
import com.taobao.vipserver.client.core.HostListener;
import com.taobao.vipserver.client.core.VIPClient;
import com.taobao.vipserver.client.net.HttpClient;
import com.taobao.vipserver.client.net.VIPServerProxy;
import com.taobao.vipserver.client.utils.CollectionUtils;
import com.taobao.vipserver.client.utils.IOUtils;
import com.taobao.vipserver.client.utils.NetUtils;
import com.taobao.vipserver.client.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * This is command process central of client.
 */
public class NodeReactor {

    /**
     * Runs the polling loop: the first asyncUpdateNode call from the static block and each later
     * round that asyncUpdateNode schedules.
     */
    private static ScheduledExecutorService executor;
    /**
     * Runs NotifyTask so that listeners are called off the polling thread; setExecutor swaps it
     * out.
     */
    private static ScheduledExecutorService dispatcher;
    /**
     * Read once at class load. When false, NodeUpdater.run returns before querying, but
     * asyncUpdateNode still reschedules, so the loop keeps ticking without doing work.
     */
    private static boolean enableAutoUpdate = Boolean.valueOf(
            System.getProperty("com.taobao.vipserver.node.autoupdate", "true"));
    private static BlockingQueue<String> QUEUE = new LinkedBlockingDeque<String>(1048576);
    /**
     * Used as a set (key equals value) of IPs asked for through the lookup methods;
     * removeNodeListener keeps these IPs polled even when no listener wants them.
     */
    private static Map<String, String> ipMap = new ConcurrentHashMap<String, String>();
    /**
     * IPs queried in each polling round; lookups, interests and removeNodeListener change it while
     * NodeUpdater copies it at construction.
     */
    private static Set<String> allInterestsIPs = Collections.synchronizedSet(new HashSet<String>());
    private static ConcurrentMap<HostListener, List<String>> observers = new ConcurrentHashMap<HostListener, List<String>>();
    private static Map<String, VIPServerProxy.Node> nodeCache = new ConcurrentHashMap<String, VIPServerProxy.Node>();
    /**
     * Not final: cleanCache replaces the whole cache, so code holding the old instance or its
     * asMap view keeps working on the old entries.
     */
    private static HostCache hostsMap = new HostCache();

    /**
     * Later reads miss and go through the loader again, one server request per IP; the logged size
     * is that of the fresh cache.
     */
    public static void cleanCache() {
        hostsMap = new HostCache();
        VIPClient.LOG.info("NA", "armory cache is cleaned up, size: " + hostsMap.asMap().size());
    }

    /**
     * Guava refresh reloads the key through getNode; if the load fails or yields null, Guava logs
     * it and keeps the old value.
     */
    public static void refreshCache(String ip) {
        hostsMap.refreshCache(ip);
        VIPClient.LOG.info("NA", "armory cache of " + ip + " is cleaned up, size: " + hostsMap.asMap().size());
    }

    /**
     * Misses call getNode, which asks the server for one IP in the caller's thread; size-based
     * eviction starts beyond 100000 entries.
     */
    private static class HostCache {
        private LoadingCache<String, Host> hostsMap = CacheBuilder.newBuilder()
            .maximumSize(100000)
            .build(
                new CacheLoader<String, Host>() {
                    // getNode returns null on an empty response or an empty "nodes" array; Guava
                    // rejects a null from a loader with an exception, which get below turns into
                    // null.
                    public Host load(String ip) throws Exception {
                        return getNode(ip);
                    }
                });

        /**
         * Returns null for any failed or empty load, so every caller must handle null; the same IP
         * is tried again on the next call because nothing was stored.
         */
        public Host get(String key) {
            try {
                return hostsMap.get(key);
            } catch (Exception e) {
                VIPClient.LOG.error("NA", "Exception while get key from cache: " + key, e);
                return null;
            }
        }

        public void put(String key, Host host) {
            hostsMap.put(key, host);
        }

        /**
         * A live view: reading through it never triggers the loader, which lets updateNodeNow
         * compare against cached entries without extra server calls.
         */
        Map<String, Host> asMap() {
            return hostsMap.asMap();
        }

        void refreshCache(String key) {
            hostsMap.refresh(key);
        }
    }

    /**
     * Each NodeListener maps to its own copy of the IP list passed to interests; a second
     * interests call for the same listener replaces it.
     */
    private static ConcurrentMap<NodeListener, List<String>> listeners = new ConcurrentHashMap<NodeListener, List<String>>();
    /**
     * Only the key "useAddressServer" is used in this class.
     */
    private static Map<String, List<SwitchListener>> switchListeners = new ConcurrentHashMap<String, List<SwitchListener>>();
    /**
     * IP to "changed since last notification": getNode and updateNodeNow set true, onIPChanges
     * sets false; this class only flips values and does not remove entries.
     */
    private static ConcurrentMap<String, Boolean> changedIPs = new ConcurrentHashMap<String, Boolean>();

    /**
     * Holds two lines, "useAddressServer:<bool>" then "compatibleMode:<bool>", in the order
     * loadAddressServerConfig reads them.
     */
    private static final String PROPERTIES_FILE_PATH = System.getProperty("user.home")
        + File.separator + "vipsrv-cache" + File.separator + "vipclient.properties";
    /**
     * One serialized Host per line, written by writeAllHosts2Disk and read back at class load.
     */
    private static final String HOSTS_CACHE_FILE = System.getProperty("user.home")
        + File.separator + "vipsrv-cache" + File.separator + "00-00---000-ALL_HOSTS-000---00-00";
    /**
     * A single line holding envMap as JSON.
     */
    private static final String ENV_CACHE_FILE = System.getProperty("user.home")
        + File.separator + "vipsrv-cache" + File.separator + "00-00---000-ENV_CONFIGS-000---00-00";

    /**
     * Server timestamp from the last response, sent back with each query; starts at 0.
     */
    private static long timestamp = 0L;
    /**
     * Delay between polling rounds: 30 seconds until a response carries "armoryCacheMillis".
     */
    private static long cacheMillis = TimeUnit.SECONDS.toMillis(30);

    public static boolean useAddressServer = false;
    private static long switchCacheMillis = TimeUnit.SECONDS.toMillis(30);
    private static long envCacheMillis = TimeUnit.SECONDS.toMillis(60);
    /**
     * Keys are "env@@<ip>", "envList@@<ip>" and "envGroup@@<ip>" as built by processEnvJSON;
     * loadEnvConfig may replace the whole map.
     */
    public static ConcurrentMap<String, List<Tag>> envMap = new ConcurrentHashMap<String, List<Tag>>();
    private static boolean compatibleMode = true;

    private static Map<String, Future> envUpdaterMap = new ConcurrentHashMap<String, Future>();

    // cached unit list fetched from the address server
    private static List<String> diamondUnitList = new CopyOnWriteArrayList<String>();
    /**
     * First line of the last successful "/env" answer; empty until one arrives.
     */
    private static String envFromAddressServer = "";

    static {
        // Both threads are daemons, so neither keeps the JVM alive.
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("com.taobao.vipserver.client.nodeUpdater");
                t.setDaemon(true);
                return t;
            }
        });
        dispatcher = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("com.taobao.vipserver.client.nodeEventDispatcher");
                t.setDaemon(true);
                return t;
            }
        });
        // Saved flags and hosts load before the first poll, so lookups can be answered from disk
        // before any server call succeeds.
        loadAddressServerConfig();
        loadHostsFromDisk();
        loadEnvConfig();
        // Only this first round uses a fixed 3000 ms delay; asyncUpdateNode schedules the later
        // ones.
        executor.schedule(new Runnable() {
            public void run() {
                asyncUpdateNode();
            }
        }, 3000, TimeUnit.MILLISECONDS);
    }

    public static boolean isCompatibleMode() {
        return compatibleMode;
    }

    public static void setCompatibleMode(boolean compatibleMode) {
        NodeReactor.compatibleMode = compatibleMode;
    }

    /**
     * Only the first two lines count, and only with the exact prefixes; for example
     * "useAddressServer:true" sets the flag to true, while any suffix other than "true" (any case)
     * gives false. A missing file is created empty, so both flags keep their defaults.
     */
    private static void loadAddressServerConfig() {
        try {
            IOUtils.makeSureParentDirExists(VIPClient.getCacheDir());
            IOUtils.createFileIfNessary(PROPERTIES_FILE_PATH);
            File file = new File(PROPERTIES_FILE_PATH);
            if (!file.exists()) {
                return;
            }

            String content = ConcurrentDiskUtil.getFileContent(file,
                Charset.defaultCharset().toString());
            List<String> properties = new ArrayList<String>();
            if (!StringUtils.isEmpty(content)) {
                // The split uses the same separator writeAddressServerConfig writes, so the two
                // stay in step.
                properties = Arrays.asList(content.split(DiskCache.getLineSeperator()));
            }
            if (properties.size() >= 1) {
                String useAddressServer = properties.get(0);
                if (useAddressServer.startsWith("useAddressServer:")) {
                    setUseAddressServer(Boolean.parseBoolean(useAddressServer
                        .substring("useAddressServer:".length())));
                }
            }
            if (properties.size() >= 2) {
                String compatibleMode = properties.get(1);
                if (compatibleMode.startsWith("compatibleMode:")) {
                    setCompatibleMode(Boolean.parseBoolean(compatibleMode
                        .substring("compatibleMode:".length())));
                }
            }
        } catch (Exception e) {
            VIPClient.LOG.error("NA", "failed to load address server config.", e);
        }
    }

    /**
     * Overwrites the whole file with both flags in the line order loadAddressServerConfig expects.
     */
    private static void writeAddressServerConfig() {
        try {
            IOUtils.makeSureParentDirExists(VIPClient.getCacheDir());
            IOUtils.createFileIfNessary(PROPERTIES_FILE_PATH);
            File file = new File(PROPERTIES_FILE_PATH);
            StringBuilder builder = new StringBuilder();
            builder.append("useAddressServer:").append(useAddressServer)
                .append(DiskCache.getLineSeperator())
                .append("compatibleMode:"+compatibleMode);
            ConcurrentDiskUtil.writeFileContent(file, builder.toString(),
                Charset.defaultCharset().toString());
        } catch (Exception e) {
            VIPClient.LOG.error("NA", "failed to write address server config.", e);
        }
    }

    /**
     * Writes a snapshot of the cache through asMap, one Host per line; loadHostsFromDisk parses
     * each line with JSON.parseObject(..., Host.class), so Host.toString must produce JSON that
     * reads back that way.
     */
    private static void writeAllHosts2Disk() {
        try {
            IOUtils.makeSureParentDirExists(VIPClient.getCacheDir());
            IOUtils.createFileIfNessary(HOSTS_CACHE_FILE);
            File file = new File(HOSTS_CACHE_FILE);
            StringBuilder builder = new StringBuilder();
            Map<String, Host> hosts = hostsMap.asMap();
            for (Host host : hosts.values()) {
                builder.append(host.toString());
                builder.append(DiskCache.getLineSeperator());
            }
            ConcurrentDiskUtil.writeFileContent(file, builder.toString(),
                Charset.defaultCharset().toString());
        } catch (Exception e) {
            VIPClient.LOG.error("NA", "failed to write hosts to disk.", e);
        }
    }

    /**
     * putIfAbsent followed by get makes two racing first callers share one list. The listener gets
     * the current value straight away, before any change happens.
     */
    protected static void listenAddressServerSwitch(SwitchListener listener) {
        List<SwitchListener> listenerList = switchListeners.get("useAddressServer");
        if (CollectionUtils.isEmpty(listenerList)) {
            switchListeners.putIfAbsent("useAddressServer", new CopyOnWriteArrayList<SwitchListener>());
            listenerList = switchListeners.get("useAddressServer");
        }
        listenerList.add(listener);

        listener.onChanged(isUseAddressServer());
    }

    /**
     * Matches by identity; removing inside the loop does not disturb it because
     * CopyOnWriteArrayList iterates over a snapshot.
     */
    protected static void removeAddressServerSwitch(SwitchListener listener) {
        List<SwitchListener> listenerList = switchListeners.get("useAddressServer");
        if (listenerList == null) {
            return;
        }
        for (SwitchListener switchListener : listenerList) {
            if (switchListener == listener) {
                listenerList.remove(switchListener);
            }
        }
    }

    /**
     * The catch sits outside the loop, so one line that fails to parse stops the remaining lines
     * from loading; parsed hosts without an IP are skipped.
     */
    private static void loadHostsFromDisk() {
        try {
            IOUtils.makeSureParentDirExists(VIPClient.getCacheDir());
            IOUtils.createFileIfNessary(HOSTS_CACHE_FILE);
            File file = new File(HOSTS_CACHE_FILE);
            String content = ConcurrentDiskUtil.getFileContent(file,
                Charset.defaultCharset().toString());
            List<String> hosts = new ArrayList<String>();
            if (!StringUtils.isEmpty(content)) {
                hosts = Arrays.asList(content.split(DiskCache.getLineSeperator()));
            }
            for (String hostStr : hosts) {
                Host host = JSON.parseObject(hostStr, Host.class);
                if (host != null && !StringUtils.isEmpty(host.getIp())) {
                    hostsMap.put(host.getIp(), host);
                }
            }
        } catch (Exception e) {
            VIPClient.LOG.error("NA", "failed to write hosts to disk.", e);
        }
    }

    /**
     * The listener is called at once with the full list and its result is ignored. IPs that were
     * only in a replaced earlier list stay in the polled set.
     */
    public static void interests(NodeListener listener, List<String> ipList) {
        CopyOnWriteArrayList<String> ips = new CopyOnWriteArrayList<String>(ipList);
        listeners.put(listener, ips);
        for (String ip : ips) {
            if (!allInterestsIPs.contains(ip)) {
                allInterestsIPs.add(ip);
            }
        }
        listener.onChanged(ipList);
    }

    /**
     * Iterating a ConcurrentHashMap while removing from it is allowed; matching is by identity.
     */
    public static void removeNodeListener(NodeListener listener) {
        for (Map.Entry<NodeListener, List<String>> entry : listeners.entrySet()) {
            if (entry.getKey() == listener) {
                // Removal comes first so the check below does not count the removed listener's own
                // list as still wanting an IP.
                listeners.remove(listener);
                List<String> ips = entry.getValue();
                // An IP stays polled while a lookup or another listener still wants it.
                for (String ip : ips) {
                    boolean wanted = ipMap.containsKey(ip);
                    for (List<String> others : listeners.values()) {
                        wanted = wanted || others.contains(ip);
                    }
                    if (!wanted) {
                        allInterestsIPs.remove(ip);
                    }
                }
            }
        }
    }

    /**
     * A listener is called only if at least one of its IPs is flagged true, but it receives every
     * one of its IPs that has an entry at all. For example, with IPs [a, b, c] and flags {a:
     * false, b: true}, it gets [a, b].
     */
    private static void onIPChanges() {
        // Flags as they are before listeners are told; one set meanwhile is kept for the next run.
        Map<String, Boolean> flags = new HashMap<String, Boolean>(changedIPs);
        for (Map.Entry<NodeListener, List<String>> entry : listeners.entrySet()) {
            List<String> ips = entry.getValue();
            boolean isChanged = false;
            List<String> hosts = new ArrayList<String>();
            for (String ip : ips) {
                if (changedIPs.containsKey(ip)) {
                    hosts.add(ip);
                    if (!isChanged) {
                        isChanged = changedIPs.get(ip);
                    }
                }
            }
            if (isChanged) {
                if (!entry.getKey().onChanged(hosts)) {
                    VIPClient.LOG.error("NA", "failed to notify upper layer changed ips.");
                }
            }
        }
        // replace with the expected old value resets only flags nobody changed since the snapshot;
        // a flag that was false in the snapshot and went true meanwhile stays true.
        for (Map.Entry<String, Boolean> entry : flags.entrySet()) {
            changedIPs.replace(entry.getKey(), entry.getValue(), false);
        }
    }

    /**
     * Registers the IP for polling, then reads through the loader. On a miss it runs updateNodeNow
     * and reads again, which can load once more, so an unknown IP can cost up to three server
     * requests. Returns null when nothing is found.
     */
    protected static String getUnitByIP(String ip) {
        if (!ipMap.containsKey(ip)) {
            allInterestsIPs.add(ip);
            ipMap.put(ip, ip);
        }

        Host host = hostsMap.get(ip);
        if (host == null) {
            updateNodeNow(ip, false);
            host = hostsMap.get(ip);
        }

        if (host == null) {
            VIPClient.LOG.error("NA", "can not find unit for " + ip);
            return null;
        }

        return host.getUnit();
    }

    /**
     * Same lookup path as getUnitByIP, but returns "unknown" instead of null.
     */
    protected static String getSiteByIP(String ip) {
        if (!ipMap.containsKey(ip)) {
            allInterestsIPs.add(ip);
            ipMap.put(ip, ip);
        }

        Host node = hostsMap.get(ip);
        if (node == null) {
            updateNodeNow(ip, false);
            node = hostsMap.get(ip);
        }

        if (node == null) {
            VIPClient.LOG.error("NA", "can not find site for " + ip);
            return "unknown";
        }

        return node.getSite();
    }

    /**
     * Always queries the server first, even for a cached IP, and does not register the IP for
     * polling.
     */
    static Host getHostByIpSynchronously(String ip) {
        updateNodeNow(ip, false);
        Host node = hostsMap.get(ip);
        if (node == null) {
            VIPClient.LOG.error("NA", "ip not found in armory: " + ip);
        }
        return node;
    }

    /**
     * The result has one entry per input IP, in input order, with null for IPs not found; each IP
     * is looked up on its own, without batching.
     */
    static List<Host> getHostsByIPs(List<String> ips) {
        List<Host> result = new ArrayList<Host>();

        for (String ip : ips) {

            if (!ipMap.containsKey(ip)) {
                allInterestsIPs.add(ip);
                ipMap.put(ip, ip);
            }

            Host node = hostsMap.get(ip);
            if (node == null) {
                updateNodeNow(ip, false);
                node = hostsMap.get(ip);
            }
            if (node == null) {
                VIPClient.LOG.error("NA", "ip not found in armory: " + ip);
            }

            result.add(node);
        }

        return result;
    }

    /**
     * Synchronized on the class so the switch is read and written under one lock by updateNodeNow,
     * processSwitchJSON and the listeners.
     */
    protected synchronized static boolean isUseAddressServer() {
        return useAddressServer;
    }

    protected synchronized static void setUseAddressServer(boolean enable) {
        useAddressServer = enable;
    }

    /**
     * Cache loader for a single IP. As a side effect it updates timestamp and cacheMillis. Only
     * the first node in the response is used, and its IP is flagged changed on every load. If the
     * response has no "timestamp" or "armoryCacheMillis", unboxing throws and the load fails. A
     * failed request leaves nodeJson empty, so the method returns null.
     */
    private static Host getNode(String ip) {
        String nodeJson = "";
        Map<String, String> params = new HashMap<String, String>();
        params.put("ips", ip);
        params.put("timestamp", String.valueOf(timestamp));
        params.put("clientIP", NetUtils.localIP());
        try {
            nodeJson = VIPServerProxy.reqAPI("queryNodes", params);
        } catch (Exception e) {
            VIPClient.LOG.error("NA", "failed to update node: " + ip, e);
        }

        if (StringUtils.isEmpty(nodeJson)) {
            return null;
        }

        JSONObject object = JSON.parseObject(nodeJson);

        timestamp = object.getLong("timestamp");
        cacheMillis = object.getLong("armoryCacheMillis");
        JSONArray nodes = object.getJSONArray("nodes");
        if (CollectionUtils.isEmpty(nodes)) {
            return null;
        }
        JSONObject node = nodes.getJSONObject(0);

        String unit = node.getString("unit");
        String nodeIP = node.getString("ip");
        String site = node.getString("site");
        String appUseType = node.getString("appUseType");
        String nodeGroup = node.getString("nodeGroup");
        String app = node.getString("appName");

        Host host = new Host();
        // Every successful load counts as a change, so onIPChanges will report this IP even if its
        // data did not change.
        changedIPs.put(nodeIP, true);
        host.setIp(nodeIP);
        if (!StringUtils.isEmpty(unit)) {
            host.setUnit(unit);
        }
        if (!StringUtils.isEmpty(site)) {
            host.setSite(site);
        }
        if (!StringUtils.isEmpty(nodeIP)) {
            host.setIp(nodeIP);
        }
        if (!StringUtils.isEmpty(nodeGroup)) {
            host.setNodeGroup(nodeGroup);
        }
        if (!StringUtils.isEmpty(appUseType)) {
            host.setAppUseType(appUseType);
        }
        if (!StringUtils.isEmpty(app)) {
            host.setAppName(app);
        }

        return host;
    }

    /**
     * ips is one IP or a comma-joined batch, as built by NodeUpdater; byApp selects the
     * "queryNodesByAppName" call instead. Any failure to fetch, parse or read the response lands
     * in the catch and returns false. Nodes handled before the failure stay updated.
     */
    private static boolean updateNodeNow(String ips, boolean byApp) {
        boolean sucessful = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("ips", ips);
        params.put("timestamp", String.valueOf(timestamp));
        params.put("clientIP", NetUtils.localIP());

        // Reads through asMap so that checking each node does not start a loader request.
        Map<String, Host> hosts = hostsMap.asMap();
        try {
            String nodeJson;
            if (!byApp) {
                nodeJson = VIPServerProxy.reqAPI("queryNodes", params);
            } else {
                nodeJson = VIPServerProxy.reqAPI("queryNodesByAppName", params);
            }
            JSONObject object = JSON.parseObject(nodeJson);
            timestamp = object.getLong("timestamp");
            cacheMillis = object.getLong("armoryCacheMillis");

            // if response contains useAddressServer config, then refresh switch value.
            Boolean switchModel = object.getBoolean("useAddressServer");
            if (switchModel != null) {
                if (isUseAddressServer() != switchModel) {
                    VIPClient.LOG.info("switch is changed, switch: useAddressServer, "
                        + isUseAddressServer() + " --> " + switchModel);
                    setUseAddressServer(switchModel);

                    // Listeners are told later on the dispatcher thread and read the flag value
                    // current at that time.
                    dispatcher.submit(new NotifyTask(NotifyEvent.SWITCH_CHEANGE));
                }
                // The file is written whenever the response carries the flag, even when the value
                // did not change.
                writeAddressServerConfig();
            }

            JSONArray nodes = object.getJSONArray("nodes");
            for (int i = 0; i < nodes.size(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                String unit = node.getString("unit");
                String nodeIP = node.getString("ip");
                String site = node.getString("site");
                String appUseType = node.getString("appUseType");
                String nodeGroup = node.getString("nodeGroup");
                String app = node.getString("appName");

                Host host = null;
                if (!StringUtils.isEmpty(nodeIP)) {
                    host = hosts.get(nodeIP);
                }

                // A change counts only when the response has a non-empty unit and an existing
                // entry differs in unit or site. For example, a cached entry with unit A and site
                // s1 against a response with unit A and site s2 is a change; with an empty unit in
                // the response, a site difference goes unnoticed.
                if (!StringUtils.isEmpty(unit) && host != null && (!StringUtils.equals(unit, hosts.get(nodeIP).getUnit()) || !StringUtils
                    .equals(site, hosts.get(nodeIP).getSite()))) {

                    VIPClient.LOG.info("unit or site of ip: " + nodeIP + " is changed, "
                        + hosts.get(nodeIP).getUnit() + " --> " + unit + " " + hosts
                        .get(nodeIP).getSite() + " --> " + site);
                    changedIPs.put(nodeIP, true);
                }
                // An IP not in the cache is always a change.
                if (host == null) {
                    host = new Host();
                    VIPClient.LOG.info("unit of ip: " + nodeIP + " is changed, null  --> " + unit);
                    changedIPs.put(nodeIP, true);
                }
                // Existing Host objects are updated in place, and a field stays as it was when the
                // response leaves it empty.
                if (!StringUtils.isEmpty(unit)) {
                    host.setUnit(unit);
                }
                if (!StringUtils.isEmpty(site)) {
                    host.setSite(site);
                }
                if (!StringUtils.isEmpty(nodeIP)) {
                    host.setIp(nodeIP);
                }
                if (!StringUtils.isEmpty(appUseType)) {
                    host.setAppUseType(appUseType);
                }
                if (!StringUtils.isEmpty(nodeGroup)) {
                    host.setNodeGroup(nodeGroup);
                }
                if (!StringUtils.isEmpty(app)) {
                    host.setAppName(app);
                }

                // A node whose response has no IP and that was not cached is never stored.
                if (!StringUtils.isEmpty(host.getIp())) {
                    hostsMap.put(host.getIp(), host);
                }
            }

        } catch (Exception e) {
            sucessful = false;
            VIPClient.LOG.error("NA", "error while updating node: " + ips, e);
        }

        return sucessful;
    }

    /**
     * Rescheduling sits after the round inside the try, so the loop continues only while this
     * method reaches schedule; NodeUpdater catches its own exceptions. Each delay uses cacheMillis
     * as the last response left it.
     */
    private static void asyncUpdateNode() {
        try {

            new NodeUpdater(allInterestsIPs).run();
            executor.schedule(new Runnable() {
                public void run() {
                    asyncUpdateNode();
                }
            }, cacheMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            VIPClient.LOG.error("NA", "failed to update interests node from server ", e);
        }
    }

    /**
     * Replaces the notification executor, not the polling one.
     */
    public static void setExecutor(ScheduledExecutorService executor) {
        NodeReactor.dispatcher = executor;
    }

    /**
     * Both switch fields are unboxed into primitives, so a response missing either one throws.
     * Only a useAddressServer change notifies listeners; a compatibleMode change is applied
     * without notice. Both flags are persisted each time.
     */
    private static void processSwitchJSON(String info) {
        if (StringUtils.isEmpty(info)) {
            VIPClient.LOG.error("NA", "Swith json string is empty.");
            return;
        }
        JSONObject object = JSON.parseObject(info);
        boolean useAddressServer = object.getBoolean("useAddressServer");
        boolean compatibleMode = object.getBoolean("compatibleMode");
        switchCacheMillis = object.getLong("switchCacheMillis");
        if (useAddressServer != isUseAddressServer()) {
            VIPClient.LOG.info("switch is changed, switch: useAddressServer, "
                + isUseAddressServer() + " --> " + useAddressServer);

            setUseAddressServer(useAddressServer);

            dispatcher.submit(new NotifyTask(NotifyEvent.SWITCH_CHEANGE));
        }

        if (compatibleMode != isCompatibleMode()) {
            VIPClient.LOG.info("switch is changed, switch: useAddressServer, "
                + isCompatibleMode() + " --> " + compatibleMode);

            setCompatibleMode(compatibleMode);
        }

        writeAddressServerConfig();
    }

    /**
     * Reads only the first line; envMap is replaced only when that line parses to a non-null map,
     * otherwise it keeps its current contents.
     */
    private static void loadEnvConfig() {
        try {
            IOUtils.makeSureParentDirExists(VIPClient.getCacheDir());
            IOUtils.createFileIfNessary(ENV_CACHE_FILE);
            File file = new File(ENV_CACHE_FILE);
            if (!file.exists()) {
                return;
            }
            String content = ConcurrentDiskUtil.getFileContent(file,
                Charset.defaultCharset().toString());
            List<String> properties = new ArrayList<String>();
            if (!StringUtils.isEmpty(content)) {
                properties = Arrays.asList(content.split(DiskCache.getLineSeperator()));
            }

            if (properties.size() < 1) {
                return;
            }
            String configJson = properties.get(0);
            if (StringUtils.isEmpty(configJson)) {
                return;
            }
            ConcurrentMap<String, List<Tag>> newEnvMap = JSON.parseObject(configJson,
                new TypeReference<ConcurrentMap<String, List<Tag>>>() {
                });
            if (newEnvMap != null) {
                envMap = newEnvMap;
            }

        } catch (Exception e) {
            VIPClient.LOG.error("NA", "failed to load env config.", e);
        }
    }

    /**
     * loadEnvConfig reads just the first line, so the whole map must serialize onto one line, as
     * JSON.toJSONString does without pretty printing.
     */
    private static void writeEnvConfig() {
        try {
            IOUtils.makeSureParentDirExists(VIPClient.getCacheDir());
            IOUtils.createFileIfNessary(ENV_CACHE_FILE);
            File file = new File(ENV_CACHE_FILE);
            ConcurrentDiskUtil.writeFileContent(file, JSON.toJSONString(envMap),
                Charset.defaultCharset().toString());
        } catch (Exception e) {
            VIPClient.LOG.error("NA", "failed to write env config.", e);
        }
    }

    /**
     * Stores three entries for the IP: the env tag, the env list, and the env group wrapped as a
     * synthetic Tag named "envGroupId" of type "envGroup". The whole map is then persisted. A
     * missing "envCacheMillis" fails the unboxing before anything is stored.
     */
    private static void processEnvJSON(String info, String ip) {
        if (StringUtils.isEmpty(info)) {
            VIPClient.LOG.error("NA", "Env json string is empty.");
            return;
        }
        VIPClient.LOG.info("processEnvJson, content: " + info);

        JSONObject object = JSON.parseObject(info);
        String env = object.getString("env");
        Tag envTag = JSON.parseObject(env, Tag.class);
        List<Tag> envList = JSON.parseObject(object.getString("envs"),
            new TypeReference<List<Tag>>() {
            });
        envCacheMillis = object.getLong("envCacheMillis");

        String envGroup = object.getString("envGroup");
        Tag envGroupTag = new Tag();
        envGroupTag.setName("envGroupId");
        envGroupTag.setValue(envGroup);
        envGroupTag.setType("envGroup");

        envMap.put("env@@" + ip, Arrays.asList(envTag));
        envMap.put("envList@@" + ip, envList);
        envMap.put("envGroup@@" + ip, Arrays.asList(envGroupTag));
        writeEnvConfig();
    }

    /**
     * Each listener gets the flag value current at dispatch time; a false return is logged and
     * does not stop the others.
     */
    private static void onSwitchChange() {
        List<SwitchListener> listenerList = switchListeners.get("useAddressServer");
        if (listenerList == null) {
            return;
        }

        for (SwitchListener listener : listenerList) {
            if (!listener.onChanged(isUseAddressServer())) {
                VIPClient.LOG.error("NA",
                    "failed to notify app when useAddressServer switch is changed. ");
            }
        }
    }

    enum NotifyEvent {
        SWITCH_CHEANGE, UNIT_CHANGE, SITE_CHANGE
    }

    /**
     * Exceptions are logged here; submit would otherwise keep them quietly in its Future.
     */
    private static class NotifyTask implements Runnable {

        NotifyEvent event;

        public NotifyTask(NotifyEvent event) {
            this.event = event;
        }

        public void run() {
            try {
                switch (event) {
                    case UNIT_CHANGE:
                        onIPChanges();
                        break;
                    case SWITCH_CHEANGE:
                        onSwitchChange();
                        break;
                }
            } catch (Exception e) {
                VIPClient.LOG.error("NA",
                    "failed to notify observers when node or switch is changed.", e);
            }
        }
    }

    /**
     * Works on a copy of the polled IPs taken at construction, so IPs added during a round wait
     * for the next one.
     */
    private static class NodeUpdater implements Runnable {

        List<String> ips = new ArrayList<String>();

        public NodeUpdater(Set<String> ips) {
            this.ips = new ArrayList<String>(ips);
        }

        public void run() {
            try {
                if (!enableAutoUpdate) {
                    VIPClient.LOG.info("NODE-UPDATE", "auto update is disabled.");
                    return;
                }
                boolean successful = true;
                // Example: 450 IPs give a count of 3 and batches 0–199, 200–399 and 400–449.
                int count = ips.size() / 200 + 1;
                if (CollectionUtils.isEmpty(ips)) {
                    return;
                }
                // query the server in batches of 200 ips
                for (int i = 0; i < count; i++) {
                    List<String> tmpIPs = new ArrayList<String>();
                    for (int j = i * 200; j < 200 * (i + 1) && j < ips.size(); j++) {
                        tmpIPs.add(ips.get(j));
                    }
                    String ipString = StringUtils.join(tmpIPs, ",");
                    // The first failed batch ends the round, so later batches are not queried
                    // until the next one.
                    if (!updateNodeNow(ipString, false)) {
                        successful = false;
                        break;
                    }
                }
                // Writes to disk even after a failure, so a partly updated cache is saved.
                // Listeners are told only after every batch succeeds; flags set by a partial round
                // stay true for a later round.
                writeAllHosts2Disk();
                if (successful) {
                    dispatcher.submit(new NotifyTask(NotifyEvent.UNIT_CHANGE));
                }

            } catch (Exception e) {
                VIPClient.LOG.error("NA", "failed to update node from server, ips: " + ips, e);
            }
        }
    }

    /**
     * Asks the host from VIPClient.getJmenv() for the unit-list path, decoded as GBK. A non-200
     * code or an empty body leaves the earlier list in place.
     */
    public static void getEnvListFromAddressServer() {
        List<String> unitNameList = new ArrayList<String>();
        try {
            HttpClient.HttpResult httpResult = HttpClient.httpGet("http://"
                + VIPClient.getJmenv() + "/diamond-server/unit-list?nofix=1", null, null,
                "GBK");
            if (200 != httpResult.code) {
                throw new IOException("http code " + httpResult.code + ", msg: "
                    + httpResult.content);
            }
            unitNameList = IOUtils.readLines(new StringReader(httpResult.content));
            if (unitNameList.size() > 0) {
                diamondUnitList = unitNameList;
            }
        } catch (Exception e) {
            VIPClient.LOG.error("NA", "failed to get unit list from address server", e);
        }

    }

    /**
     * Keeps only the first line of the "/env" answer; failures leave the earlier value.
     */
    public static void getEnvFromAddressServer() {
        List<String> envLines = new ArrayList<String>();
        try {
            HttpClient.HttpResult httpResult = HttpClient.httpGet("http://"
                    + VIPClient.getJmenv() + "/env", null, null,
                "GBK");
            if (200 != httpResult.code) {
                throw new IOException("http code " + httpResult.code + ", msg: "
                    + httpResult.content);
            }
            envLines = IOUtils.readLines(new StringReader(httpResult.content));
            if (envLines.size() > 0) {
                envFromAddressServer = envLines.get(0);
            }
        } catch (Exception e) {
            VIPClient.LOG.error("NA", "failed to get unit list from address server", e);
        }

    }

    /**
     * Bean kept in envMap and saved in the env cache file. fastjson maps it through its getters
     * and setters, and toString gives its JSON form.
     */
    public static class Tag {
        private String name;
        private String value;
        private String type;
        private String decription;

        public String getDecription() {
            return decription;
        }

        public void setDecription(String decription) {
            this.decription = decription;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return JSON.toJSONString(this);
        }
    }
}
