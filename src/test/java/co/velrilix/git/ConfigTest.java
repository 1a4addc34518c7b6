/*
 * Writes small TOML texts, loads them into Config.SPEC and runs Config.onLoad. It checks how bad
 * intervals, patterns that leave the folder, and the default token path are handled.
 */
package co.velrilix.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules by which Config turns the TOML values into its settings. */
class ConfigTest {
    /**
     * Each call writes the file anew and reloads, so a later load in a test replaces the earlier
     * values.
     */
    private static void load(Path dir, String toml) throws Exception {
        Path file = dir.resolve("gitworlds-common.toml");
        Files.writeString(file, toml);
        Config.SPEC.load(file);
        Config.onLoad(null);
    }

    @Test
    void snapIntervalClampsNegativeAndFallsBackOnText(@TempDir Path dir) throws Exception {
        // A negative minute count clamps to zero, and text that is no number gives the 10-minute
        // default.
        load(dir, "snapInterval = \"-5\"");
        assertEquals(Duration.ZERO, Config.snapInterval);
        load(dir, "snapInterval = \"abc\"");
        assertEquals(Duration.ofMinutes(10), Config.snapInterval);
    }

    @Test
    void patternsLeavingTheWorldFolderAreRefused(@TempDir Path dir) throws Exception {
        load(dir, "excludedFiles = [\"*.bak\", \"../outside\"]\nforceIncludeFiles = [\"/abs\"]");
        // A single escaping entry resets the whole list to its defaults, which drops "*.bak" too.
        assertEquals(List.of("*.tmp", "session.lock", "*.log"), Config.excludedFiles);
        assertEquals(List.of("level.dat", "level.dat_old"), Config.forceIncludeFiles);
    }

    @Test
    void defaultTokenPathLiesInTheHomeFolder(@TempDir Path dir) throws Exception {
        // An empty file leaves the token path at its default.
        load(dir, "");
        assertTrue(Path.of(Config.getGithubTokenPath()).startsWith(System.getProperty("user.home")));
    }
}
