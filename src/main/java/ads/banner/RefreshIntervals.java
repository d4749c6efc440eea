package ads.banner;

/**
 * Waits between retries of a failed banner load. The first retry comes at once; each later one waits a
 * larger share of the refresh rate, and from maxAttempts on the whole refresh rate.
 */
public final class RefreshIntervals {
    private final int maxAttempts;
    private final int refreshRateSeconds;
    private int attempts;

    public RefreshIntervals(int maxAttempts, int refreshRateSeconds) {
        this.maxAttempts = maxAttempts;
        this.refreshRateSeconds = refreshRateSeconds;
    }

    public final int nextRetrySeconds() {
        if (attempts >= maxAttempts) {
            return refreshRateSeconds;
        }
        return refreshRateSeconds * attempts / maxAttempts;
    }

    public final void recordRetry() {
        attempts++;
    }

    public final void resetAttempts() {
        attempts = 0;
    }
}
