package dev.mivaro.exporter.boot3;

import dev.mivaro.exporter.core.MetricsRegistry;
import dev.mivaro.exporter.core.MetricsTransport;
import dev.mivaro.exporter.core.config.MetricsRegistryConfig;
import dev.mivaro.exporter.core.utils.ApiKeyValidationSettings;
import dev.mivaro.exporter.core.utils.ApiKeyValidator;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.ObservationRegistry;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.actuate.metrics.web.client.ObservationRestClientCustomizer;
import org.springframework.boot.actuate.metrics.web.client.ObservationRestTemplateCustomizer;
import org.springframework.boot.actuate.metrics.web.reactive.client.ObservationWebClientCustomizer;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.DefaultClientRequestObservationConvention;
import org.springframework.web.reactive.function.client.WebClient;

/** Spring Boot 3 auto-configuration for the metrics exporter. */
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

  /**
   * Created only when an ObservationRegistry bean exists. An application bean with the same name
   * takes its place.
   */
  @Bean
  @ConditionalOnBean(ObservationRegistry.class)
  @ConditionalOnMissingBean(name = "mivaroObservationWebClientCustomizer")
  public ObservationWebClientCustomizer mivaroObservationWebClientCustomizer(ObservationRegistry observationRegistry) {
    return new ObservationWebClientCustomizer(observationRegistry, new DefaultClientRequestObservationConvention());
  }

  @Bean
  @ConditionalOnBean(ObservationRegistry.class)
  @ConditionalOnMissingBean(name = "mivaroObservationRestTemplateCustomizer")
  public ObservationRestTemplateCustomizer mivaroObservationRestTemplateCustomizer(ObservationRegistry observationRegistry) {
    return new ObservationRestTemplateCustomizer(
        observationRegistry, new org.springframework.http.client.observation.DefaultClientRequestObservationConvention());
  }

  @Bean
  @ConditionalOnBean(ObservationRegistry.class)
  @ConditionalOnMissingBean(name = "mivaroObservationRestClientCustomizer")
  public ObservationRestClientCustomizer mivaroObservationRestClientCustomizer(ObservationRegistry observationRegistry) {
    return new ObservationRestClientCustomizer(
        observationRegistry, new org.springframework.http.client.observation.DefaultClientRequestObservationConvention());
  }

  /**
   * Static so Spring can create this post-processor early without instantiating the configuration
   * class. The qualifier picks the mivaro customizer when several exist.
   */
  @Bean
  @ConditionalOnBean(ObservationWebClientCustomizer.class)
  @ConditionalOnMissingBean(name = "mivaroObservationWebClientBeanPostProcessor")
  public static BeanPostProcessor mivaroObservationWebClientBeanPostProcessor(
      @Qualifier("mivaroObservationWebClientCustomizer") ObservationWebClientCustomizer customizer) {
    return new BeanPostProcessor() {
      @Override
      public Object postProcessAfterInitialization(Object bean, String beanName) {
        // A builder bean is customized in place and returned unchanged.
        if (bean instanceof WebClient.Builder builder) {
          customizer.customize(builder);
          return bean;
        }
        // A built WebClient cannot be altered, so it is rebuilt through mutate(). The returned
        // instance replaces the original bean.
        if (bean instanceof WebClient client) {
          WebClient.Builder builder = client.mutate();
          customizer.customize(builder);
          return builder.build();
        }
        return bean;
      }
    };
  }

  @Bean
  @ConditionalOnBean(ObservationRestTemplateCustomizer.class)
  @ConditionalOnMissingBean(name = "mivaroObservationRestTemplateBeanPostProcessor")
  public static BeanPostProcessor mivaroObservationRestTemplateBeanPostProcessor(
      @Qualifier("mivaroObservationRestTemplateCustomizer") ObservationRestTemplateCustomizer customizer) {
    return new BeanPostProcessor() {
      @Override
      public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof RestTemplateBuilder builder) {
          // additionalCustomizers returns a new builder, and that builder becomes the bean.
          return builder.additionalCustomizers(new RestTemplateCustomizer[] {customizer});
        }
        if (bean instanceof RestTemplate restTemplate) {
          // A RestTemplate is customized in place.
          customizer.customize(restTemplate);
          return bean;
        }
        return bean;
      }
    };
  }

  @Bean
  @ConditionalOnBean(ObservationRestClientCustomizer.class)
  @ConditionalOnMissingBean(name = "mivaroObservationRestClientBuilderBeanPostProcessor")
  public static BeanPostProcessor mivaroObservationRestClientBuilderBeanPostProcessor(
      @Qualifier("mivaroObservationRestClientCustomizer") ObservationRestClientCustomizer customizer) {
    return new BeanPostProcessor() {
      @Override
      public Object postProcessAfterInitialization(Object bean, String beanName) {
        // Only builders are instrumented; RestClient instances that are already built pass through
        // untouched.
        if (bean instanceof RestClient.Builder builder) {
          customizer.customize(builder);
        }
        return bean;
      }
    };
  }
}
