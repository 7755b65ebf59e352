/*
 * Holds the settings bound under the mivaro prefix and exposes them through MivaroExporterConfig.
 * The setters normalize input: strings are trimmed, blank URLs are ignored so the defaults stay,
 * and a null startup mode becomes DEGRADE. The URL getters fall back to the defaults again when
 * the field is blank.
 */
package dev.mivaro.exporter.boot2;

import dev.mivaro.exporter.core.config.MivaroExporterConfig;
import dev.mivaro.exporter.core.config.StartupMode;

import javax.validation.constraints.NotBlank;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@ConfigurationProperties(prefix = "mivaro")
public class PublisherConfigProperties implements MivaroExporterConfig {

  private static final String DEFAULT_INGEST_URI = "https://collector.metrics-vendor.example/v1/ingest/metrics";
  private static final String DEFAULT_VALIDATION_BASE_URL = "https://app-api.metrics-vendor.example";

  private boolean enabled = true;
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
    // Null maps to DEGRADE, not to the FAIL_FAST field default, so clearing the value does not
    // restore fail-fast.
    this.startupMode = (startupMode == null) ? StartupMode.DEGRADE : startupMode;
  }

  @Override
  public String ingestUri() {
    // Fall back to the default when the value is blank/missing
    return isBlank(ingestUri) ? DEFAULT_INGEST_URI : ingestUri.trim();
  }

  public void setIngestUri(String ingestUri) {
    // A blank value leaves the current value in place instead of overwriting it, e.g. "   " keeps
    // the default while "  x  " is stored as "x".
    if (isBlank(ingestUri)) {
      return; // ignore
    }
    this.ingestUri = ingestUri.trim();
  }

  @Override
  public String validationBaseUrl() {
    return isBlank(validationBaseUrl) ? DEFAULT_VALIDATION_BASE_URL : validationBaseUrl.trim();
  }

  public void setValidationBaseUrl(String validationBaseUrl) {
    if (isBlank(validationBaseUrl)) {
      return; // ignore
    }
    this.validationBaseUrl = validationBaseUrl.trim();
  }

  @Override
  public String apiKey() { return apiKey; }

  public void setApiKey(String apiKey) {
    this.apiKey = (apiKey == null) ? null : apiKey.trim();
  }

  private static boolean isBlank(String v) {
    return v == null || v.trim().isEmpty();
  }
}
