package com.mivorio.dev27966.app215569;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new id on every call, e.g. a request code of its own for each PendingIntent.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
