package dev.mivaro.exporter.core.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Keeps one instance id per working directory in {@code .mivaro/instance-id}, so a restarted
 * application reports under the same id.
 */
public final class InstanceIdResolver {

    private static final Path ID_FILE = Paths.get(".mivaro", "instance-id");

    private InstanceIdResolver() {
    }

    public static InstanceIdInfo resolve() {
        Path file = ID_FILE.toAbsolutePath();
        try {
            if (Files.isRegularFile(file)) {
                String id = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (!id.isEmpty()) {
                    return new InstanceIdInfo(id, InstanceIdSource.FILE, file.toString());
                }
            }
            // A missing or empty file gets a new id.
            String id = UUID.randomUUID().toString();
            Files.createDirectories(file.getParent());
            Files.writeString(file, id, StandardCharsets.UTF_8);
            return new InstanceIdInfo(id, InstanceIdSource.FILE, file.toString());
        } catch (IOException | RuntimeException e) {
            return new InstanceIdInfo(UUID.randomUUID().toString(), InstanceIdSource.EPHEMERAL, file.toString());
        }
    }
}
