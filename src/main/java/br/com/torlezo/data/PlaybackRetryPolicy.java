/*
 * Maps the number of earlier playback failures to a retry delay that doubles from one second to
 * four, and returns -1 beyond that.
 */
package br.com.torlezo.data;

public final class PlaybackRetryPolicy {
    private static final long[] DELAYS_MS = {1000, 2000, 4000};

    private PlaybackRetryPolicy() {}

    public static long delayForFailure(int previousFailureCount) {
        // For example, 0 gives 1000 and 2 gives 4000, while 3 or a negative count gives -1.
        if (previousFailureCount < 0 || previousFailureCount >= DELAYS_MS.length) return -1;
        return DELAYS_MS[previousFailureCount];
    }
}
