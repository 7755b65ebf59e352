package dev.mivaro.exporter.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

/** Runs in the module's target/ folder, which the build sets as the working directory. */
class InstanceIdResolverTest {

    @Test
    void keepsOneIdInTheFileAndFallsBackToEphemeral() throws Exception {
        Path dir = Paths.get(".mivaro").toAbsolutePath();
        FileSystemUtils.deleteRecursively(dir);

        InstanceIdInfo first = InstanceIdResolver.resolve();
        InstanceIdInfo second = InstanceIdResolver.resolve();
        assertEquals(InstanceIdSource.FILE, first.source());
        assertEquals(first.instanceId(), second.instanceId());
        assertEquals(first.instanceId(), Files.readString(Path.of(first.filePath())));

        // A plain file where the folder should be makes the id file unwritable, even for root.
        FileSystemUtils.deleteRecursively(dir);
        Files.writeString(dir, "not a folder");
        try {
            InstanceIdInfo ephemeral = InstanceIdResolver.resolve();
            assertEquals(InstanceIdSource.EPHEMERAL, ephemeral.source());
            assertNotEquals(first.instanceId(), ephemeral.instanceId());
            assertEquals(first.filePath(), ephemeral.filePath());
        } finally {
            Files.delete(dir);
        }
    }
}
