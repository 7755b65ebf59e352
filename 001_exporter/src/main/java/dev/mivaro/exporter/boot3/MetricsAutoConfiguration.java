package dev.mivaro.exporter.boot3;

import dev.mivaro.exporter.core.MetricsRegistry;
import dev.mivaro.exporter.core.MetricsTransport;
import dev.mivaro.exporter.core.config.MetricsRegistryConfig;
import dev.mivaro.exporter.core.utils.ApiKeyValidationSettings;
import dev.mivaro.exporter.core.utils.ApiKeyValidator;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Spring Boot 3 auto-configuration for the metrics exporter. The HTTP client instrumentation is in
 * {@link MetricsObservationAutoConfiguration}.
 */
@AutoConfiguration
@ConditionalOnClass(MeterRegistry.class)
@EnableConfigurationProperties(PublisherConfigProperties.class)
public class MetricsAutoConfiguration {

  /**
   * Backs off when the application defines its own MetricsTransport bean.
   */
  @Bean
  @ConditionalOnMissingBean
  public MetricsTransport metricsTransport() {
    return new WebClientMetricsTransport();
  }

  /**
   * Validation calls validationBaseUrl plus a fixed path, with a 3-second timeout per attempt.
   */
  @Bean
  @ConditionalOnMissingBean
  public ApiKeyValidator apiKeyValidator(PublisherConfigProperties props) {
    return new WebClientApiKeyValidator(
        new ApiKeyValidationSettings(
            props.validationBaseUrl(), "/api/app-mgmt/applications/validate-key", Duration.ofSeconds(3)));
  }

  /**
   * Spring calls close() on shutdown. The bean exists only when mivaro.enabled is true or unset,
   * and no other MetricsRegistry is defined.
   */
  @Bean(destroyMethod = "close")
  @ConditionalOnMissingBean(MetricsRegistry.class)
  @ConditionalOnProperty(prefix = "mivaro", name = "enabled", havingValue = "true", matchIfMissing = true)
  public MetricsRegistry mivaroMetricsRegistry(
      PublisherConfigProperties props,
      MetricsTransport transport,
      ApiKeyValidator validator) {

    MetricsRegistryConfig cfg = MetricsRegistryConfig.from(props);
    MetricsRegistry registry = MetricsRegistry.builder(cfg)
        .clock(Clock.SYSTEM)
        .transport(transport)
        .apiKeyValidator(validator)
        .build();
    // prepare() runs while the bean is created; publishing itself is started later by
    // MetricsPublisherLifecycle.
    registry.prepare();
    return registry;
  }

  /**
   * Uses the same mivaro.enabled condition as the registry bean, so when the flag is false neither
   * bean exists and nothing is left unresolved.
   */
  @Bean
  @ConditionalOnProperty(prefix = "mivaro", name = "enabled", havingValue = "true", matchIfMissing = true)
  public MetricsPublisherLifecycle metricsPublisherLifecycle(MetricsRegistry mivaroMetricsRegistry) {
    return new MetricsPublisherLifecycle(mivaroMetricsRegistry);
  }
}
