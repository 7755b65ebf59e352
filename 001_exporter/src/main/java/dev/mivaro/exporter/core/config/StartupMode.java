package dev.mivaro.exporter.core.config;

/**
 * What the registry does when the API key cannot be validated at start.
 */
public enum StartupMode {
    /** Close the registry and throw, so the host does not start. */
    FAIL_FAST,
    /** Disable the registry and keep the host running without publishing. */
    DEGRADE
}
