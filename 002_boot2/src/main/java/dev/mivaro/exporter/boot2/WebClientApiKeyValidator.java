/*
 * Checks an API key synchronously. It sends a GET with the X-Api-Key header to the configured path
 * on the base URL and blocks until it has the decoded ApplicationValidationResponse. A 2xx status
 * yields the body, and any other status becomes a WebClientResponseException. Each attempt is
 * limited by the settings timeout, and non-4xx failures are retried up to twice with exponential
 * backoff starting at 200 ms.
 */
package dev.mivaro.exporter.boot2;

import dev.mivaro.exporter.core.dtos.ApplicationValidationResponse;
import dev.mivaro.exporter.core.utils.ApiKeyValidationSettings;
import dev.mivaro.exporter.core.utils.ApiKeyValidator;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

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
        // block waits for completion, and a 2xx response with an empty body returns null. Once the
        // retries run out, Reactor signals a retry-exhausted error instead of the last failure
        // itself.
        return client.get()
                .uri(validationPath)
                .header("X-Api-Key", apiKey)
                .exchangeToMono(resp -> {
                    int sc = resp.rawStatusCode();
                    // 401 is a 4xx, so the retry filter below never repeats it and the caller sees
                    // it at once.
                    if (sc == 401) {
                        return Mono.error(WebClientResponseException.create(
                                401, "Unauthorized", resp.headers().asHttpHeaders(), null, StandardCharsets.UTF_8));
                    }
                    if (sc >= 200 && sc < 300) {
                        return resp.bodyToMono(ApplicationValidationResponse.class);
                    }
                    return Mono.error(WebClientResponseException.create(
                            sc, "HTTP " + sc, resp.headers().asHttpHeaders(), null, StandardCharsets.UTF_8));
                })
                .timeout(settings.getTimeout())
                .retryWhen(Retry.backoff(2, Duration.ofMillis(200)).filter(ex -> {
                    // Client errors mean the request itself was rejected, so they fail at once.
                    // 5xx statuses, timeouts and connection errors are retried.
                    if (ex instanceof WebClientResponseException) {
                        WebClientResponseException w = (WebClientResponseException) ex;
                        return !w.getStatusCode().is4xxClientError();
                    }
                    return true;
                }))
                .block();
    }
}
