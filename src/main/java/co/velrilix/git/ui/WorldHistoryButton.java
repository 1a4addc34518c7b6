package co.velrilix.git.ui;

import co.velrilix.git.core.GitWorldsManager;
import co.velrilix.git.core.SystemGitWrapper;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Creates and manages Git history buttons for world entries in the world selection screen.
 * Provides easy access to version history and commit browsing functionality.
 */
public class WorldHistoryButton {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Creates a "History" button for a world entry.
     * 
     * @param parentScreen The parent screen to return to
     * @param worldName The name of the world this button is for
     * @param worldPath The path to the world save directory
     * @param x The x position of the button
     * @param y The y position of the button
     * @param width The width of the button
     * @param height The height of the button
     * @return The created button
     */
    public static Button createHistoryButton(Screen parentScreen, String worldName, String worldPath, 
                                           int x, int y, int width, int height) {
        // The lambda captures the arguments given here, so the button always opens the history of
        // the world it was created for.
        return Button.builder(
                Component.literal("Version History"),
                button -> openVersionHistory(parentScreen, worldName, worldPath)
            )
            .bounds(x, y, width, height)
            .build();
    }
    
    /**
     * Creates a compact "History" button suitable for embedding in world list entries.
     * 
     * @param parentScreen The parent screen to return to
     * @param worldName The name of the world this button is for  
     * @param worldPath The path to the world save directory
     * @param x The x position of the button
     * @param y The y position of the button
     * @return The created button
     */
    public static Button createCompactHistoryButton(Screen parentScreen, String worldName, String worldPath, 
                                                  int x, int y) {
        // The fixed 20 by 20 size fits a single glyph; the label is the surrogate pair written as
        // a string literal, and the tooltip carries the readable text.
        Button button = Button.builder(
                Component.literal("\ud83d\udd00"), // Git icon
                btn -> openVersionHistory(parentScreen, worldName, worldPath)
            )
            .bounds(x, y, 20, 20)
            .build();
        button.setTooltip(Tooltip.create(Component.literal("Show Git History")));
        return button;
    }
    
    /**
     * Opens the commit graph screen for the specified world.
     * 
     * @param parentScreen The screen to return to after viewing history
     * @param worldName The name of the world to show history for
     * @param worldPath The path to the world save directory
     */
    private static void openVersionHistory(Screen parentScreen, String worldName, String worldPath) {
        try {
            // Get the proper parent screen - fallback to current screen if null
            if (parentScreen == null) {
                // A null parent is replaced by whatever screen is showing now, so closing the
                // graph screen returns to that screen.
                parentScreen = Minecraft.getInstance().screen;
            }
            
            // Check if this world has Git history
            GitWorldsManager manager = GitWorldsManager.getInstance();
            Path path = Paths.get(worldPath);
            
            // Only worlds the manager reports as Git worlds get a graph screen; for any other
            // world nothing opens and the click is only logged.
            if (!manager.isGitWorld(path)) {
                // Worlds without Git history are only logged
                LOGGER.warn("Attempted to view history for non-Git world: {}", worldName);
                return;
            }
            
            // Create and show the commit graph screen
            CommitGraphScreen graphScreen = new CommitGraphScreen(parentScreen, path, worldName);
            Minecraft.getInstance().setScreen(graphScreen);
            
            LOGGER.info("Opened version history for world: {}", worldName);
        } catch (Exception e) {
            // Any failure, including a malformed path, is logged and swallowed so a click never
            // propagates an exception into the screen.
            LOGGER.error("Failed to open version history for world '{}': {}", worldName, e.getMessage(), e);
        }
    }
    
    /**
     * Checks if the HistoryButton functionality is available for a world.
     * This can be used to determine whether to show the History button at all.
     * 
     * @param worldPath The path to the world save directory
     * @return true if Git history is available for this world
     */
    public static boolean hasVersionHistory(String worldPath) {
        try {
            Path path = Paths.get(worldPath);
            GitWorldsManager manager = GitWorldsManager.getInstance();
            // Any exception from path parsing or the manager is reported as no history, so callers
            // get false rather than an error.
            return manager.isGitWorld(path);
        } catch (Exception e) {
            LOGGER.debug("Error checking version history for world '{}': {}", worldPath, e.getMessage());
            return false;
        }
    }
    
    /**
     * Gets the number of commits available for a world.
     * 
     * @param worldPath The path to the world save directory
     * @return the number of commits of the world's checked-out branch, or -1 if not available
     */
    public static int getCommitCount(String worldPath) {
        try {
            // Rejects invalid paths
            Path path = Paths.get(worldPath);
            // Both an invalid path and a world without Git history return -1.
            if (!hasVersionHistory(worldPath)) {
                return -1;
            }
            
            return new SystemGitWrapper(path).getCommitHistory(Integer.MAX_VALUE).size();
        } catch (Exception e) {
            LOGGER.debug("Error getting commit count for world '{}': {}", worldPath, e.getMessage());
            return -1;
        }
    }
}
