/*
 * Runs the shared auto-configuration checks of the base class against the Boot 2 module, handing
 * it the exporter classes listed in spring.factories and the WebClient-based validator and
 * transport. Two Boot 2 tests follow: a RestTemplate built from Boot's builder must be timed
 * exactly once beside Actuator's HTTP client metrics, and startup is checked with a missing key, a
 * disabled exporter and application-supplied beans.
 */
package dev.mivaro.exporter.boot2;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivaro.exporter.core.MetricsRegistry;
import dev.mivaro.exporter.core.MetricsTransport;
import dev.mivaro.exporter.core.utils.ApiKeyValidationSettings;
import dev.mivaro.exporter.core.utils.ApiKeyValidator;
import dev.mivaro.exporter.testing.AutoConfigurationTestBase;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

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

/** The Boot 2 auto-configuration, with the shared tests of {@link AutoConfigurationTestBase}. */
class MetricsAutoConfigurationTest extends AutoConfigurationTestBase {

  /** The auto-configuration that spring.factories registers, as a Boot 2 host finds it. */
  @Override
  protected AutoConfigurations registered() {
    // With a null class loader Spring uses its default one; the prefix filter drops Spring's own
    // entries, so only the exporter's auto-configurations load.
    return AutoConfigurations.of(SpringFactoriesLoader.loadFactoryNames(EnableAutoConfiguration.class, null).stream()
        .filter(name -> name.startsWith("dev.mivaro."))
        .map(name -> ClassUtils.resolveClassName(name, null))
        .toArray(Class<?>[]::new));
  }

  /**
   * The base class chooses the settings, so its shared tests exercise this validator.
   */
  @Override
  protected ApiKeyValidator validator(ApiKeyValidationSettings settings) {
    return new WebClientApiKeyValidator(settings);
  }

  @Override
  protected MetricsTransport transport() {
    return new WebClientMetricsTransport();
  }

  @Test
  void clientBuiltFromBootsRestTemplateBuilderIsRecordedOnce() {
    // The step registry shows a count only after its step, so a cumulative registry beside it reads
    // it. Actuator's MetricsAutoConfiguration would clash with the exporter's bean name here.
    host().withBean(MetricsProperties.class).withBean(Clock.class, () -> Clock.SYSTEM).withBean(SimpleMeterRegistry.class)
        .withConfiguration(AutoConfigurations.of(CompositeMeterRegistryAutoConfiguration.class,
            RestTemplateAutoConfiguration.class, HttpClientMetricsAutoConfiguration.class))
        .run(context -> {
          // One GET through a client from the auto-configured builder, so every RestTemplate
          // customizer in the context applies.
          context.getBean(RestTemplateBuilder.class).build().getForObject(api.base + "/orders/1", String.class);
          // Exactly 1, not at least 1: a request timed by two instrumentations would read 2 here.
          assertEquals(1, context.getBean(SimpleMeterRegistry.class).get("http.client.requests").timer().count());
        });
  }

  /**
   * First, the auto-configuration alone with no key property must fail at startup naming apiKey.
   */
  @Test
  void keyIsRequiredDisabledLeavesTheExporterOutAndApplicationBeansWin() {
    // Without the exporter's registry, the host's Actuator registry serves the HTTP client customizers.
    new ApplicationContextRunner().withConfiguration(registered()).withBean(SimpleMeterRegistry.class)
        .run(context -> assertThat(context).getFailure().hasStackTraceContaining("apiKey"));
    // With mivaro.enabled=false the context must start and hold neither the registry nor the
    // publisher lifecycle.
    host().withPropertyValues("mivaro.enabled=false").withBean(SimpleMeterRegistry.class).run(context -> assertThat(context)
        .hasNotFailed().doesNotHaveBean(MetricsRegistry.class).doesNotHaveBean(MetricsPublisherLifecycle.class));

    // A validator returning null in DEGRADE mode must disable the registry rather than fail
    // startup.
    MetricsTransport transport = (url, key, id, step, payload, timeout) -> { };
    ApiKeyValidator validator = key -> null;
    host().withPropertyValues("mivaro.startup-mode=DEGRADE")
        .withBean(MetricsTransport.class, () -> transport).withBean(ApiKeyValidator.class, () -> validator)
        .run(context -> {
          // The application's bean replaces the exporter's default transport.
          assertThat(context.getBean(MetricsTransport.class)).isSameAs(transport);
          assertThat(context.getBean(MetricsRegistry.class).disabledReason()).contains("validation failed");
        });
    // No run here may reach the test API.
    assertTrue(api.requests.isEmpty());
  }
}
