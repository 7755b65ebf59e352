package dev.mivaro.exporter.core.utils;

/**
 * Where an instance id came from.
 */
public enum InstanceIdSource {
    /** Kept in the instance-id file, so the next start gives the same id. */
    FILE,
    /** Random for this run only, because the file could not be read or written. */
    EPHEMERAL
}
