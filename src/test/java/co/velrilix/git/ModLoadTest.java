/*
 * Boots the game with a three-minute interval and checks the console output for the config, player
 * and command lines and the creative tab listing. It then checks by identity that the event
 * handler and the world code share one GitWorldsManager.
 */
package co.velrilix.git;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.velrilix.git.core.GitWorldsManager;
import co.velrilix.git.events.WorldEventHandler;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod loads with its config, setup, creative tab and commands; one manager serves all. */
class ModLoadTest {
    @Test
    void modLoadsFromItsConfigWithTabAndCommands(@TempDir Path dir) throws Exception {
        // The value "3" is read as minutes, as the first log check shows.
        String log = StandInGame.boot(dir, "snapInterval = \"3\"");

        assertTrue(log.contains("- Auto-commit interval: 3 minutes"), log);
        assertTrue(log.contains("Git Worlds initialized for player: Dev"), log);
        assertTrue(log.contains("Git Worlds commands registered successfully"), log);
        assertTrue(StandInGame.run("creative").contains(
            "Tab \"Git Worlds\" (gitworlds:git_worlds_tab) after minecraft:spawn_eggs: [Written Book]"));
        assertSame(GitWorldsManager.getInstance(), worlds.getGitWorldsManager());
        assertSame(worlds.getGitWorldsManager(), WorldEventHandler.getGitWorldsManager());
    }
}
