package com.mivorio.dev295341.app391346;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    /** A new id on each call: unique request codes for PendingIntents. */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
