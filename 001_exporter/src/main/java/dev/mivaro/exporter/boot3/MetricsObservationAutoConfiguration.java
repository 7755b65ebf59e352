/*
 * Gives WebClient, RestTemplate and RestClient calls Micrometer observations. Three customizers
 * are built on the context's ObservationRegistry with Spring's default client-request convention,
 * and three static post-processors apply them to client beans and builders after each finishes
 * initialization. A customizer is created only when an ObservationRegistry bean exists, and a
 * post-processor only when a customizer of its type exists. A bean already defined under any of
 * these names takes the place of the one here.
 */
package dev.mivaro.exporter.boot3;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.ObservationRegistry;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.actuate.autoconfigure.observation.ObservationAutoConfiguration;
import org.springframework.boot.actuate.metrics.web.client.ObservationRestClientCustomizer;
import org.springframework.boot.actuate.metrics.web.client.ObservationRestTemplateCustomizer;
import org.springframework.boot.actuate.metrics.web.reactive.client.ObservationWebClientCustomizer;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.DefaultClientRequestObservationConvention;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Spring Boot 3 HTTP client instrumentation for the metrics exporter, so client calls show as
 * http.client.requests. It runs after Boot's ObservationAutoConfiguration, whose ObservationRegistry
 * its conditions look for; the registry beans stay in {@link MetricsAutoConfiguration}, ahead of
 * Boot's own MeterRegistry.
 */
@AutoConfiguration(after = ObservationAutoConfiguration.class)
@ConditionalOnClass(MeterRegistry.class)
public class MetricsObservationAutoConfiguration {

  @Bean
  @ConditionalOnBean(ObservationRegistry.class)
  @ConditionalOnMissingBean(name = "mivaroObservationWebClientCustomizer")
  public ObservationWebClientCustomizer mivaroObservationWebClientCustomizer(ObservationRegistry observationRegistry) {
    // This convention is the reactive one, imported by simple name; the RestTemplate and
    // RestClient customizers below need the servlet client class of the same simple name, hence
    // its fully qualified name.
    return new ObservationWebClientCustomizer(observationRegistry, new DefaultClientRequestObservationConvention());
  }

  /**
   * Replaced by a host bean named mivaroObservationRestTemplateCustomizer, like the other two
   * customizers.
   */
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
   * class. The qualifier picks the mivaro customizer when several exist. The customizer is fetched
   * only when a matching bean appears, so the ObservationRegistry is not created while
   * post-processors are registered, which would leave it unconfigured by Boot.
   */
  @Bean
  @ConditionalOnBean(ObservationWebClientCustomizer.class)
  @ConditionalOnMissingBean(name = "mivaroObservationWebClientBeanPostProcessor")
  public static BeanPostProcessor mivaroObservationWebClientBeanPostProcessor(
      @Qualifier("mivaroObservationWebClientCustomizer") ObjectProvider<ObservationWebClientCustomizer> customizer) {
    return new BeanPostProcessor() {
      @Override
      public Object postProcessAfterInitialization(Object bean, String beanName) {
        // A builder is customized in place, so every WebClient it builds later carries the
        // observation setup.
        if (bean instanceof WebClient.Builder builder) {
          customizer.getObject().customize(builder);
          return bean;
        }
        if (bean instanceof WebClient client) {
          // A built WebClient is not changed by the customizer directly: mutate() copies its
          // settings into a new builder.
          WebClient.Builder builder = client.mutate();
          customizer.getObject().customize(builder);
          // The rebuilt client is returned, so it takes the original bean's place and beans that
          // inject it receive the instrumented one.
          return builder.build();
        }
        // Beans of any other type pass through untouched.
        return bean;
      }
    };
  }

  @Bean
  @ConditionalOnBean(ObservationRestTemplateCustomizer.class)
  @ConditionalOnMissingBean(name = "mivaroObservationRestTemplateBeanPostProcessor")
  public static BeanPostProcessor mivaroObservationRestTemplateBeanPostProcessor(
      @Qualifier("mivaroObservationRestTemplateCustomizer") ObjectProvider<ObservationRestTemplateCustomizer> customizer) {
    return new BeanPostProcessor() {
      @Override
      public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof RestTemplateBuilder builder) {
          // additionalCustomizers returns a new builder instead of changing this one, so that new
          // builder must be returned for the customizer to take effect.
          return builder.additionalCustomizers(customizer.getObject());
        }
        if (bean instanceof RestTemplate restTemplate) {
          // A RestTemplate is changed in place, so the same instance is returned.
          customizer.getObject().customize(restTemplate);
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
      @Qualifier("mivaroObservationRestClientCustomizer") ObjectProvider<ObservationRestClientCustomizer> customizer) {
    return new BeanPostProcessor() {
      @Override
      public Object postProcessAfterInitialization(Object bean, String beanName) {
        // RestClient.Builder is changed in place, so the same bean is returned whether or not it
        // matched.
        if (bean instanceof RestClient.Builder builder) {
          customizer.getObject().customize(builder);
        }
        return bean;
      }
    };
  }
}
