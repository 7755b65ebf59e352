/*
 * Sends one batch of metrics as a JSON POST to the given ingest URI and blocks until the response
 * arrives. The API key, instance id and step length go in headers. Each attempt is capped by the
 * caller's timeout, and failures other than 4xx are retried twice with backoff from 200 ms.
 */
package dev.mivaro.exporter.boot2;

import dev.mivaro.exporter.core.MetricsPublishRejectedException;
import dev.mivaro.exporter.core.MetricsTransport;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.util.retry.Retry;

public class WebClientMetricsTransport implements MetricsTransport {

  private final WebClient client;

  public WebClientMetricsTransport() {
    // Raises the codec in-memory limit to 10 MiB (10 * 1024 * 1024 = 10,485,760 bytes).
    ExchangeStrategies strategies = ExchangeStrategies.builder()
            .codecs(c -> c.defaultCodecs().maxInMemorySize(10 * 1024 * 1024))
            .build();
    this.client = WebClient.builder()
            .exchangeStrategies(strategies)
            .build();
  }

  @Override
  public void publish(String ingestUri, String apiKey, String instanceId, long stepSeconds,
                      List<Map<String, Object>> payload, Duration timeout) {
    try {
      // retrieve turns any non-2xx status into a WebClientResponseException, and toBodilessEntity
      // drops the body, so only the status matters.
      client.post()
              .uri(URI.create(ingestUri))
              .header("X-Api-Key", apiKey)
              .header("X-Instance-Id", instanceId)
              .header("X-Step-Seconds", String.valueOf(stepSeconds))
              .contentType(MediaType.APPLICATION_JSON)
              .bodyValue(payload)
              .retrieve()
              .toBodilessEntity()
              .timeout(timeout)
              .retryWhen(Retry.backoff(2, Duration.ofMillis(200)).filter(ex -> {
                if (ex instanceof WebClientResponseException) {
                  WebClientResponseException w = (WebClientResponseException) ex;
                  return !w.getStatusCode().is4xxClientError();
                }
                return true;
              }))
              .block();
    } catch (WebClientResponseException w) {
      // 429 is a 4xx and so is not retried; it becomes MetricsPublishRejectedException with the
      // Retry-After value, which is null when the header is absent. Other response errors are
      // rethrown unchanged.
      if (w.getRawStatusCode() == 429) {
        throw MetricsPublishRejectedException.tooManyRequests(w.getHeaders().getFirst("Retry-After"));
      }
      throw w;
    }
  }
}
