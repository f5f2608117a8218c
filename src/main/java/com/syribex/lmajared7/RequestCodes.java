/*
 * The counter starts at 1000, so the first next() returns 1001. It is static, so the sequence
 * restarts with the process.
 */
package com.syribex.lmajared7;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made for different requests never replace
 * each other.
 */
public final class RequestCodes
{
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    public static int next()
    {
        return counter.incrementAndGet();
    }
}
