/*
 * Exercises NodeReactor lookups, cache control and the address server against the local test
 * server, with autoupdate set to false. The server rereads its data file on every request, so each
 * test rewrites the file with StubFixture.write. Whether a new request is made depends on what
 * NodeReactor has cached. All tests share one NodeReactor and its cache within the JVM, so each
 * test uses its own IPs.
 */
package com.taobao.vipserver.client.ipms;

import com.taobao.vipserver.client.core.Host;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import static com.taobao.vipserver.client.ipms.StubFixture.data;
import static com.taobao.vipserver.client.ipms.StubFixture.host;
import static com.taobao.vipserver.client.ipms.StubFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Lookups, cache control and the address server, with the background poll turned off.
 */
public class LookupTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Set before any NodeReactor call in this class, so it is in place however early
        // NodeReactor reads it.
        System.setProperty("com.taobao.vipserver.node.autoupdate", "false");
        StubFixture.start(data(""));
    }

    @Test
    public void unitAndSiteOfIP() throws Exception {
        write(data("", host("192.0.2.1", "UNIT1", "SITE1")));
        assertEquals("UNIT1", NodeReactor.getUnitByIP("192.0.2.1"));
        assertEquals("SITE1", NodeReactor.getSiteByIP("192.0.2.1"));
        // An unknown IP gives a null unit.
        assertNull(NodeReactor.getUnitByIP("192.0.2.99"));
        // An unknown IP gives the site "unknown" rather than null.
        assertEquals("unknown", NodeReactor.getSiteByIP("192.0.2.99"));
    }

    @Test
    public void hostIsAskedOfTheServerEvenWhenCached() throws Exception {
        write(data("", host("192.0.2.2", "UNIT1", "SITE1")));
        assertEquals("UNIT1", NodeReactor.getUnitByIP("192.0.2.2"));
        write(data("", host("192.0.2.2", "UNIT2", "SITE2")));
        // getUnitByIP would still return the cached UNIT1. This call is expected to ask the server
        // and see UNIT2.
        Host host = NodeReactor.getHostByIpSynchronously("192.0.2.2");
        // The keys follow Host's field order, not the data file's order, in which appName comes
        // before nodeGroup.
        assertEquals("{\"ip\":\"192.0.2.2\",\"unit\":\"UNIT2\",\"site\":\"SITE2\",\"nodeGroup\":\"group\","
            + "\"appUseType\":\"online\",\"appName\":\"app\"}", host.toString());
        // An IP the server does not know gives null, not an exception.
        assertNull(NodeReactor.getHostByIpSynchronously("192.0.2.98"));
    }

    @Test
    public void hostsOfSeveralIPsInOrder() throws Exception {
        write(data("", host("192.0.2.3", "UNIT3", "SITE1"), host("192.0.2.4", "UNIT4", "SITE1")));
        // The result is positional: one slot per IP asked, in the order asked, with null where the
        // server has no host.
        List<Host> hosts = NodeReactor.getHostsByIPs(Arrays.asList("192.0.2.4", "192.0.2.97", "192.0.2.3"));
        assertEquals("UNIT4", hosts.get(0).getUnit());
        assertNull(hosts.get(1));
        assertEquals("UNIT3", hosts.get(2).getUnit());
    }

    @Test
    public void cacheIsRefreshedAndCleaned() throws Exception {
        write(data("", host("192.0.2.5", "UNIT1", "SITE1")));
        assertEquals("UNIT1", NodeReactor.getUnitByIP("192.0.2.5"));
        write(data("", host("192.0.2.5", "UNIT2", "SITE1")));
        // Still UNIT1, because the cached entry is served without asking the server.
        assertEquals("UNIT1", NodeReactor.getUnitByIP("192.0.2.5"));
        NodeReactor.refreshCache("192.0.2.5");
        assertEquals("UNIT2", NodeReactor.getUnitByIP("192.0.2.5"));
        write(data("", host("192.0.2.5", "UNIT3", "SITE1")));
        // cleanCache empties the whole cache, so the next lookup asks the server and sees UNIT3.
        NodeReactor.cleanCache();
        assertEquals("UNIT3", NodeReactor.getUnitByIP("192.0.2.5"));
    }

    @Test
    public void serverErrorGivesNothingAndCachesNothing() throws Exception {
        // The server cannot parse this file and answers 500, which VIPServerProxy turns into an
        // IOException.
        write("not json");
        assertNull(NodeReactor.getUnitByIP("192.0.2.6"));
        assertEquals("unknown", NodeReactor.getSiteByIP("192.0.2.6"));
        write(data("", host("192.0.2.6", "UNIT1", "SITE1")));
        // The failed answer was not cached, so this lookup asks the server again and gets UNIT1.
        assertEquals("UNIT1", NodeReactor.getUnitByIP("192.0.2.6"));
    }

    @Test
    public void addressServerSwitchIsToldAndWritten() throws Exception {
        StubFixture.Recorder recorder = new StubFixture.Recorder();
        // Flipping the current value makes the coming change a real one, whatever earlier tests
        // left.
        boolean next = !NodeReactor.isUseAddressServer();
        NodeReactor.listenAddressServerSwitch(recorder);
        // A new switch listener is called with the current value before listenAddressServerSwitch
        // returns, since next(0) does not wait.
        assertEquals(!next, recorder.next(0));

        // The switch travels in the queryNodes reply, so a host lookup is what delivers it.
        write(data("\"useAddressServer\": " + next + ",", host("192.0.2.7", "UNIT1", "SITE1")));
        NodeReactor.getHostByIpSynchronously("192.0.2.7");
        assertEquals(next, recorder.next(5));
        String written = new String(Files.readAllBytes(new File(StubFixture.CACHE_DIR, "vipclient.properties").toPath()));
        // The new value is written as key:value to vipclient.properties in the cache folder, the
        // file DiskStartTest reads back.
        assertTrue(written, written.startsWith("useAddressServer:" + next));

        NodeReactor.removeAddressServerSwitch(recorder);
        write(data("\"useAddressServer\": " + !next + ",", host("192.0.2.7", "UNIT1", "SITE1")));
        NodeReactor.getHostByIpSynchronously("192.0.2.7");
        // After removal, a further flip must not reach the recorder within 1 second.
        assertNull(recorder.next(1));
    }

    @Test
    public void notificationsRunOnOwnExecutor() throws Exception {
        final String[] thread = new String[1];
        // Notices are expected to run on the executor given here, and the thread name shows which
        // executor ran them. It stays installed for the later tests in this class.
        NodeReactor.setExecutor(Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r, "own-executor");
            }
        }));
        StubFixture.Recorder recorder = new StubFixture.Recorder() {
            @Override
            public boolean onChanged(boolean useAddressServer) {
                thread[0] = Thread.currentThread().getName();
                return super.onChanged(useAddressServer);
            }
        };
        NodeReactor.listenAddressServerSwitch(recorder);
        // Discards the call made at registration, so the next value taken is the one caused by the
        // flip.
        recorder.next(0);
        write(data("\"useAddressServer\": " + !NodeReactor.isUseAddressServer() + ",", host("192.0.2.8", "U", "S")));
        NodeReactor.getHostByIpSynchronously("192.0.2.8");
        recorder.next(5);
        assertEquals("own-executor", thread[0]);
        NodeReactor.removeAddressServerSwitch(recorder);
    }

    @Test
    public void unitListAndEnvOfAddressServerAreKept() throws Exception {
        write(data("", host("192.0.2.9", "UNIT1", "SITE1"), host("192.0.2.10", "UNIT2", "SITE1")));
        NodeReactor.getEnvListFromAddressServer();
        NodeReactor.getEnvFromAddressServer();
        // The unit-list reply has one unit per line, in first-seen order. field reads private
        // statics by reflection, so renaming them breaks this test.
        assertEquals(Arrays.asList("UNIT1", "UNIT2"), field("diamondUnitList"));
        assertEquals("test-env", field("envFromAddressServer"));

        // No hosts means an empty unit list.
        write(data(""));
        NodeReactor.getEnvListFromAddressServer();
        write("not json");
        NodeReactor.getEnvListFromAddressServer();
        NodeReactor.getEnvFromAddressServer();
        // Neither the empty list nor the failed requests replaced the values kept before.
        assertEquals(Arrays.asList("UNIT1", "UNIT2"), field("diamondUnitList"));
        assertEquals("test-env", field("envFromAddressServer"));
    }

    @Test
    public void noPollWhenAutoUpdateIsOff() throws Exception {
        write(data("", host("192.0.2.11", "UNIT1", "SITE1")));
        StubFixture.Recorder recorder = new StubFixture.Recorder();
        NodeReactor.interests(recorder, Collections.singletonList("192.0.2.11"));
        // Registration gives one immediate call with the IPs.
        assertEquals(Collections.singletonList("192.0.2.11"), recorder.next(0));
        // With autoupdate off, no further call comes within 4 seconds, whereas PollTest gets a
        // poll call within 10.
        assertNull(recorder.next(4));
        NodeReactor.removeNodeListener(recorder);
    }

    private static Object field(String name) throws Exception {
        Field field = NodeReactor.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
