/*
 * Runs the shared auto-configuration tests against the Boot 3 module's own validator and
 * transport, and adds Boot 3 checks: the API key is required, a disabled exporter adds no beans,
 * application beans replace the exporter's defaults, and a RestTemplate bean built with new still
 * has its calls recorded as http.client.requests.
 */
package dev.mivaro.exporter.boot3;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivaro.exporter.core.MetricsRegistry;
import dev.mivaro.exporter.core.MetricsTransport;
import dev.mivaro.exporter.core.utils.ApiKeyValidationSettings;
import dev.mivaro.exporter.core.utils.ApiKeyValidator;
import dev.mivaro.exporter.testing.AutoConfigurationTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.autoconfigure.observation.ObservationAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.annotation.ImportCandidates;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.util.ClassUtils;
import org.springframework.web.client.RestTemplate;

/** The Boot 3 auto-configuration, with the shared tests of {@link AutoConfigurationTestBase}. */
class MetricsAutoConfigurationTest extends AutoConfigurationTestBase {

  /** The auto-configurations that the imports file registers, as a Boot 3 host finds them. */
  @Override
  protected AutoConfigurations registered() {
    // Reads the auto-configuration imports from the classpath and keeps only names under
    // dev.mivaro., so the tests load the same list a real host would rather than a hand-picked
    // one.
    return AutoConfigurations.of(ImportCandidates.load(AutoConfiguration.class, null).getCandidates().stream()
        .filter(name -> name.startsWith("dev.mivaro."))
        .map(name -> ClassUtils.resolveClassName(name, null))
        .toArray(Class<?>[]::new));
  }

  @Override
  protected ApiKeyValidator validator(ApiKeyValidationSettings settings) {
    return new WebClientApiKeyValidator(settings);
  }

  @Override
  protected MetricsTransport transport() {
    return new WebClientMetricsTransport();
  }

  @Test
  void keyIsRequiredDisabledLeavesTheExporterOutAndApplicationBeansWin() {
    // No mivaro.api-key is set here, so startup must fail and the stack trace must name apiKey.
    new ApplicationContextRunner().withConfiguration(registered())
        .run(context -> assertThat(context).getFailure().hasStackTraceContaining("apiKey"));
    // With mivaro.enabled=false the context still starts, but it holds neither the registry nor
    // the publisher lifecycle.
    host().withPropertyValues("mivaro.enabled=false").run(context -> assertThat(context)
        .hasNotFailed().doesNotHaveBean(MetricsRegistry.class).doesNotHaveBean(MetricsPublisherLifecycle.class));

    // The validator always answers null; under DEGRADE that disables the registry with a reason
    // instead of failing startup, and both supplied beans take the place of the exporter's own.
    MetricsTransport transport = (url, key, id, step, payload, timeout) -> { };
    ApiKeyValidator validator = key -> null;
    host().withPropertyValues("mivaro.startup-mode=DEGRADE")
        .withBean(MetricsTransport.class, () -> transport).withBean(ApiKeyValidator.class, () -> validator)
        .run(context -> {
          assertThat(context.getBean(MetricsTransport.class)).isSameAs(transport);
          assertThat(context.getBean(MetricsRegistry.class).disabledReason()).contains("validation failed");
        });
    // None of the three contexts reached the test server: the first failed, the second was
    // disabled, and the third used the supplied validator and transport.
    assertTrue(api.requests.isEmpty());
  }

  @Test
  void plainRestTemplateBeanIsRecordedOnceAsHttpClientRequests() {
    // ObservationAutoConfiguration supplies the ObservationRegistry that the customizer beans are
    // conditional on; the RestTemplate is made with new, not a builder, so only the post-processor
    // can instrument it.
    host().withConfiguration(AutoConfigurations.of(ObservationAutoConfiguration.class))
        .withBean("plain", RestTemplate.class, RestTemplate::new)
        .run(context -> context.getBean("plain", RestTemplate.class).getForObject(api.base + "/ping", String.class));

    // The last request is the batch sent at shutdown; a COUNT of 1.0 for /ping shows the single
    // call was recorded once, where double instrumentation would give 2.0.
    assertThat(api.requests.get(api.requests.size() - 1)).containsPattern(
        "\"name\":\"http.client.requests\"[^}]*\"statistic\":\"COUNT\"[^}]*\"value\":1.0[^}]*\"uri\":\"/ping\"");
  }
}
