/*
 * Pauses the calling thread for a fixed number of milliseconds. An interrupt ends the pause early
 * and restores the thread's interrupt flag.
 */
package pl.beltenex.commons.aws;

public class Sleeper {
    private final long millis;

    public Sleeper(long millis) {
        this.millis = millis;
    }

    public void sleep() {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
