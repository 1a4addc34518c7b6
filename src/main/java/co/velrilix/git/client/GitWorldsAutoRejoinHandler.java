package co.velrilix.git.client;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.world.level.storage.LevelSummary;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for the world rejoin after GitWorlds Git operations.
 * 
 * Watches for the main menu to open after a player was disconnected for a Git reload,
 * checks that the pending world still exists and then opens the world selection screen
 * so the player can get back into the world.
 */
@EventBusSubscriber(modid = "gitworlds", value = Dist.CLIENT)
public class GitWorldsAutoRejoinHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(GitWorldsAutoRejoinHandler.class);
    
    /** Scheduler for delayed rejoin attempts */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    
    /** Pending world information for auto-rejoin */
    private static String pendingWorldId = null;
    private static String pendingWorldName = null;
    private static boolean autoRejoinScheduled = false;
    
    /**
     * Schedule an automatic rejoin to the specified world.
     * Called by the server-side command when disconnecting for Git reload.
     */
    public static void scheduleAutoRejoin(String worldId, String worldName) {
        LOGGER.info("Scheduling auto-rejoin for world: {} ({})", worldName, worldId);
        pendingWorldId = worldId;
        pendingWorldName = worldName;
        autoRejoinScheduled = true;
    }
    
    /**
     * Handle screen opening to detect client-side disconnect.
     * Triggers auto-rejoin when client returns to main menu after forced disconnect.
     */
    @SubscribeEvent
    public static void onScreenOpen(ScreenEvent.Opening event) {
        // If we have a pending auto-rejoin and we're returning to the main menu
        if (autoRejoinScheduled && pendingWorldId != null) {
            if (event.getScreen() instanceof TitleScreen) {
                LOGGER.info("Detected return to main menu - attempting auto-rejoin to world: {}", pendingWorldName);
                
                // Schedule rejoin attempt after a brief delay
                scheduler.schedule(() -> {
                    attemptAutoRejoin();
                }, 1, TimeUnit.SECONDS);
            }
        }
    }
    
    /**
     * Attempt to rejoin the pending world.
     * Checks the world storage and then opens the world selection screen.
     */
    private static void attemptAutoRejoin() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) {
                LOGGER.error("Minecraft instance is null - cannot auto-rejoin");
                clearPendingRejoin();
                return;
            }
            
            minecraft.execute(() -> {
                try {
                    LOGGER.info("Attempting to auto-rejoin world: {} ({})", pendingWorldName, pendingWorldId);
                    
                    // Get the level storage source to find our world
                    var levelStorage = minecraft.getLevelSource();
                    
                    // Try to find the level by ID
                    try {
                        var levelAccess = levelStorage.validateAndCreateAccess(pendingWorldId);
                        LevelSummary levelSummary;
                        try {
                            levelSummary = levelAccess.getSummary(null);
                        } finally {
                            levelAccess.close();
                        }
                        
                        if (levelSummary != null) {
                            LOGGER.info("Found world {} - starting automatic rejoin", levelSummary.getLevelName());
                            
                            // The world is not loaded directly; return to the world selection screen instead
                            minecraft.execute(() -> {
                                LOGGER.info("Auto-rejoin requested for world: {} - returning to world selection", pendingWorldName);
                                fallbackToWorldSelection();
                            });
                            
                        } else {
                            LOGGER.warn("Could not find world {} for auto-rejoin - falling back to world selection", pendingWorldId);
                            fallbackToWorldSelection();
                        }
                        
                        // Clean up pending rejoin state
                        clearPendingRejoin();
                        
                    } catch (Exception e) {
                        LOGGER.error("Error accessing world storage for auto-rejoin: {}", e.getMessage());
                        fallbackToWorldSelection();
                        clearPendingRejoin();
                    }
                    
                } catch (Exception e) {
                    LOGGER.error("Failed to auto-rejoin world: {}", e.getMessage());
                    fallbackToWorldSelection();
                    clearPendingRejoin();
                }
            });
            
        } catch (Exception e) {
            LOGGER.error("Critical error during auto-rejoin attempt: {}", e.getMessage());
            clearPendingRejoin();
        }
    }
    
    /**
     * Open the world selection screen.
     * Ensures player always has a way to manually select their world.
     */
    private static void fallbackToWorldSelection() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null) {
                minecraft.execute(() -> {
                    LOGGER.info("Opening world selection screen as fallback");
                    minecraft.setScreen(new SelectWorldScreen(minecraft.screen));
                });
            }
        } catch (Exception e) {
            LOGGER.error("Failed to open world selection screen as fallback: {}", e.getMessage());
        }
    }
    
    /**
     * Clear all pending rejoin state.
     */
    private static void clearPendingRejoin() {
        LOGGER.debug("Clearing pending auto-rejoin state");
        pendingWorldId = null;
        pendingWorldName = null;
        autoRejoinScheduled = false;
    }
    
    /**
     * Shutdown the scheduler when no longer needed.
     */
    public static void shutdown() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
}
