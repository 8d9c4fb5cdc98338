package com.dorsadex.dw.mail.util;

/**
 * Function for throwing checked exceptions from the Runnable
 */
@FunctionalInterface
public interface ThrowingRunnable {
    /**
     * Any exception thrown here is retried unless it is an interruption or cancellation.
     */
    void run() throws Exception;
}
