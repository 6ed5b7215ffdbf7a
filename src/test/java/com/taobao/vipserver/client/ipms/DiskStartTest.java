/*
 * Checks what NodeReactor takes from cache files written before it first runs: hosts, the two
 * switch values and the env config. StubFixture clears the folder and starts a server that knows
 * no hosts. Any unit or site found must therefore come from these files. The test relies on
 * NodeReactor not yet being loaded in this JVM.
 */
package com.taobao.vipserver.client.ipms;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What NodeReactor reads from its disk files at class load, with a server that knows no host.
 */
public class DiskStartTest {

    @BeforeClass
    public static void writeDiskFiles() throws Exception {
        StubFixture.start(StubFixture.data(""));
        StubFixture.CACHE_DIR.mkdirs();
        // The first line has no ip. The test expects the second line to be found anyway.
        write("00-00---000-ALL_HOSTS-000---00-00", "{\"unit\":\"NO-IP\"}\n"
            + "{\"ip\":\"192.0.2.31\",\"unit\":\"DISK-UNIT\",\"site\":\"DISK-SITE\"}\n");
        // Key:value lines, the same form LookupTest expects NodeReactor to write back.
        write("vipclient.properties", "useAddressServer:true\ncompatibleMode:false");
        write("00-00---000-ENV_CONFIGS-000---00-00", "{\"env@@192.0.2.31\":[{\"name\":\"env\",\"value\":\"daily\"}]}");
    }

    @Test
    public void hostsAreAnsweredFromDisk() {
        assertEquals("DISK-UNIT", NodeReactor.getUnitByIP("192.0.2.31"));
        assertEquals("DISK-SITE", NodeReactor.getSiteByIP("192.0.2.31"));
    }

    @Test
    public void switchValuesAreReadBack() {
        assertTrue(NodeReactor.isUseAddressServer());
        assertFalse(NodeReactor.isCompatibleMode());
    }

    @Test
    public void envConfigIsRead() {
        assertEquals("daily", NodeReactor.envMap.get("env@@192.0.2.31").get(0).getValue());
    }

    private static void write(String name, String content) throws Exception {
        Files.write(new File(StubFixture.CACHE_DIR, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
