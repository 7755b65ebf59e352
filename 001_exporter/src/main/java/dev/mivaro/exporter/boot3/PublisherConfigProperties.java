/*
 * Binds the mivaro.* settings and exposes them through MivaroExporterConfig, cleaning input on
 * both sides: setters trim values and ignore blank URLs, and getters trim again and fall back to
 * the defaults. @Validated with @NotBlank makes binding fail when the API key is missing or blank.
 */
package dev.mivaro.exporter.boot3;

import dev.mivaro.exporter.core.config.MivaroExporterConfig;
import dev.mivaro.exporter.core.config.StartupMode;

import jakarta.validation.constraints.NotBlank;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/** Spring Boot binding for all settings. */
@Validated
@ConfigurationProperties(prefix = "mivaro")
public class PublisherConfigProperties implements MivaroExporterConfig {

  private static final String DEFAULT_INGEST_URI = "https://collector.metrics-vendor.example/v1/ingest/metrics";
  private static final String DEFAULT_VALIDATION_BASE_URL = "https://app-api.metrics-vendor.example";

  private boolean enabled = true;
  /**
   * Stays FAIL_FAST when the property is unset; passing null through the setter gives DEGRADE
   * instead.
   */
  private StartupMode startupMode = StartupMode.FAIL_FAST;
  private String ingestUri = DEFAULT_INGEST_URI;
  private String validationBaseUrl = DEFAULT_VALIDATION_BASE_URL;

  @NotBlank
  private String apiKey;

  @Override
  public boolean enabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public StartupMode startupMode() {
    return startupMode;
  }

  public void setStartupMode(StartupMode startupMode) {
    this.startupMode = startupMode == null ? StartupMode.DEGRADE : startupMode;
  }

  @Override
  public String ingestUri() {
    return isBlank(ingestUri) ? DEFAULT_INGEST_URI : ingestUri.trim();
  }

  public void setIngestUri(String ingestUri) {
    // A blank value keeps the current one, so setting the ingest URI to only spaces leaves the
    // default in place.
    if (isBlank(ingestUri)) {
      return;
    }
    this.ingestUri = ingestUri.trim();
  }

  @Override
  public String validationBaseUrl() {
    return isBlank(validationBaseUrl) ? DEFAULT_VALIDATION_BASE_URL : validationBaseUrl.trim();
  }

  public void setValidationBaseUrl(String validationBaseUrl) {
    if (isBlank(validationBaseUrl)) {
      return;
    }
    this.validationBaseUrl = validationBaseUrl.trim();
  }

  @Override
  public String apiKey() {
    return apiKey;
  }

  public void setApiKey(String apiKey) {
    // Trimmed before validation, so a key made only of spaces becomes empty and fails @NotBlank.
    this.apiKey = apiKey == null ? null : apiKey.trim();
  }

  private static boolean isBlank(String v) {
    return v == null || v.trim().isEmpty();
  }
}
