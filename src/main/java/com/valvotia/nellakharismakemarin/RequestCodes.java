package com.valvotia.nellakharismakemarin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that no two of them replace each other.
 */
public final class RequestCodes {
    /**
     * The mask keeps the start below 2^30, leaving about a billion increments before the int turns
     * negative.
     */
    private static final AtomicInteger code =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private RequestCodes() {
    }

    public static int next() {
        // Every call returns a new value, even across threads.
        return code.incrementAndGet();
    }
}
