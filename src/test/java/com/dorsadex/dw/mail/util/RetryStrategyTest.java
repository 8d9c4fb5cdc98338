/*
 * Tests RetryStrategy with a recording sleeper in place of real waiting. It covers a call that
 * recovers, a call that always fails, wrapping of the failure, the zero-attempt check, and null
 * results.
 */
package com.dorsadex.dw.mail.util;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RetryStrategyTest {

    /**
     * JUnit makes a new instance per test method, so sleeps starts empty in each test.
     */
    private final List<Duration> sleeps = new ArrayList<>();
    /**
     * Three attempts with a 2-second pause between them; sleeps::add records each pause instead of
     * waiting, so the tests finish at once.
     */
    private final RetryStrategy strategy = new RetryStrategy(3, Optional.of(Duration.ofSeconds(2)), sleeps::add);

    @Test
    void retriesUntilSuccessAndSleepsBetweenAttempts() throws Exception {
        AtomicInteger calls = new AtomicInteger();

        String result = strategy.applyTo(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new IOException("attempt " + calls.get());
            }
            return "done";
        });

        assertEquals("done", result);
        assertEquals(3, calls.get());
        // Success on the third call leaves two pauses, one between each pair of attempts and none
        // after the success.
        assertEquals(List.of(Duration.ofSeconds(2), Duration.ofSeconds(2)), sleeps);
    }

    @Test
    void rethrowsTheLastFailureAndWrapsIt() {
        AtomicInteger calls = new AtomicInteger();

        IOException last = assertThrows(IOException.class,
                () -> strategy.applyTo(() -> {
                    throw new IOException("attempt " + calls.incrementAndGet());
                }));
        // After three failures the third IOException itself is rethrown, not a wrapper, and two
        // pauses are recorded.
        assertEquals("attempt 3", last.getMessage());
        assertEquals(2, sleeps.size());

        // With a wrapper function, the failure is rethrown as an IllegalStateException whose cause
        // is the IOException.
        IllegalStateException wrapped = assertThrows(IllegalStateException.class,
                () -> strategy.applyTo(() -> {
                    throw new IOException("down");
                }, IllegalStateException::new));
        assertEquals("down", wrapped.getCause().getMessage());
        // The constructor refuses zero attempts.
        assertThrows(IllegalArgumentException.class, () -> new RetryStrategy(0));
    }

    @Test
    void nullResultOfApplyToNonNullIsNotRetriedAndGoesToTheWrapper() {
        AtomicInteger calls = new AtomicInteger();

        IllegalStateException wrapped = assertThrows(IllegalStateException.class,
                () -> strategy.applyToNonNull(() -> {
                    calls.incrementAndGet();
                    return null;
                }, "no result", IllegalStateException::new));

        // A null result ends after one call, with no retry; the wrapper receives a
        // NullPointerException carrying the given message.
        assertEquals(1, calls.get());
        assertSame(NullPointerException.class, wrapped.getCause().getClass());
        assertEquals("no result", wrapped.getCause().getMessage());
    }
}
