/*
 * Boots one game for the class with three exclusions, plays worlds by typed lines, and inspects
 * each world with the git command line. Each test uses its own world name, so the shared saves
 * folder does not mix histories. Each test ends with quit, so the next one starts outside a world.
 * Tests that change Config restore it in finally.
 */
package co.velrilix.git;

import static co.velrilix.git.StandInGame.git;
import static co.velrilix.git.StandInGame.run;
import static co.velrilix.git.StandInGame.world;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A play session's repository, branch, snapshots and exit, as the world events drive them. */
class WorldSessionTest {
    @BeforeAll
    static void boot(@TempDir Path dir) throws Exception {
        StandInGame.boot(dir, "excludedFiles = [\"*.tmp\", \"session.lock\", \"*.bak\"]");
    }

    @Test
    void joiningMakesTheRepositoryAndChecksOutASessionBranch() throws Exception {
        run("play Joined World");
        Path world = world("Joined World");

        assertEquals("Initial commit: Git Worlds setup for Joined World", git(world, "log", "-1", "--format=%s", "master"));
        // The session branch is "1.21.8-" followed by ten digits.
        assertTrue(git(world, "branch", "--show-current").matches("1\\.21\\.8-\\d{10}"));
        assertTrue(Files.readString(world.resolve(".gitignore")).contains("*.bak"));
        assertTrue(Files.exists(world.resolve("README.md")));
        run("quit");
    }

    @Test
    void saveCommitsASnapshotOnceTheIntervalHasPassed() throws Exception {
        // The first save falls within the 10-minute interval, so no snapshot is made yet.
        run("play Saved World", "save");
        assertTrue(git(world("Saved World"), "log", "-1", "--format=%s").startsWith("Initial commit"));

        // A zero interval makes the next save due at once.
        Config.snapInterval = Duration.ZERO;
        try {
            run("save");
        } finally {
            Config.snapInterval = Duration.ofMinutes(10);
        }
        // Snapshot subjects are snap-1 followed by three two-digit fields.
        assertTrue(git(world("Saved World"), "log", "-1", "--format=%s").matches("snap-1-\\d\\d-\\d\\d-\\d\\d"));
        run("quit");
    }

    @Test
    void leavingCommitsAndMergesTheSessionIntoMaster() throws Exception {
        run("play Left World", "wait 1", "quit");
        Path world = world("Left World");

        // With the default COMMIT_AND_MERGE, quitting leaves the final commit at the tip of
        // master.
        assertEquals("Final commit: session end", git(world, "log", "-1", "--format=%s", "master"));
    }

    @Test
    void leavingWithNoActionKeepsMasterAsItWas() throws Exception {
        Config.onSaveExit = Config.ExitBehavior.NO_ACTION;
        try {
            run("play Kept World", "wait 1", "quit");
        } finally {
            Config.onSaveExit = Config.ExitBehavior.COMMIT_AND_MERGE;
        }
        Path world = world("Kept World");

        assertTrue(git(world, "log", "-1", "--format=%s", "master").startsWith("Initial commit"));
        // HEAD's history holds the final commit, so it was made but never reached master.
        assertTrue(git(world, "log", "--format=%s").contains("Final commit: session end"));
    }
}
