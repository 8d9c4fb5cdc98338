package com.dorsadex.dw.mail.util;

/**
 * Function for throwing checked exceptions from the Consumer
 */
@FunctionalInterface
public interface ThrowingConsumer<T> {
    /**
     * Lets the sleeper throw InterruptedException, which RetryStrategy rethrows without retrying.
     */
    void accept(T t) throws Exception;
}
