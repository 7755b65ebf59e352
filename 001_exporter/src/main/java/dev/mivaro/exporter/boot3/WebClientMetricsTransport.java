/*
 * Posts each batch of metrics as JSON to the ingest URI with API key, instance id and step
 * headers, blocking until the response arrives. 429 responses become
 * MetricsPublishRejectedException carrying the Retry-After header, and other failures propagate.
 */
package dev.mivaro.exporter.boot3;

import dev.mivaro.exporter.core.MetricsPublishRejectedException;
import dev.mivaro.exporter.core.MetricsTransport;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.util.retry.Retry;

/** Spring-based adapter: uses WebClient and converts HTTP 429 into MetricsPublishRejectedException. */
public class WebClientMetricsTransport implements MetricsTransport {

  private final WebClient client;

  public WebClientMetricsTransport() {
    // Raises the codec buffer limit to 10 * 1024 * 1024 = 10,485,760 bytes.
    ExchangeStrategies strategies = ExchangeStrategies.builder()
        .codecs(c -> c.defaultCodecs().maxInMemorySize(10 * 1024 * 1024))
        .build();

    // No base URL is set, so every ingestUri passed to publish must be absolute.
    this.client = WebClient.builder()
        .exchangeStrategies(strategies)
        .build();
  }

  @Override
  public void publish(String ingestUri, String apiKey, String instanceId, long stepSeconds, List<Map<String, Object>> payload, Duration timeout) {
    try {
      client.post()
          .uri(ingestUri)
          .header("X-Api-Key", apiKey)
          .header("X-Instance-Id", instanceId)
          .header("X-Step-Seconds", String.valueOf(stepSeconds))
          .contentType(MediaType.APPLICATION_JSON)
          .bodyValue(payload)
          .retrieve()
          .toBodilessEntity()
          .timeout(timeout)
          .retryWhen(
              Retry.backoff(2, Duration.ofMillis(200))
                  .filter(ex -> ex instanceof WebClientResponseException w
                      ? !w.getStatusCode().is4xxClientError()
                      : true))
          .block();
    } catch (WebClientResponseException w) {
      // A 429 is a 4xx status and so is not retried; it reaches this catch as the original
      // exception after a single attempt.
      if (w.getRawStatusCode() == 429) {
        throw MetricsPublishRejectedException.tooManyRequests(w.getHeaders().getFirst("Retry-After"));
      }
      throw w;
    }
  }
}
