package dev.mivaro.exporter.core.config;

/**
 * The exporter settings, as each host's property binding provides them.
 */
public interface MivaroExporterConfig {

    boolean enabled();

    StartupMode startupMode();

    String ingestUri();

    String validationBaseUrl();

    String apiKey();
}
