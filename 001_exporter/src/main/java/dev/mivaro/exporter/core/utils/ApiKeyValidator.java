package dev.mivaro.exporter.core.utils;

import dev.mivaro.exporter.core.dtos.ApplicationValidationResponse;

/**
 * Validates an API key against the validation API. Implemented by the host's HTTP adapter.
 */
public interface ApiKeyValidator {
    /**
     * Returns the validation answer; null or an exception means the key was not validated.
     */
    ApplicationValidationResponse validate(String apiKey);
}
