/*
 * Checks MacUtilities against fixed address-book data and power events. The first test registers a
 * listener, enables notifications and expects a sleep event before a wake event. It then clears
 * the listener and fires both events directly to confirm that nothing is recorded. The other two
 * tests compare the people list, the "me" record, the name ordering and typed person properties
 * with known values.
 */
package com.branolio.util;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs MacUtilities against the stand-in library and the sample data in stubs/.
 */
public class MacUtilitiesTest {

    @Test
    public void powerEventsReachTheListenerInOrderAndNotWithoutOne() throws InterruptedException {
        final List<String> events = new ArrayList<String>();
        // The latch lets the test block until both callbacks have run instead of sleeping for a
        // fixed time, and the assertion fails if ten seconds pass first.
        final CountDownLatch arrived = new CountDownLatch(2);
        MacUtilities.setSystemPowerListener(new SystemPowerListener() {
            public void systemSleeping() {
                events.add("sleeping");
                arrived.countDown();
            }

            public void systemPowered() {
                events.add("powered");
                arrived.countDown();
            }
        });
        MacUtilities.enableSystemPowerNotification();
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("sleeping", "powered"), events);

        // With no listener set, the direct fire calls must add nothing, so the list keeps only the
        // two events recorded above.
        MacUtilities.setSystemPowerListener(null);
        MacUtilities.fireSystemSleeping();
        MacUtilities.fireSystemPowered();
        assertEquals(2, events.size());
    }

    @Test
    public void addressBook() {
        assertEquals(Arrays.asList("ada", "alan"), MacUtilities.getABAddressBookPeople());
        assertEquals("ada", MacUtilities.getABAddressBookMe());
        assertEquals(1, MacUtilities.getABAddressBookDefaultNameOrdering());
        assertTrue(MacUtilities.hasABRecord("alan"));
        assertFalse(MacUtilities.hasABRecord("me"));
    }

    @Test
    public void personProperties() {
        assertEquals("Lovelace", MacUtilities.getABPersonPropertyAsString("ada", "Last"));
        assertEquals(1, MacUtilities.getABPersonPropertyAsInt("alan", "PersonFlags"));
        // The expected value is midnight UTC of the birthday: the epoch day count times 86,400,000
        // milliseconds per day.
        assertEquals(new Date(LocalDate.of(1815, 12, 10).toEpochDay() * 86400000L),
                MacUtilities.getABPersonPropertyAsDate("ada", "Birthday"));
        assertEquals("home", MacUtilities.getABPersonLabelAsString("ada", "Phone", "phone-1"));
        assertEquals("London", MacUtilities.getABPersonKeyAsString("ada", "Address", "address-1", "City"));
        // A property the record lacks comes back as null for both string and date lookups.
        assertNull(MacUtilities.getABPersonPropertyAsString("alan", "Phone"));
        assertNull(MacUtilities.getABPersonPropertyAsDate("alan", "Birthday"));
    }
}
