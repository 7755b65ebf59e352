package dev.mivaro.exporter.core.utils;

/**
 * An instance id, where it came from, and the file that holds it or that was tried.
 */
public record InstanceIdInfo(String instanceId, InstanceIdSource source, String filePath) {
}
