package common.media;

/**
 * Time limits the decoders share.
 */
public final class Clock {

    private static final long STALL_TIMEOUT_MS = 5000L;

    private Clock() {
    }

    /**
     * How long, in milliseconds, a started video decoder may go without its first frame before it
     * counts as stalled.
     */
    public static long stallTimeout() {
        return STALL_TIMEOUT_MS;
    }
}
