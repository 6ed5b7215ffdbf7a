package com.taobao.vipserver.client.ipms;

import com.sun.net.httpserver.HttpServer;
import stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in server on a free port with a data file of the test's and points the client
 * at it. Call it before NodeReactor is loaded: it clears the disk cache of this JVM's user.home.
 */
class StubFixture {

    static final File CACHE_DIR = new File(System.getProperty("user.home"), "vipsrv-cache");
    private static File data;

    static void start(String json) throws IOException {
        delete(CACHE_DIR);
        data = File.createTempFile("hosts", ".json", new File("target"));
        write(json);
        HttpServer server = StubServer.start(0, data);
        String address = "localhost:" + server.getAddress().getPort();
        System.setProperty("com.taobao.vipserver.server", address);
        System.setProperty("com.taobao.vipserver.jmenv", address);
    }

    static void write(String json) throws IOException {
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The data file: extra holds more top-level members, such as "useAddressServer": true. */
    static String data(String extra, String... hosts) {
        return "{\"armoryCacheMillis\": 200, \"env\": \"test-env\", " + extra + " \"hosts\": ["
            + String.join(",", hosts) + "]}";
    }

    static String host(String ip, String unit, String site) {
        return "{\"ip\": \"" + ip + "\", \"unit\": \"" + unit + "\", \"site\": \"" + site
            + "\", \"appName\": \"app\", \"nodeGroup\": \"group\", \"appUseType\": \"online\"}";
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Keeps what the library tells its listeners. */
    static class Recorder implements NodeListener, SwitchListener {
        final BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();

        public boolean onChanged(List<String> ips) {
            return calls.add(new ArrayList<String>(ips));
        }

        public boolean onChanged(boolean useAddressServer) {
            return calls.add(useAddressServer);
        }

        Object next(long seconds) throws InterruptedException {
            return calls.poll(seconds, TimeUnit.SECONDS);
        }
    }
}
