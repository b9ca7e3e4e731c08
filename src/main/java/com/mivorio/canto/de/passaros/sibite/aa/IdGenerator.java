package com.mivorio.canto.de.passaros.sibite.aa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ from each other in this process, for PendingIntent request codes
 * and notification ids.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
