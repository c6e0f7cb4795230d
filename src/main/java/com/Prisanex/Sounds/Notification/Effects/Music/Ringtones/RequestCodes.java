package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that PendingIntents made with them never replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /** A request code not handed out before. */
    public static int next() {
        // Atomic, so concurrent callers get distinct codes. It starts at 1 and restarts with each
        // process.
        return lastCode.incrementAndGet();
    }
}
