package dev.mivaro.exporter.boot3;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivaro.exporter.core.MetricsPublishRejectedException;
import dev.mivaro.exporter.core.MetricsRegistry;
import dev.mivaro.exporter.core.MetricsTransport;
import dev.mivaro.exporter.core.utils.ApiKeyValidationSettings;
import dev.mivaro.exporter.core.utils.ApiKeyValidator;
import dev.mivaro.exporter.testing.ApiServer;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.autoconfigure.observation.ObservationAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.annotation.ImportCandidates;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.util.ClassUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClientResponseException;

/** The auto-configuration as a host loads it, against a server on 127.0.0.1 that plays the API. */
class MetricsAutoConfigurationTest {

  private ApiServer api;

  @BeforeEach
  void startServer() throws IOException {
    api = new ApiServer();
  }

  @AfterEach
  void stopServer() {
    api.close();
  }

  /** The auto-configurations that the imports file registers, as a Boot 3 host finds them. */
  static AutoConfigurations registered() {
    return AutoConfigurations.of(ImportCandidates.load(AutoConfiguration.class, null).getCandidates().stream()
        .filter(name -> name.startsWith("dev.mivaro."))
        .map(name -> ClassUtils.resolveClassName(name, null))
        .toArray(Class<?>[]::new));
  }

  private ApplicationContextRunner host() {
    return new ApplicationContextRunner()
        .withConfiguration(registered())
        .withPropertyValues("mivaro.api-key=key-1", "mivaro.ingest-uri=" + api.base + "/v1/ingest/metrics",
            "mivaro.validation-base-url=" + api.base);
  }

  @Test
  void hostValidatesTheKeyStartsPublishingAndSendsTheLastStepAtShutdown() {
    host().run(context -> {
      MetricsRegistry registry = context.getBean(MetricsRegistry.class);
      assertTrue(registry.isPrepared());
      assertTrue(registry.isPublishing());
      registry.counter("http.server.requests", "uri", "/orders/12345").increment();
    });

    assertEquals(2, api.requests.size(), api.requests.toString());
    assertThat(api.requests.get(0)).startsWith("GET /api/app-mgmt/applications/validate-key");
    assertEquals("key-1", api.headers.get(0).getFirst("X-Api-Key"));
    assertThat(api.requests.get(1)).startsWith("POST /v1/ingest/metrics [")
        .contains("\"name\":\"http.server.requests\"", "\"uri\":\"/orders/{id}\"", "\"environment\":\"qa\"");
    assertEquals("key-1", api.headers.get(1).getFirst("X-Api-Key"));
    assertThat(api.headers.get(1).getFirst("X-Instance-Id")).isNotBlank();
    assertEquals("60", api.headers.get(1).getFirst("X-Step-Seconds"));
  }

  @Test
  void keyIsRequiredDisabledLeavesTheExporterOutAndApplicationBeansWin() {
    new ApplicationContextRunner().withConfiguration(registered())
        .run(context -> assertThat(context).getFailure().hasStackTraceContaining("apiKey"));
    host().withPropertyValues("mivaro.enabled=false").run(context -> assertThat(context)
        .hasNotFailed().doesNotHaveBean(MetricsRegistry.class).doesNotHaveBean(MetricsPublisherLifecycle.class));

    MetricsTransport transport = (url, key, id, step, payload, timeout) -> { };
    ApiKeyValidator validator = key -> null;
    host().withPropertyValues("mivaro.startup-mode=DEGRADE")
        .withBean(MetricsTransport.class, () -> transport).withBean(ApiKeyValidator.class, () -> validator)
        .run(context -> {
          assertThat(context.getBean(MetricsTransport.class)).isSameAs(transport);
          assertThat(context.getBean(MetricsRegistry.class).disabledReason()).contains("validation failed");
        });
    assertTrue(api.requests.isEmpty());
  }

  @Test
  void plainRestTemplateBeanIsRecordedOnceAsHttpClientRequests() {
    host().withConfiguration(AutoConfigurations.of(ObservationAutoConfiguration.class))
        .withBean("plain", RestTemplate.class, RestTemplate::new)
        .run(context -> context.getBean("plain", RestTemplate.class).getForObject(api.base + "/ping", String.class));

    assertThat(api.requests.get(api.requests.size() - 1)).containsPattern(
        "\"name\":\"http.client.requests\"[^}]*\"statistic\":\"COUNT\"[^}]*\"value\":1.0[^}]*\"uri\":\"/ping\"");
  }

  @Test
  void validatorFailsAtOnceOnClientErrorsAndRetriesServerErrors() {
    WebClientApiKeyValidator validator = new WebClientApiKeyValidator(
        new ApiKeyValidationSettings(api.base, "/api/app-mgmt/applications/validate-key", Duration.ofSeconds(3)));
    assertEquals("qa", validator.validate("key-1").getResolvedEnvironment());

    api.status = 401;
    assertThrows(WebClientResponseException.Unauthorized.class, () -> validator.validate("key-1"));
    assertEquals(2, api.requests.size());

    api.status = 503;
    assertThrows(RuntimeException.class, () -> validator.validate("key-1"));
    assertEquals(5, api.requests.size(), "one try and two retries");
  }

  @Test
  void transportTurnsTooManyRequestsIntoARejectionWithRetryAfter() {
    api.status = 429;
    MetricsPublishRejectedException e = assertThrows(MetricsPublishRejectedException.class,
        () -> new WebClientMetricsTransport().publish(api.base + "/v1/ingest/metrics", "key-1", "i-1", 60,
            List.of(Map.of("name", "jvm.threads.live")), Duration.ofSeconds(5)));
    assertEquals("42", e.retryAfter());
    assertEquals(1, api.requests.size());
  }
}
