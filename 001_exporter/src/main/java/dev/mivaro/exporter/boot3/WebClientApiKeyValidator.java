/*
 * Checks an API key with a blocking GET to the configured validation path, sending the key in the
 * X-Api-Key header and decoding a 2xx body into ApplicationValidationResponse. Non-2xx responses
 * become WebClientResponseException errors, and transient failures are retried before the call
 * returns or throws.
 */
package dev.mivaro.exporter.boot3;

import dev.mivaro.exporter.core.dtos.ApplicationValidationResponse;
import dev.mivaro.exporter.core.utils.ApiKeyValidationSettings;
import dev.mivaro.exporter.core.utils.ApiKeyValidator;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

/** Spring {@link WebClient} based adapter for API key validation. */
public class WebClientApiKeyValidator implements ApiKeyValidator {

  private final WebClient client;
  private final String validationPath;
  private final ApiKeyValidationSettings settings;

  public WebClientApiKeyValidator(ApiKeyValidationSettings settings) {
    this.settings = settings;
    this.client = WebClient.builder().baseUrl(settings.getBaseUrl()).build();
    this.validationPath = settings.getValidationPath();
  }

  @Override
  public ApplicationValidationResponse validate(String apiKey) {
    // The timeout comes before retryWhen, so each attempt gets its own limit (3 seconds from the
    // auto-configuration). Timeouts and 5xx errors are retried up to twice with backoff starting
    // at 200 ms, while 4xx errors are not retried.
    return client.get()
        .uri(validationPath)
        .header("X-Api-Key", apiKey)
        .exchangeToMono(
            response -> {
              int status = response.statusCode().value();

              // 401 is turned into an error on its own branch; being 4xx, it is excluded from
              // retry below, so a rejected key fails after one request.
              if (status == 401) {
                return Mono.error(
                    WebClientResponseException.create(
                        401, "Unauthorized", response.headers().asHttpHeaders(), null, StandardCharsets.UTF_8));
              }
              if (status >= 200 && status < 300) {
                return response.bodyToMono(ApplicationValidationResponse.class);
              }
              return Mono.error(
                  WebClientResponseException.create(
                      status, "HTTP " + status, response.headers().asHttpHeaders(), null, StandardCharsets.UTF_8));
            })
        .timeout(settings.getTimeout())
        .retryWhen(
            Retry.backoff(2, Duration.ofMillis(200))
                .filter(
                    ex ->
                        ex instanceof WebClientResponseException w
                            ? !w.getStatusCode().is4xxClientError()
                            : true))
        .block();
  }
}
