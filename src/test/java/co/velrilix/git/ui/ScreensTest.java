package co.velrilix.git.ui;

import static co.velrilix.git.StandInGame.git;
import static co.velrilix.git.StandInGame.run;
import static co.velrilix.git.StandInGame.world;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.velrilix.git.GitWorldsConfigScreen;
import co.velrilix.git.StandInGame;
import co.velrilix.git.core.GitWorldsManager;

import com.github.api.GitHubStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The mod's screens as a player uses them in the stand-in game. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScreensTest {
    /**
     * Alpha's folder, where status and restore effects are checked on disk.
     */
    private static Path alpha;

    @BeforeAll
    static void boot(@TempDir Path dir) throws Exception {
        var github = GitHubStandIn.start(0, dir.resolve("github"), "t0ken=alice");
        System.setProperty("gitworlds.githubApiBase", "http://127.0.0.1:" + github.getAddress().getPort());
        StandInGame.boot(dir.resolve("game"), "autoGithubSync = false");
        run("play Alpha", "wait 1", "quit", "play Beta", "quit");
        alpha = world("Alpha");
        // A world with no repository, which the manager must leave out of its count.
        Files.writeString(Files.createDirectories(world("Plain")).resolve("level.dat"), "LevelName=Plain\n");
    }

    private static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    /** The centres of the buttons with that label, in the row whose text is rowText if one is given. */
    private static List<String> buttons(String label, String rowText) throws Exception {
        String frame = run("screen");
        Matcher row = Pattern.compile("text \\d+,(\\d+) \"" + rowText + "\"").matcher(frame);
        // If rowText is null or not found, rowY stays -1 and buttons on every row are kept.
        int rowY = rowText != null && row.find() ? Integer.parseInt(row.group(1)) - 3 : -1;
        Matcher button = Pattern.compile("Button (\\d+),(\\d+) (\\d+)x(\\d+) \"" + label + "\"").matcher(frame);
        List<String> centres = new ArrayList<>();
        while (button.find()) {
            int y = Integer.parseInt(button.group(2));
            if (rowY < 0 || y == rowY) {
                // Centre is the left plus half the width and the top plus half the height: "Button
                // 10,20 40x20" gives "30 30".
                centres.add((Integer.parseInt(button.group(1)) + Integer.parseInt(button.group(3)) / 2) + " "
                    + (y + Integer.parseInt(button.group(4)) / 2));
            }
        }
        return centres;
    }

    @Test
    @Order(1)
    void configScreenShowsItsFileAndStatusAndPromptsForAToken() throws Exception {
        String config = run("click Mods", "wait 0.5", "screen");
        // The dump shows the config file's path and that nobody is signed in.
        assertTrue(config.contains("config/gitworlds-common.toml\""), config);
        assertTrue(config.contains("Auth: Not signed in"), config);

        assertTrue(run("click Enter GitHub token...", "click Save & Sign in", "screen")
            .contains("Please paste your Personal Access Token"));
        run("click Cancel");
        assertInstanceOf(GitWorldsConfigScreen.class, screen());
        run("click Done");
        assertInstanceOf(TitleScreen.class, screen());
    }

    @Test
    @Order(2)
    void managerListsTheGitWorldsAndNeedsATokenForHistoryAndStatus() throws Exception {
        String manager = run("click Mods", "click Git Worlds Manager", "screen");
        // Alpha and Beta count; Plain has no repository, so it is neither counted nor listed.
        assertTrue(manager.contains("Git Worlds: 2 managed worlds"));
        assertTrue(manager.contains("\"Alpha\"") && manager.contains("\"Beta\"") && !manager.contains("\"Plain\""));
        // History is inactive while nobody is signed in.
        assertTrue(manager.contains("\"History\" inactive") && manager.contains("Git user: "));

        GitWorldsManager.getInstance().getAuthManager().authenticate("t0ken");
        assertFalse(run("click Refresh", "screen").contains("\"Status\" inactive"));
        run("click Back");
        assertInstanceOf(GitWorldsConfigScreen.class, screen());
    }

    @Test
    @Order(3)
    void statusShowsBranchHealthLastCommitAndChangedFiles() throws Exception {
        // Appending changes tracked level.dat, so it counts as unstaged; added.txt is new, so it
        // counts as untracked.
        Files.writeString(alpha.resolve("level.dat"), "edited\n", java.nio.file.StandardOpenOption.APPEND);
        Files.writeString(alpha.resolve("added.txt"), "new");
        run("click Git Worlds Manager");
        // Picks the Status button on Alpha's row, not on Beta's.
        run("click " + buttons("Status", "Alpha").get(0));

        String status = run("screen");
        for (String line : List.of("Branch: master", "Health: Healthy", "Last Commit: ", "Unstaged Files (1):",
                                   "\u2022 level.dat", "Untracked Files (1):", "\u2022 added.txt")) {
            assertTrue(status.contains(line), line);
        }
        run("click Back");
    }

    @Test
    @Order(4)
    void graphSwitchesBranchAndRestoresAConfirmedCommit() throws Exception {
        run("click " + buttons("History", "Alpha").get(0));
        assertInstanceOf(CommitGraphScreen.class, screen());
        assertTrue(run("screen").contains("Showing 2 of 2 commits"));

        // Clicking the branch button moves Alpha off master.
        run("click Branch: master");
        assertNotEquals("master", git(alpha, "branch", "--show-current"));

        // 100,105 is a commit row of the graph; clicking it asks for confirmation, and Cancel
        // leaves playerdata in place.
        run("click 100 105");
        assertInstanceOf(ConfirmRestoreScreen.class, screen());
        run("click Cancel");
        assertTrue(Files.exists(alpha.resolve("playerdata")));
        // Confirming restores that commit, whose snapshot has no playerdata folder, and returns to
        // the graph.
        run("click 100 105", "click Restore");
        assertInstanceOf(CommitGraphScreen.class, screen());
        assertFalse(Files.exists(alpha.resolve("playerdata")));
    }

    @Test
    @Order(5)
    void confirmDialogTakesEscAndEnter() throws Exception {
        // Key 256 is GLFW Escape and 257 Enter. The row at 100,80 holds a commit with playerdata:
        // Escape cancels, Enter confirms and brings the folder back.
        run("click 100 80", "key 256");
        assertInstanceOf(CommitGraphScreen.class, screen());
        assertFalse(Files.exists(alpha.resolve("playerdata")));
        run("click 100 80", "key 257");
        assertInstanceOf(CommitGraphScreen.class, screen());
        assertTrue(Files.exists(alpha.resolve("playerdata")));
    }

    @Test
    @Order(6)
    void enterOnTheFocusedCancelButtonCancels() throws Exception {
        // Key 258 is GLFW Tab; two presses move focus to Cancel, so Enter presses that button
        // instead of confirming.
        run("click 100 105", "key 258", "key 258", "key 257");
        assertInstanceOf(CommitGraphScreen.class, screen());
        assertTrue(Files.exists(alpha.resolve("playerdata")));
    }

    @Test
    @Order(7)
    void worldSelectionHasHistoryButtonsFromHandlerAndMixin() throws Exception {
        // Escape leaves the graph, then the world list opens; each of the four history buttons
        // must open a commit graph.
        run("key 256", "click Singleplayer");
        List<String> historyButtons = buttons("\ud83d\udd00", null);
        // Two buttons for each of Alpha and Beta, one from the handler and one from the mixin; the
        // search below leaves two for Beta alone.
        assertEquals(4, historyButtons.size());
        for (String button : historyButtons) {
            run("click " + button);
            assertInstanceOf(CommitGraphScreen.class, screen());
            run("key 256", "click Singleplayer");
        }
    }

    @Test
    @Order(8)
    void searchLeavesOnlyTheHistoryButtonsOfTheWorldsFound() throws Exception {
        run("click Search for worlds", "type Beta");
        List<String> historyButtons = buttons("\ud83d\udd00", null);
        assertEquals(2, historyButtons.size());
        for (String button : historyButtons) {
            run("click " + button);
            assertEquals("Commit Graph - Beta", screen().getTitle().getString());
            // The list is reopened and searched again after each graph, because Escape discards
            // the search.
            run("key 256", "click Singleplayer", "click Search for worlds", "type Beta");
        }
    }

    @Test
    @Order(9)
    void afterAReloadTheTitleScreenLeadsToWorldSelection() throws Exception {
        // The reset disconnects to the title screen; after two seconds the client must move on to
        // world selection.
        run("play Alpha", "/gitworlds reset yes");
        assertInstanceOf(TitleScreen.class, screen());
        run("wait 2");
        assertInstanceOf(SelectWorldScreen.class, screen());
    }

    @Test
    @Order(10)
    void afterTheReloadTheWorldOpensAgain() throws Exception {
        // The world reloaded from disk can still be joined.
        assertTrue(run("play Alpha").contains("Joined world Alpha"));
        run("quit");
    }

    @Test
    @Order(11)
    void historyButtonsFollowTheScrolledWorldList() throws Exception {
        // Thirteen more worlds make the list long enough to scroll; scroll 400 300 -20 scrolls it
        // at that point.
        for (int i = 1; i <= 13; i++) {
            run("play World " + i, "quit");
        }
        run("click Singleplayer", "scroll 400 300 -20");
        String frame = run("screen");
        // The handler's buttons are 30 from the right edge; the list spans y 48 to 576.
        Matcher button = Pattern.compile("Button 824,(\\d+) 20x20").matcher(frame);
        while (button.find()) {
            int y = Integer.parseInt(button.group(1));
            // Each visible handler button must lie wholly inside the list, 20 high within y 48 to
            // 576.
            assertTrue(y >= 48 && y + 20 <= 576, frame);
        }
        Matcher row = Pattern.compile("text \\d+,(\\d+) \"World 9\"").matcher(frame);
        assertTrue(row.find(), frame);
        // x 834 is 824 plus half of 20; text y + 4 is 7 below the button's top (text y - 3), so
        // the click hits World 9's button.
        run("click 834 " + (Integer.parseInt(row.group(1)) + 4));
        assertEquals("Commit Graph - World 9", screen().getTitle().getString());
    }
}
