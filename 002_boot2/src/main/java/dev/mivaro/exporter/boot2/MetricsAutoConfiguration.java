package dev.mivaro.exporter.boot2;

import dev.mivaro.exporter.core.MetricsRegistry;
import dev.mivaro.exporter.core.MetricsTransport;
import dev.mivaro.exporter.core.config.MetricsRegistryConfig;
import dev.mivaro.exporter.core.utils.ApiKeyValidationSettings;
import dev.mivaro.exporter.core.utils.ApiKeyValidator;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.actuate.autoconfigure.metrics.CompositeMeterRegistryAutoConfiguration;
import org.springframework.boot.actuate.metrics.AutoTimer;
import org.springframework.boot.actuate.metrics.web.client.DefaultRestTemplateExchangeTagsProvider;
import org.springframework.boot.actuate.metrics.web.client.MetricsRestTemplateCustomizer;
import org.springframework.boot.actuate.metrics.web.reactive.client.DefaultWebClientExchangeTagsProvider;
import org.springframework.boot.actuate.metrics.web.reactive.client.MetricsWebClientCustomizer;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Runs after Actuator's metrics auto-configuration and before the composite registry. It is
 * skipped entirely when Micrometer is not on the classpath.
 */
@Configuration
@ConditionalOnClass(MeterRegistry.class)
@AutoConfigureAfter(org.springframework.boot.actuate.autoconfigure.metrics.MetricsAutoConfiguration.class)
@AutoConfigureBefore(CompositeMeterRegistryAutoConfiguration.class)
@EnableConfigurationProperties(PublisherConfigProperties.class)
public class MetricsAutoConfiguration {

  @Bean
  @ConditionalOnMissingBean
  public MetricsTransport metricsTransport() {
    return new WebClientMetricsTransport();
  }

  @Bean
  @ConditionalOnMissingBean
  public ApiKeyValidator apiKeyValidator(PublisherConfigProperties props) {
    // Each validation attempt is capped at 3 seconds. The validator's retry policy can add up to
    // two more attempts.
    return new WebClientApiKeyValidator(new ApiKeyValidationSettings(
        props.validationBaseUrl(),
        "/api/app-mgmt/applications/validate-key",
        Duration.ofSeconds(3)
    ));
  }

  /**
   * The container calls close on shutdown. The bean is skipped only when mivaro.enabled is set to
   * something other than true.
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

    // Core: prepare (validate etc). Publishing is started by lifecycle.
    registry.prepare();
    return registry;
  }

  @Bean
  @ConditionalOnProperty(prefix = "mivaro", name = "enabled", havingValue = "true", matchIfMissing = true)
  public MetricsPublisherLifecycle metricsPublisherLifecycle(MetricsRegistry mivaroMetricsRegistry) {
    return new MetricsPublisherLifecycle(mivaroMetricsRegistry);
  }

  /**
   * Customizes WebClient instances by adding Actuator's HTTP client metrics instrumentation.
   * <p>
   * This DOES NOT replace the user's WebClient configuration; it only adds metrics instrumentation.
   */
  @Bean
  @ConditionalOnMissingBean(name = "mivaroWebClientMetricsCustomizer")
  public MetricsWebClientCustomizer mivaroWebClientMetricsCustomizer(
      MeterRegistry meterRegistry,
      @Qualifier("metricsWebClientCustomizer") ObjectProvider<MetricsWebClientCustomizer> actuatorCustomizer) {
    // Boot applies every WebClientCustomizer bean to its builders. Actuator's own instance is
    // reused when it is there, so a builder gets one metrics filter, not two recording into the
    // same meter. Otherwise this one uses the same meter name as the RestTemplate customizer, so
    // both client kinds are recorded under http.client.requests.
    return actuatorCustomizer.getIfAvailable(() -> new MetricsWebClientCustomizer(
        meterRegistry,
        new DefaultWebClientExchangeTagsProvider(),
        "http.client.requests",
        AutoTimer.ENABLED
    ));
  }

  /**
   * Customizes RestTemplate instances (RestTemplateBuilder, and RestTemplate beans) by adding
   * Actuator's HTTP client metrics instrumentation.
   */
  @Bean
  @ConditionalOnMissingBean(name = "mivaroRestTemplateMetricsCustomizer")
  public MetricsRestTemplateCustomizer mivaroRestTemplateMetricsCustomizer(
      MeterRegistry meterRegistry,
      @Qualifier("metricsRestTemplateCustomizer") ObjectProvider<MetricsRestTemplateCustomizer> actuatorCustomizer) {
    // Actuator's instance is reused when it is there, for the same reason as the WebClient one.
    return actuatorCustomizer.getIfAvailable(() -> new MetricsRestTemplateCustomizer(
        meterRegistry,
        new DefaultRestTemplateExchangeTagsProvider(),
        "http.client.requests",
        AutoTimer.ENABLED
    ));
  }

  /**
   * Ensures ALL discovered WebClient.Builder and WebClient beans (including user-defined ones) are instrumented.
   */
  @Bean
  @ConditionalOnMissingBean(name = "mivaroWebClientMetricsBeanPostProcessor")
  public static BeanPostProcessor mivaroWebClientMetricsBeanPostProcessor(BeanFactory beanFactory) {
    // The method is static so Spring can create this post-processor early without instantiating
    // the configuration class. The customizer is fetched only when a matching bean appears, so the
    // MeterRegistry is not created while post-processors are registered.
    return new BeanPostProcessor() {
      @Override
      public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof WebClient.Builder || bean instanceof WebClient) {
          // The lookup uses a fixed name, so a replacement customizer bean must keep this name and
          // type.
          MetricsWebClientCustomizer customizer = beanFactory.getBean(
              "mivaroWebClientMetricsCustomizer",
              MetricsWebClientCustomizer.class
          );

          if (bean instanceof WebClient.Builder) {
            // Builders are mutable, so the customizer is applied in place and the same instance is
            // returned.
            customizer.customize((WebClient.Builder) bean);
            return bean;
          }

          // If someone declares WebClient directly, we can mutate it into a builder and return
          // a new WebClient instance. This preserves behavior and adds metrics instrumentation.
          if (bean instanceof WebClient) {
            // A built WebClient cannot be changed. The container receives a new instance, not the
            // object the factory method returned.
            WebClient.Builder b = ((WebClient) bean).mutate();
            customizer.customize(b);
            return b.build();
          }
        }
        return bean;
      }
    };
  }

  /**
   * Ensures ALL discovered RestTemplate beans and RestTemplateBuilder beans are instrumented.
   */
  @Bean
  @ConditionalOnMissingBean(name = "mivaroRestTemplateMetricsBeanPostProcessor")
  public static BeanPostProcessor mivaroRestTemplateMetricsBeanPostProcessor(BeanFactory beanFactory) {
    return new BeanPostProcessor() {
      @Override
      public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof RestTemplateBuilder || bean instanceof RestTemplate) {
          MetricsRestTemplateCustomizer customizer = beanFactory.getBean(
              "mivaroRestTemplateMetricsCustomizer",
              MetricsRestTemplateCustomizer.class
          );

          if (bean instanceof RestTemplateBuilder) {
            // RestTemplateBuilder is immutable. The new builder returned here must be what the
            // container keeps, or the customizer is lost.
            return ((RestTemplateBuilder) bean).additionalCustomizers(customizer);
          }

          if (bean instanceof RestTemplate) {
            customizer.customize((RestTemplate) bean);
            return bean;
          }
        }
        return bean;
      }
    };
  }
}
