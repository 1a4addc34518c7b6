/*
 * Tests SystemGitWrapper against the real git program in a fresh temporary world folder for each
 * test. setUp sets the static Config lists before building the wrapper, and the private run helper
 * calls git directly in the same folder to check what the wrapper did. The tests cover
 * initialising, which files a commit takes, undoing a merge that conflicts, rolling back to the
 * merge base, and a commit with nothing to take.
 */
package co.velrilix.git.core;

import static org.junit.jupiter.api.Assertions.*;

import co.velrilix.git.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemGitWrapperTest {

    @TempDir
    Path world;
    SystemGitWrapper git;

    @BeforeEach
    void setUp() throws Exception {
        // level.dat is both excluded and force-included, so the first test can check that forcing
        // wins; Config is static, so it is set again before each test because a test may change
        // it.
        Config.excludedFiles = List.of("*.bak", "level.dat");
        Config.forceIncludeFiles = List.of("level.dat");
        git = new SystemGitWrapper(world, "w");
    }

    private void write(String file, String text) throws Exception {
        Files.createDirectories(world.resolve(file).getParent());
        Files.writeString(world.resolve(file), text);
    }

    /**
     * Prepends "git" to the arguments and returns standard output trimmed, so a one-value answer
     * such as a hash or a count compares directly with a string.
     */
    private String run(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).directory(world.toFile()).start();
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    @Test
    void excludedFilesStayOutAndForceIncludedOnesGoIn() throws Exception {
        // Written before init to show that an excluded file already in the folder is never
        // tracked.
        write("old.bak", "before init");
        assertTrue(git.initializeRepository());
        // Initialising makes exactly one commit.
        assertEquals("1", run("rev-list", "--count", "HEAD"));
        assertTrue(Files.readAllLines(world.resolve(".gitignore")).contains("*.bak"));
        assertFalse(run("ls-files").contains("old.bak"));

        // *.old is added after the repository exists; the commit below must still leave
        // region/r.old out.
        Config.excludedFiles = List.of("*.bak", "level.dat", "*.old");
        write("region/r.old", "excluded after the world was set up");
        write("level.dat", "ignored and excluded, but forced");
        write("a.txt", "a");
        // commitChanges returns the hash of the new commit, compared below with HEAD.
        String hash = git.commitChanges("snap");

        assertEquals(run("rev-parse", "HEAD"), hash);
        List<String> files = run("ls-tree", "-r", "--name-only", "HEAD").lines().toList();
        assertTrue(files.containsAll(List.of("level.dat", "a.txt")));
        assertFalse(files.contains("region/r.old"));
        String name = run("config", "user.name");
        // The author is the configured user.name, or "Git Worlds" when git has none.
        assertEquals(name.isEmpty() ? "Git Worlds" : name, run("log", "-1", "--format=%an"));
    }

    @Test
    void mergeThatCannotFinishIsUndoneOnTheSessionBranch() throws Exception {
        // Both branches add a.txt with different text, so merging session into master meets an
        // add/add conflict.
        assertTrue(git.initializeRepository());
        assertTrue(git.createAndCheckoutBranch("session"));
        write("a.txt", "session");
        assertNotNull(git.commitChanges("session work"));
        assertTrue(git.switchToBranch("master"));
        write("a.txt", "master");
        assertNotNull(git.commitChanges("master work"));
        assertTrue(git.switchToBranch("session"));

        SystemGitWrapper.MergeResult result = git.mergeToMaster();

        // The merge fails with conflicts, yet the wrapper is back on session with session's file
        // and no MERGE_HEAD, so the merge was aborted.
        assertFalse(result.isSuccess());
        assertTrue(result.hasConflicts());
        assertEquals("session", git.getCurrentBranch());
        assertEquals("session", Files.readString(world.resolve("a.txt")));
        assertFalse(Files.exists(world.resolve(".git/MERGE_HEAD")));
        assertFalse(git.hasMergeConflicts());
    }

    @Test
    void rollbackGoesToTheMergeBaseWithMaster() throws Exception {
        assertTrue(git.initializeRepository());
        write("a.txt", "base");
        // The commit on master before the branch is made; it is the merge base the rollback must
        // return to.
        String base = git.commitChanges("base");
        assertTrue(git.createAndCheckoutBranch("session"));
        write("a.txt", "changed");
        write("b.txt", "new");
        assertNotNull(git.commitChanges("one"));
        write("c.txt", "more");
        assertNotNull(git.commitChanges("two"));

        // After two session commits, the rollback resets session to base: a.txt reverts and b.txt,
        // added on session, is removed.
        git.rollbackToBranchStart();

        assertEquals(base, run("rev-parse", "HEAD"));
        assertEquals("session", git.getCurrentBranch());
        assertEquals("base", Files.readString(world.resolve("a.txt")));
        assertFalse(Files.exists(world.resolve("b.txt")));
    }

    @Test
    void nothingToCommitGivesNull() throws Exception {
        assertTrue(git.initializeRepository());
        // A freshly initialised repository has nothing new, so commitChanges gives null rather
        // than a hash.
        assertNull(git.commitChanges("nothing"));
    }
}
