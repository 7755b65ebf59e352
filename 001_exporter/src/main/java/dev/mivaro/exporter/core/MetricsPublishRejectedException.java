/*
 * Unchecked exception for a rejected metrics publish that carries the HTTP status and a normalized
 * Retry-After value; the private constructor leaves the factory method as the only way to create
 * one.
 */
package dev.mivaro.exporter.core;

public final class MetricsPublishRejectedException extends RuntimeException {

    private final int statusCode;
    private final String retryAfter;

    private MetricsPublishRejectedException(final int statusCode, final String message, final String retryAfter) {
        super(message);
        this.statusCode = statusCode;
        // A null value becomes empty and any other value is trimmed, so retryAfter() never returns
        // null and a header of only spaces reads as absent.
        this.retryAfter = retryAfter == null ? "" : retryAfter.trim();
    }

    public static MetricsPublishRejectedException tooManyRequests(final String retryAfter) {
        return new MetricsPublishRejectedException(
                429,
                "Metrics publish rejected with 429 Too Many Requests",
                retryAfter
        );
    }

    public int statusCode() {
        return statusCode;
    }

    public String retryAfter() {
        return retryAfter;
    }

    public boolean hasRetryAfter() {
        return !retryAfter.isBlank();
    }
}
