package co.velrilix.git.github;

import static co.velrilix.git.StandInGame.git;
import static co.velrilix.git.StandInGame.run;
import static co.velrilix.git.StandInGame.world;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.velrilix.git.Config;
import co.velrilix.git.GitWorldsConfigScreen;
import co.velrilix.git.StandInGame;
import co.velrilix.git.worlds;
import co.velrilix.git.core.GitWorldsManager;

import com.github.api.GitHubStandIn;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Token sign-in, sign-in at start, publishing and sync, against the GitHub stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GitHubTest {
    static final String TOKEN = "ghp_standin";
    static Path dir;
    static Path repos;
    static HttpServer github;

    @BeforeAll
    static void boot(@TempDir Path tmp) throws Exception {
        dir = tmp;
        repos = tmp.resolve("github");
        // Port 0 lets the system choose a free port; the account reads token=login,name,email.
        github = GitHubStandIn.start(0, repos, TOKEN + "=alice,Alice Example,alice@example.org");
        System.setProperty("gitworlds.githubApiBase", "http://127.0.0.1:" + github.getAddress().getPort());
        StandInGame.boot(tmp.resolve("game"), "autoGithubSync = true", "autoPublishRepos = false");
    }

    @AfterAll
    static void stop() {
        github.stop(0);
    }

    static Path tokenFile() {
        // The token file's place inside the game folder, checked to be absent after a refused
        // token and free of the plain token after an accepted one.
        return dir.resolve("game/token/github_token.dat");
    }

    @Test
    @Order(1)
    void emptyAndWrongTokensAreRefusedAndNothingIsStored() throws Exception {
        assertTrue(run("click Mods", "click Enter GitHub token...", "click Save & Sign in", "screen")
            .contains("Please paste your Personal Access Token"));
        assertTrue(run("click GitHub PAT", "type wrong", "click Save & Sign in", "screen")
            .contains("Invalid token or insufficient scopes."));
        assertFalse(Files.exists(tokenFile()));
        run("click Cancel");
    }

    @Test
    @Order(2)
    void validTokenIsStoredEncryptedAndSignsInAtTheNextStart() throws Exception {
        run("click Enter GitHub token...", "click GitHub PAT", "type " + TOKEN, "click Save & Sign in");
        assertInstanceOf(GitWorldsConfigScreen.class, Minecraft.getInstance().screen);
        assertFalse(Files.readString(tokenFile()).contains(TOKEN));
        String screen = "";
        // Sign-in ends later, so the screen is polled up to 100 times at 50 ms, about 5 seconds,
        // before the final check.
        for (int i = 0; i < 100 && !screen.contains("Signed in as: alice"); i++) {
            Thread.sleep(50);
            screen = run("screen");
        }
        assertTrue(screen.contains("Signed in as: alice"));

        // A new manager stands for the next start and must sign in from the stored file alone;
        // cleanup runs in finally even if an assertion fails.
        GitWorldsManager restarted = new GitWorldsManager();
        try {
            for (int i = 0; i < 100 && !restarted.getAuthManager().isAuthenticated(); i++) {
                Thread.sleep(50);
            }
            assertEquals(TOKEN, restarted.getAuthManager().getToken());
            assertEquals("alice", restarted.getAuthManager().getCurrentUsername());
        } finally {
            restarted.cleanup();
        }
    }

    @Test
    @Order(3)
    void worldIsPublishedUnderItsNameAndReceivesCommitsPushedToMaster() throws Exception {
        run("click Done", "play My World", "quit");
        Path repo = repos.resolve("alice/my-world.git");
        Path world = world("My World");
        assertEquals(repo.toString(), git(world, "remote", "get-url", "origin"));
        // Master and the branch list must match the world's, so every branch was pushed when the
        // world was left.
        assertEquals(git(world, "rev-parse", "master"), git(repo, "rev-parse", "master"));
        assertEquals(git(world, "branch", "--format=%(refname:short)"), git(repo, "branch", "--format=%(refname:short)"));

        Path clone = dir.resolve("clone");
        // A commit pushed to master from another clone, by Bob, must reach the world folder the
        // next time it is played.
        git(dir, "clone", repo.toString(), clone.toString());
        Files.writeString(clone.resolve("note.txt"), "from another clone");
        git(clone, "add", "note.txt");
        git(clone, "-c", "user.name=Bob", "-c", "user.email=bob@example.org", "commit", "-m", "Note");
        git(clone, "push", "origin", "master");

        run("play My World");
        assertEquals("from another clone", Files.readString(world.resolve("note.txt")));
        run("quit");
    }

    @Test
    @Order(4)
    void withAutoPublishReposTheTemplateNamesTheRepository() throws Exception {
        // With automatic publishing on, a name template gives minecraft-world-other-world for
        // "Other World"; the flag is reset in finally for later tests.
        Config.autoPublishRepos = true;
        try {
            run("play Other World", "quit");
        } finally {
            Config.autoPublishRepos = false;
        }
        assertEquals(repos.resolve("alice/minecraft-world-other-world.git").toString(),
            git(world("Other World"), "remote", "get-url", "origin"));
    }

    @Test
    @Order(5)
    void aRefusedTokenLeavesTheSignedInOneInUse() throws Exception {
        run("click Mods", "click Enter GitHub token...", "click GitHub PAT", "type wrong", "click Save & Sign in", "click Cancel");
        // A refused token must not replace the accepted one in the running game's manager.
        assertEquals(TOKEN, worlds.getGitWorldsManager().getAuthManager().getToken());
    }

    @Test
    @Order(6)
    void signingOutClearsTheSignedInUser() throws Exception {
        // The same 5-second poll waits until the config screen shows alice again before signing
        // out.
        String screen = "";
        for (int i = 0; i < 100 && !screen.contains("Signed in as: alice"); i++) {
            Thread.sleep(50);
            screen = run("screen");
        }
        assertFalse(run("click Sign out", "screen").contains("Signed in as: alice"));
    }

    @Test
    @Order(7)
    void aBareTokenFileNameKeepsTheKeyInTheWorkingFolder() throws Exception {
        // A bare file name resolves against the working folder, so the key file must appear there;
        // it is deleted in finally so the first check passes on the next run.
        Path key = Path.of("github_key.dat");
        assertFalse(Files.exists(key));
        String tokenPath = Config.githubTokenPath;
        Config.githubTokenPath = "token.dat";
        try {
            new GitHubAuthManager();
            assertTrue(Files.exists(key));
        } finally {
            Config.githubTokenPath = tokenPath;
            Files.deleteIfExists(key);
        }
    }
}
