package dev.mivaro.exporter.core;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Transport interface implemented by consuming applications. Lets the core library
 * avoid JSON or HTTP library dependencies; implementations choose
 * the JSON serializer and HTTP client.
 */
public interface MetricsTransport {
    /**
     * Receives only non-empty batches. Throw MetricsPublishRejectedException for a rejection; any
     * other exception counts as a publish error.
     */
    void publish(String url,
                 String apiKey,
                 String instanceId,
                 long stepSeconds,
                 List<Map<String, Object>> payload,
                 Duration requestTimeout);
}
