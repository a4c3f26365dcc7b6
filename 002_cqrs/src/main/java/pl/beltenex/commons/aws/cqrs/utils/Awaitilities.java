/*
 * Repeatedly calls a supplier until its value passes a test or a deadline passes, sleeping between
 * calls. The three public waits share the private poll loop and differ in their test and in what
 * they do on timeout. awaitForValue needs a non-null value and throws when none arrives.
 * awaitForValueOrReturnLastValue returns the last value whether or not it matched.
 * awaitTillActionSucceed first waits pollDelay, then needs Boolean.TRUE, and throws a message
 * naming the action.
 */
package pl.beltenex.commons.aws.cqrs.utils;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.hamcrest.Matcher;

/**
 * Polling waits. An exception thrown by a poll is remembered and polling goes on.
 */
public class Awaitilities {

    public <T> T awaitForValue(long timeoutMillis, long pollIntervalMillis, Supplier<T> supplier, String message) {
        Poll<T> poll = poll(timeoutMillis, pollIntervalMillis, 0, supplier, Objects::nonNull);
        if (poll.accepted) {
            return poll.value;
        }
        // On timeout, the last exception a poll threw takes precedence over the message, so a
        // failing supplier reports its own error.
        throw poll.failure != null ? poll.failure : new RuntimeException(message);
    }

    public <T> T awaitForValueOrReturnLastValue(long timeoutMillis, long pollIntervalMillis, Supplier<T> supplier,
                                                Matcher<? super T> matcher, String message) {
        // On timeout this is the last value polled, which can be null if every poll threw.
        return poll(timeoutMillis, pollIntervalMillis, 0, supplier, matcher::matches).value;
    }

    public void awaitTillActionSucceed(long timeoutMillis, long pollIntervalMillis, long pollDelay, String actionName,
                                       Supplier<Boolean> action) {
        // Both null and FALSE count as not yet succeeded.
        if (!poll(timeoutMillis, pollIntervalMillis, pollDelay, action, Boolean.TRUE::equals).accepted) {
            throw new RuntimeException("Wait for " + actionName + " timed out after " + timeoutMillis + "ms");
        }
    }

    private <T> Poll<T> poll(long timeoutMillis, long pollIntervalMillis, long pollDelay, Supplier<T> supplier,
                             Predicate<? super T> accepts) {
        // The deadline adds pollDelay, so the initial delay does not consume the timeout: with a
        // delay of 1000 and a timeout of 5000, polling can go on for about 5000 ms after the first
        // sleep.
        long deadline = System.currentTimeMillis() + pollDelay + timeoutMillis;
        Poll<T> poll = new Poll<>();
        sleep(pollDelay);
        while (true) {
            try {
                // If get throws, this assignment is skipped, so value keeps the result of the
                // previous poll.
                poll.value = supplier.get();
                if (accepts.test(poll.value)) {
                    poll.accepted = true;
                    return poll;
                }
            } catch (RuntimeException e) {
                // A later poll that returns a rejected value does not clear this, so an exception
                // from an earlier poll can still be the one awaitForValue throws.
                poll.failure = e;
            }
            // The deadline is checked only after a poll, so even a zero timeout makes one call.
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return poll;
            }
            // The last sleep is capped by the remaining time: with a 500 ms interval and 200 ms
            // left, the loop sleeps 200 and polls once more.
            sleep(Math.min(pollIntervalMillis, left));
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked exception ends the wait, so
            // callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting", e);
        }
    }

    /**
     * The last value polled, the last exception a poll threw, and whether the value was accepted.
     */
    private static final class Poll<T> {
        private T value;
        private RuntimeException failure;
        private boolean accepted;
    }
}
