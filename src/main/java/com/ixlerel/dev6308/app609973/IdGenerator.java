package com.ixlerel.dev6308.app609973;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Seeded from the clock, so codes from an earlier run of the
 * process, whose PendingIntents may still exist, are not handed out again.
 */
public class IdGenerator {

    /**
     * Seconds, not milliseconds, so the seed fits an int. The first id is the seed plus one.
     */
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int nextId() {
        return next.incrementAndGet();
    }
}
