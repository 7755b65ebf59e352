package dev.mivaro.exporter.boot2;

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

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.actuate.autoconfigure.metrics.CompositeMeterRegistryAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.metrics.MetricsProperties;
import org.springframework.boot.actuate.autoconfigure.metrics.web.client.HttpClientMetricsAutoConfiguration;
import org.springframework.boot.autoconfigure.web.client.RestTemplateAutoConfiguration;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.util.ClassUtils;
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

  /** The auto-configuration that spring.factories registers, as a Boot 2 host finds it. */
  static AutoConfigurations registered() {
    return AutoConfigurations.of(SpringFactoriesLoader.loadFactoryNames(EnableAutoConfiguration.class, null).stream()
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
        .contains("\"name\":\"http.server.requests\"", "\"uri\":\"/orders/{id}\"", "\"environment\":\"qa\"",
            "\"value\":1.0");
    assertEquals("key-1", api.headers.get(1).getFirst("X-Api-Key"));
    assertThat(api.headers.get(1).getFirst("X-Instance-Id")).isNotBlank();
    assertEquals("60", api.headers.get(1).getFirst("X-Step-Seconds"));
  }

  @Test
  void clientBuiltFromBootsRestTemplateBuilderIsRecordedOnce() {
    // The step registry shows a count only after its step, so a cumulative registry beside it reads
    // it. Actuator's MetricsAutoConfiguration would clash with the exporter's bean name here.
    host().withBean(MetricsProperties.class).withBean(Clock.class, () -> Clock.SYSTEM).withBean(SimpleMeterRegistry.class)
        .withConfiguration(AutoConfigurations.of(CompositeMeterRegistryAutoConfiguration.class,
            RestTemplateAutoConfiguration.class, HttpClientMetricsAutoConfiguration.class))
        .run(context -> {
          context.getBean(RestTemplateBuilder.class).build().getForObject(api.base + "/orders/1", String.class);
          assertEquals(1, context.getBean(SimpleMeterRegistry.class).get("http.client.requests").timer().count());
        });
  }

  @Test
  void keyIsRequiredDisabledLeavesTheExporterOutAndApplicationBeansWin() {
    // Without the exporter's registry, the host's Actuator registry serves the HTTP client customizers.
    new ApplicationContextRunner().withConfiguration(registered()).withBean(SimpleMeterRegistry.class)
        .run(context -> assertThat(context).getFailure().hasStackTraceContaining("apiKey"));
    host().withPropertyValues("mivaro.enabled=false").withBean(SimpleMeterRegistry.class).run(context -> assertThat(context)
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
