/*
 * Checks the background poll with autoupdate at its default. Each test registers a Recorder, takes
 * its registration call through listen, and then waits a bounded time for calls the poll makes
 * after the data file is rewritten. Listeners stay registered across tests unless removed, since
 * all share one NodeReactor. Each test therefore uses its own IPs.
 */
package com.taobao.vipserver.client.ipms;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.taobao.vipserver.client.ipms.StubFixture.data;
import static com.taobao.vipserver.client.ipms.StubFixture.host;
import static com.taobao.vipserver.client.ipms.StubFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The background poll: notices to listeners and the disk cache of hosts.
 */
public class PollTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubFixture.start(data(""));
    }

    @Test
    public void listenerHearsChangesUntilRemoved() throws Exception {
        List<String> ips = Arrays.asList("192.0.2.21", "192.0.2.22");
        write(data("", host("192.0.2.21", "UNIT1", "SITE1"), host("192.0.2.22", "UNIT1", "SITE1")));
        StubFixture.Recorder other = listen(Collections.singletonList("192.0.2.22"));
        StubFixture.Recorder recorder = new StubFixture.Recorder();
        NodeReactor.interests(recorder, ips);
        assertEquals(ips, recorder.next(0));
        // The first poll, within 10 seconds, is expected to report both IPs once more.
        assertEquals(ips, recorder.next(10));
        other.next(5);

        write(data("", host("192.0.2.21", "UNIT2", "SITE1"), host("192.0.2.22", "UNIT1", "SITE1")));
        assertTrue(((List) recorder.next(5)).contains("192.0.2.21"));

        NodeReactor.removeNodeListener(recorder);
        write(data("", host("192.0.2.21", "UNIT2", "SITE1"), host("192.0.2.22", "UNIT2", "SITE1")));
        // still polled for the other listener of 192.0.2.22
        assertEquals(Collections.singletonList("192.0.2.22"), other.next(5));
        assertNull(recorder.next(1));
    }

    @Test
    public void onlyNewUnitOrSiteIsTold() throws Exception {
        write(data("", host("192.0.2.23", "UNIT1", "SITE1")));
        StubFixture.Recorder recorder = listen(Collections.singletonList("192.0.2.23"));
        recorder.next(10);
        // With unit and site unchanged, no call comes within 2 seconds.
        assertNull(recorder.next(2));
        write(data("", host("192.0.2.23", "UNIT1", "SITE2")));
        // A change of site alone is reported.
        assertEquals(Collections.singletonList("192.0.2.23"), recorder.next(5));
    }

    @Test
    public void failedPollTellsNothing() throws Exception {
        write("not json");
        StubFixture.Recorder recorder = listen(Collections.singletonList("192.0.2.24"));
        // While the server answers 500, no call comes at all, not even an empty list.
        assertNull(recorder.next(5));
        write(data("", host("192.0.2.24", "UNIT1", "SITE1")));
        assertEquals(Collections.singletonList("192.0.2.24"), recorder.next(5));
    }

    @Test
    public void moreThan200IPsAreAskedInBatches() throws Exception {
        List<String> ips = new ArrayList<String>();
        List<String> hosts = new ArrayList<String>();
        for (int i = 0; i < 450; i++) {
            ips.add((i < 256 ? "198.51.100." : "203.0.113.") + i % 256);
            hosts.add(host(ips.get(i), "UNIT1", "SITE1"));
        }
        write(data("", hosts.toArray(new String[0])));
        StubFixture.Recorder recorder = listen(ips);
        // All 450 are expected in one call, in the order registered.
        assertEquals(ips, recorder.next(10));
    }

    @Test
    public void hostsAreWrittenToDiskAfterPoll() throws Exception {
        write(data("", host("192.0.2.25", "UNIT1", "SITE1")));
        StubFixture.Recorder recorder = listen(Collections.singletonList("192.0.2.25"));
        recorder.next(10);
        String written = new String(Files.readAllBytes(
            new File(StubFixture.CACHE_DIR, "00-00---000-ALL_HOSTS-000---00-00").toPath()));
        // After a poll, the hosts cache file holds each host as one Host.toString line ending in
        // \n, the form DiskStartTest writes for NodeReactor to read.
        assertTrue(written, written.contains("{\"ip\":\"192.0.2.25\",\"unit\":\"UNIT1\",\"site\":\"SITE1\","
            + "\"nodeGroup\":\"group\",\"appUseType\":\"online\",\"appName\":\"app\"}\n"));
    }

    /** Registers a new listener and takes the call it gets at once. */
    private static StubFixture.Recorder listen(List<String> ips) throws InterruptedException {
        StubFixture.Recorder recorder = new StubFixture.Recorder();
        NodeReactor.interests(recorder, ips);
        // next(0) takes the registration call without waiting, so it must already be queued when
        // interests returns.
        recorder.next(0);
        return recorder;
    }
}
