/*
 * Holds the validation API's answer as a mutable bean with a no-argument constructor and setters,
 * so a JSON mapper or a test can fill it field by field; a field that is never set stays null.
 */
package dev.mivaro.exporter.core.dtos;

import java.util.UUID;

/**
 * The validation API's answer for a valid API key.
 */
public class ApplicationValidationResponse {

    private UUID applicationId;
    private String applicationName;
    private String techStackName;
    /**
     * The registry tests expect this value trimmed into the environment tag of every sent line,
     * and treat a blank value as a failed validation.
     */
    private String resolvedEnvironment;

    public ApplicationValidationResponse() {
    }

    public UUID getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(UUID applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getTechStackName() {
        return techStackName;
    }

    public void setTechStackName(String techStackName) {
        this.techStackName = techStackName;
    }

    public String getResolvedEnvironment() {
        return resolvedEnvironment;
    }

    public void setResolvedEnvironment(String resolvedEnvironment) {
        this.resolvedEnvironment = resolvedEnvironment;
    }
}
