/*
 * Calls a task again and again until it returns or the attempt budget is used up, with an optional
 * fixed pause between attempts. Every other method goes through the Callable applyTo loop. The
 * wrapper variants turn the last exception into an unchecked one, applyToNonNull also rejects a
 * null result, and the runnable variants adapt a ThrowingRunnable into a Callable.
 */
package com.dorsadex.dw.mail.util;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public final class RetryStrategy {

    /**
     * This counts total calls, not extra retries after the first, so a value of 3 allows at most
     * three calls.
     */
    private final int maxRetries;
    private final Optional<Duration> sleepDuration;
    private final ThrowingConsumer<Duration> sleeper;

    public RetryStrategy(final int maxRetries) {
        this(maxRetries, Optional.empty(), RetryStrategy::sleep);
    }

    public RetryStrategy(final int maxRetries, final Duration sleepDuration) {
        this(maxRetries, Optional.of(sleepDuration), RetryStrategy::sleep);
    }

    /**
     * This constructor is package-private so a different sleeper can replace real sleeping; the
     * public ones use Thread-based sleep.
     */
    RetryStrategy(final int maxRetries,
                         final Optional<Duration> sleepDuration,
                         final ThrowingConsumer<Duration> sleeper) {
        if (maxRetries < 1) {
            throw new IllegalArgumentException("Maximum number of retries should be at least 1");
        }
        this.maxRetries = maxRetries;
        this.sleepDuration = sleepDuration;
        this.sleeper = sleeper;
    }

    public <T> T applyTo(final Callable<T> callable) throws Exception {
        int retriesLeft = this.maxRetries;
        while (true) {
            try {
                return callable.call();
            } catch (InterruptedException | CancellationException exception) {
                // no need for retry, just re-throw
                throw exception;
            } catch (Exception exception) {
                // With maxRetries 2, the first failure drops the counter to 1, sleeps and tries
                // again, and the second failure drops it to 0 and is rethrown: two calls in all.
                // The constructor's check of at least 1 means the counter reaches 0 before it
                // could go negative.
                if (--retriesLeft == 0) {
                    throw exception;
                }
                // performing optional sleep between retries
                if (this.sleepDuration.isPresent()) {
                    // An InterruptedException from the sleeper is thrown from inside the catch
                    // block, so it ends the loop at once.
                    this.sleeper.accept(this.sleepDuration.get());
                }
            }
        }
    }

    public <T> T applyTo(final Callable<T> callable,
                                final Function<Exception, ? extends RuntimeException> wrapper) {
        try {
            return applyTo(callable);
        } catch (Exception exception) {
            // Every failure goes through wrapper, including InterruptedException and
            // CancellationException.
            throw wrapper.apply(exception);
        }
    }

    public <T> T applyToNonNull(final Callable<T> callable,
                                     final String npeMessage,
                                     final Function<Exception, ? extends RuntimeException> wrapper) {
        try {
            // The NullPointerException from requireNonNull is caught by the same catch, so a null
            // result reaches wrapper like any other failure, with no retry.
            return Objects.requireNonNull(applyTo(callable), npeMessage);
        } catch (Exception exception) {
            throw wrapper.apply(exception);
        }
    }

    public void applyTo(final ThrowingRunnable runnable)
            throws Exception {
        applyTo(() -> {
            runnable.run();
            // This is only a non-null placeholder result; the value is discarded.
            return void.class;
        });
    }

    public void applyTo(final ThrowingRunnable runnable,
                            final Function<Exception, ? extends RuntimeException> wrapper) {
        applyTo(() -> {
            runnable.run();
            return void.class;
        }, wrapper);
    }

    private static void sleep(Duration duration) throws InterruptedException {
        // Any part of the duration below one millisecond is dropped.
        TimeUnit.MILLISECONDS.sleep(duration.toMillis());
    }

}
