/*
 * Carries the base URL, request path and timeout that a validator combines into its call; the
 * values are stored as given, with no checks, so a null passes through unchanged.
 */
package dev.mivaro.exporter.core.utils;

import java.time.Duration;

/**
 * Where and how long an {@link ApiKeyValidator} asks the validation API.
 */
public final class ApiKeyValidationSettings {

    private final String baseUrl;
    private final String validationPath;
    private final Duration timeout;

    public ApiKeyValidationSettings(String baseUrl, String validationPath, Duration timeout) {
        this.baseUrl = baseUrl;
        this.validationPath = validationPath;
        this.timeout = timeout;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getValidationPath() {
        return validationPath;
    }

    public Duration getTimeout() {
        return timeout;
    }
}
