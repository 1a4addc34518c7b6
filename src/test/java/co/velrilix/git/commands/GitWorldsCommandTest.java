package co.velrilix.git.commands;

import static co.velrilix.git.StandInGame.git;
import static co.velrilix.git.StandInGame.run;
import static co.velrilix.git.StandInGame.world;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.velrilix.git.StandInGame;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The /gitworlds command typed by the player in one world, in the order a player would try them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GitWorldsCommandTest {
    /**
     * Set once in play() and used by every test to read world files and run git in the world
     * folder.
     */
    private static Path world;

    @BeforeAll
    static void play(@TempDir Path dir) throws Exception {
        // The game is booted before any run call, and the world is entered so that later commands
        // have a player to run as.
        StandInGame.boot(dir);
        run("play Command World");
        world = world("Command World");
    }

    @Test
    @Order(1)
    void helpIsTheDefaultAndUnknownWordsAreRefused() throws Exception {
        // A bare /gitworlds prints the same help as /gitworlds help; the rollback line is one line
        // of that text.
        assertTrue(run("/gitworlds").contains("[CHAT] /gitworlds rollback [force] - Rolls back to branch start"));
        assertTrue(run("/gitworlds help").contains("GitWorlds Commands"));
        assertTrue(run("/gitworlds bogus").contains("[CHAT] Unknown or incomplete command"));
    }

    @Test
    @Order(2)
    void commitSavesAndCommitsThenFindsNothingMore() throws Exception {
        assertTrue(run("/gitworlds commit").contains("[CHAT] Commit successful"));
        // The automatic message names the player, Dev; %s of log -1 is the subject of the newest
        // commit.
        assertEquals("Manual commit by Dev", git(world, "log", "-1", "--format=%s"));
        // Committing again at once, with nothing changed, reports that instead of making an empty
        // commit.
        assertTrue(run("/gitworlds commit").contains("[CHAT] No changes to commit"));
    }

    @Test
    @Order(3)
    void historyListsTheLastCommits() throws Exception {
        // (?s) lets .* cross the line breaks in run's output; each entry is a number, a timestamp,
        // an 8-hex-digit short hash and the message.
        assertTrue(run("/gitworlds show history")
            .matches("(?s).*\\[CHAT] 1\\. \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] [0-9a-f]{8} - Manual commit by Dev.*"));
    }

    @Test
    @Order(4)
    void openPrintsTheFolderWithoutADesktop() throws Exception {
        assertTrue(run("/gitworlds open").contains("[CHAT] World directory: " + world.toAbsolutePath()));
    }

    @Test
    @Order(5)
    void resetNeedsYesThenRestoresTheLastCommitAndDisconnects() throws Exception {
        // notes.txt is committed as "kept" and level.dat is read after that commit, so both values
        // give what reset must restore.
        Files.writeString(world.resolve("notes.txt"), "kept");
        run("wait 1", "/gitworlds commit");
        String levelDat = Files.readString(world.resolve("level.dat"));
        Files.writeString(world.resolve("notes.txt"), "lost");
        run("wait 1");

        assertTrue(run("/gitworlds reset no").contains("[CHAT] Reset cancelled"));
        // Only "yes" goes ahead; the reset must bring back the committed notes.txt and level.dat
        // and drop the client to the title screen with no player.
        assertTrue(run("/gitworlds reset yes").contains("Disconnected: GitWorlds: Reloading world data from disk..."));
        assertEquals("kept", Files.readString(world.resolve("notes.txt")));
        assertEquals(levelDat, Files.readString(world.resolve("level.dat")));
        assertNull(Minecraft.getInstance().player);
        assertInstanceOf(TitleScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    @Order(6)
    void rollbackNeedsForceThenReturnsToWhereTheSessionLeftMaster() throws Exception {
        // The reset above disconnected the client, so the world has to be entered again before
        // commands work.
        run("play Command World");
        Files.writeString(world.resolve("later.txt"), "session work");
        run("/gitworlds commit");

        // Any word other than force, such as maybe, cancels the rollback.
        assertTrue(run("/gitworlds rollback maybe").contains("[CHAT] Rollback cancelled"));
        assertTrue(run("/gitworlds rollback force").contains("Disconnected: GitWorlds"));
        // later.txt was committed during this session, so its absence from both the folder and
        // master shows that the rollback also moves master back.
        assertFalse(Files.exists(world.resolve("later.txt")));
        assertFalse(git(world, "ls-tree", "--name-only", "master").contains("later.txt"));
    }

    @Test
    @Order(7)
    void resetAndRollbackAreRefusedToAGuestWhoIsNoOperator() throws Exception {
        // A guest whose profile differs from the singleplayer owner Dev; its messages are
        // discarded because only the thrown exception is checked.
        MinecraftServer server = new MinecraftServer(world, "Command World");
        server.setSingleplayerProfile(new GameProfile(UUID.randomUUID(), "Dev"));
        ServerPlayer guest = new ServerPlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "Guest"), null);
        CommandSourceStack source = new CommandSourceStack(server, guest, message -> { });
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        GitWorldsCommand.register(dispatcher);

        // Brigadier hides nodes whose requirement fails, so the refused subcommand parses as
        // unknown and execute throws.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("gitworlds reset yes", source));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("gitworlds rollback force", source));
    }
}
