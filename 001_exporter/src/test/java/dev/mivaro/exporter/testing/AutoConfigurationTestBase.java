/*
 * Defines tests shared by both Boot modules, each run by a subclass that supplies its registered
 * auto-configurations, validator and transport. Before each test a fresh ApiServer starts, so its
 * request and header lists hold only that test's traffic, and it is stopped afterwards. host()
 * points the exporter's properties at that server, and tests add properties or beans on top. The
 * tests check the full startup-to-shutdown path, the validator's retry rules and the transport's
 * handling of 429.
 */
package dev.mivaro.exporter.testing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivaro.exporter.core.MetricsPublishRejectedException;
import dev.mivaro.exporter.core.MetricsRegistry;
import dev.mivaro.exporter.core.MetricsTransport;
import dev.mivaro.exporter.core.utils.ApiKeyValidationSettings;
import dev.mivaro.exporter.core.utils.ApiKeyValidator;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.web.reactive.function.client.WebClientResponseException;

/**
 * The tests that the Boot 3 and Boot 2 auto-configurations share, each run by a module's subclass
 * against that module's classes, as a host loads them, and a server on 127.0.0.1 that plays the API.
 */
public abstract class AutoConfigurationTestBase {

  /**
   * Replaced before every test and closed after it; subclasses read its requests and base URL.
   */
  protected ApiServer api;

  /** The auto-configurations that the module's registration file lists, as a host finds them. */
  protected abstract AutoConfigurations registered();

  /** The module's {@code WebClientApiKeyValidator}. */
  protected abstract ApiKeyValidator validator(ApiKeyValidationSettings settings);

  /** The module's {@code WebClientMetricsTransport}. */
  protected abstract MetricsTransport transport();

  @BeforeEach
  void startServer() throws IOException {
    api = new ApiServer();
  }

  @AfterEach
  void stopServer() {
    api.close();
  }

  /**
   * Sets the key and points both the ingest URI and the validation base URL at the local server;
   * anything else comes from the exporter's defaults.
   */
  protected ApplicationContextRunner host() {
    return new ApplicationContextRunner()
        .withConfiguration(registered())
        .withPropertyValues("mivaro.api-key=key-1", "mivaro.ingest-uri=" + api.base + "/v1/ingest/metrics",
            "mivaro.validation-base-url=" + api.base);
  }

  @Test
  void hostValidatesTheKeyStartsPublishingAndSendsTheLastStepAtShutdown() {
    // Startup validates the key and starts publishing; the counter is incremented inside run, so
    // only the shutdown send can carry it.
    host().run(context -> {
      MetricsRegistry registry = context.getBean(MetricsRegistry.class);
      assertTrue(registry.isPrepared());
      assertTrue(registry.isPublishing());
      registry.counter("http.server.requests", "uri", "/orders/12345").increment();
    });

    // Exactly two requests: the validation GET at startup and one ingest POST at shutdown, with no
    // batch in between.
    assertEquals(2, api.requests.size(), api.requests.toString());
    assertThat(api.requests.get(0)).startsWith("GET /api/app-mgmt/applications/validate-key");
    assertEquals("key-1", api.headers.get(0).getFirst("X-Api-Key"));
    // The id in /orders/12345 arrives as {id}, and the environment qa comes from the server's
    // validation answer, not from any property.
    assertThat(api.requests.get(1)).startsWith("POST /v1/ingest/metrics [")
        .contains("\"name\":\"http.server.requests\"", "\"uri\":\"/orders/{id}\"", "\"environment\":\"qa\"",
            "\"value\":1.0");
    assertEquals("key-1", api.headers.get(1).getFirst("X-Api-Key"));
    assertThat(api.headers.get(1).getFirst("X-Instance-Id")).isNotBlank();
    // The step of one minute is sent as 60 seconds in a header, next to the key and a non-blank
    // instance id.
    assertEquals("60", api.headers.get(1).getFirst("X-Step-Seconds"));
  }

  @Test
  void validatorFailsAtOnceOnClientErrorsAndRetriesServerErrors() {
    // Built directly with the module's validator, not through a Spring context, to count its HTTP
    // tries.
    ApiKeyValidator validator = validator(
        new ApiKeyValidationSettings(api.base, "/api/app-mgmt/applications/validate-key", Duration.ofSeconds(3)));
    assertEquals("qa", validator.validate("key-1").getResolvedEnvironment());

    api.status = 401;
    assertThrows(WebClientResponseException.Unauthorized.class, () -> validator.validate("key-1"));
    // A 401 throws after a single try: the count goes from 1 to 2.
    assertEquals(2, api.requests.size());

    api.status = 503;
    assertThrows(RuntimeException.class, () -> validator.validate("key-1"));
    // A 503 is tried three times: the count goes from 2 to 5.
    assertEquals(5, api.requests.size(), "one try and two retries");
  }

  @Test
  void transportTurnsTooManyRequestsIntoARejectionWithRetryAfter() {
    api.status = 429;
    MetricsPublishRejectedException e = assertThrows(MetricsPublishRejectedException.class,
        () -> transport().publish(api.base + "/v1/ingest/metrics", "key-1", "i-1", 60,
            List.of(Map.of("name", "jvm.threads.live")), Duration.ofSeconds(5)));
    // The value 42 comes from the server's Retry-After header, and a single request shows the
    // transport made no retry.
    assertEquals("42", e.retryAfter());
    assertEquals(1, api.requests.size());
  }
}
