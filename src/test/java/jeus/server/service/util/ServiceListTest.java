/*
 * Checks the DAS service list's layout: two entries of its own, then the whole managed-server list
 * in order, then nine more ending with FileSynchronizerService; with 20 managed services the DAS
 * list would hold 31.
 */
package jeus.server.service.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ServiceListTest {
    @Test
    public void dasListHoldsItsOwnThenTheManagedServerListThenTheDasServices() {
        String[] managed = new ManagedServerServiceList().getServices();
        String[] das = new DomainAdminServerServiceList().getServices();

        assertEquals("jeus.management.j2ee.J2EEServer", managed[0]);
        assertEquals(2 + managed.length + 9, das.length);
        assertEquals("jeus.management.j2ee.J2EEDomain", das[0]);
        assertArrayEquals(managed, Arrays.copyOfRange(das, 2, 2 + managed.length));
        assertEquals("jeus.server.service.FileSynchronizerService", das[das.length - 1]);
    }
}
