package dev.mivaro.exporter.core.config;

import io.micrometer.core.instrument.step.StepRegistryConfig;

import java.time.Duration;

/**
 * The settings that {@code MetricsRegistry} reads, handed to Micrometer as its step config.
 */
public final class MetricsRegistryConfig implements StepRegistryConfig {

    /**
     * Length of one publishing step; sent to the ingest API with every batch.
     */
    public static final Duration STEP = Duration.ofMinutes(1);

    private final boolean enabled;
    private final StartupMode startupMode;
    private final String apiKey;
    private final String uri;

    private MetricsRegistryConfig(boolean enabled, StartupMode startupMode, String apiKey, String uri) {
        this.enabled = enabled;
        this.startupMode = startupMode;
        this.apiKey = apiKey;
        this.uri = uri;
    }

    public static MetricsRegistryConfig from(MivaroExporterConfig cfg) {
        return new MetricsRegistryConfig(cfg.enabled(), cfg.startupMode(), cfg.apiKey(), cfg.ingestUri());
    }

    /**
     * Micrometer's push loop reads this flag too, so a disabled registry never schedules publishing.
     */
    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public Duration step() {
        return STEP;
    }

    public StartupMode startupMode() {
        return startupMode;
    }

    public String apiKey() {
        return apiKey;
    }

    /**
     * The ingest URI.
     */
    public String uri() {
        return uri;
    }

    @Override
    public String prefix() {
        return "mivaro";
    }

    /**
     * Every value is set above, so Micrometer's other settings keep their defaults.
     */
    @Override
    public String get(String key) {
        return null;
    }
}
