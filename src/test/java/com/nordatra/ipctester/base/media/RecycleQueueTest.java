/*
 * Checks the order elements pass in a full pool of two: a plain take waits, a forced take gets the
 * oldest filled one, and a flush frees every filled one.
 */
package com.nordatra.ipctester.base.media;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;

public class RecycleQueueTest {
    @Test(timeout = 5000)
    public void takesFreeThenOldestFilledElements() throws Exception {
        PacketQueue queue = new PacketQueue(2);
        byte[] oldest = new byte[1];
        byte[] newest = new byte[2];
        queue.add(Arrays.asList(oldest, newest), 0, 0);
        // The pending interrupt makes the first wait throw at once and is then cleared, so later
        // waits block normally.
        Thread.currentThread().interrupt(); // so that a wait throws at once
        try {
            queue.cleanElementOut(false);
            fail("took an element with none free");
        } catch (InterruptedException expected) {
        }
        assertSame(oldest, queue.cleanElementOut(true).content);
        // The oldest goes back behind the newest.
        queue.cleanElementQueueIn();
        assertSame(newest, queue.dirtyElementOut(1).content);
        queue.dirtyFlush();
        assertNull(queue.dirtyElementOut(50));
        assertSame(oldest, queue.cleanElementOut(false).content);
    }
}
