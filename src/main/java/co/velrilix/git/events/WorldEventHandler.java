/*
 * Connects the game's world lifecycle events to one shared GitWorldsManager. When the overworld
 * loads, it collects the save's root path, the level name and a player name and asks the manager
 * to initialize the world. Overworld saves and unloads are forwarded only when the manager reports
 * that path as managed. After the server stops, a shutdown behaviour from Config is passed on and
 * cleanup follows. Each handler catches exceptions and logs them instead of throwing them to the
 * event bus.
 */
package co.velrilix.git.events;

import co.velrilix.git.Config;
import co.velrilix.git.core.GitWorldsManager;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

/**
 * Event handler for world lifecycle events
 */
@EventBusSubscriber(modid = "gitworlds")
public class WorldEventHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by every handler and null until getGitWorldsManager first runs, so all access goes
     * through that method rather than this field.
     */
    private static GitWorldsManager gitWorldsManager;
    
    /**
     * Get or create the GitWorldsManager instance
     */
    public static GitWorldsManager getGitWorldsManager() {
        // The second null check inside the class lock means two threads that both pass the first
        // check still create only one manager. The unlocked first check skips the lock once the
        // manager exists.
        if (gitWorldsManager == null) {
            synchronized (WorldEventHandler.class) {
                if (gitWorldsManager == null) {
                    gitWorldsManager = GitWorldsManager.getInstance();
                }
            }
        }
        return gitWorldsManager;
    }
    
    @SubscribeEvent
    public static void onWorldLoad(LevelEvent.Load event) {
        // Only server-side levels are handled, because the server is what supplies the save path
        // and level name below.
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            // Only handle overworld loading
            if (!serverLevel.dimension().equals(Level.OVERWORLD)) {
                // Every dimension shares the one save root taken from the server, so acting on
                // other dimensions would initialize the same world again.
                return;
            }
            
            try {
                // The save's root directory, identical for all dimensions. The manager calls in
                // this class identify a world by this path.
                Path worldPath = serverLevel.getServer().getWorldPath(LevelResource.ROOT);
                String worldName = serverLevel.getServer().getWorldData().getLevelSettings().levelName();
                
                // Get player name - this is tricky on load, so we'll try to get it from the server
                String playerName = getCurrentPlayerName(serverLevel);
                
                LOGGER.info("World loaded: {} at path: {}", worldName, worldPath);
                
                // Initialize Git Worlds for this world
                boolean success = getGitWorldsManager().initializeWorld(worldPath, worldName, playerName);
                // A failed initialization shows up as a false result rather than an exception, and
                // either outcome is only logged.
                if (success) {
                    LOGGER.info("Git Worlds initialized successfully for world: {}", worldName);
                } else {
                    LOGGER.error("Failed to initialize Git Worlds for world: {}", worldName);
                }
                
            } catch (Exception e) {
                LOGGER.error("Error handling world load event", e);
            }
        }
    }
    
    @SubscribeEvent
    public static void onWorldSave(LevelEvent.Save event) {
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            // Only handle overworld saving
            if (!serverLevel.dimension().equals(Level.OVERWORLD)) {
                return;
            }
            
            try {
                Path worldPath = serverLevel.getServer().getWorldPath(LevelResource.ROOT);
                String worldName = serverLevel.getServer().getWorldData().getLevelSettings().levelName();
                
                LOGGER.debug("World saved: {}", worldName);
                
                // Handle the save if the world is managed
                if (getGitWorldsManager().isWorldManaged(worldPath)) {
                    // Worlds whose initialization did not make them managed are skipped here, so
                    // their saves never reach the manager.
                    getGitWorldsManager().handleWorldSave(worldPath);
                }
                
            } catch (Exception e) {
                LOGGER.error("Error handling world save event", e);
            }
        }
    }
    
    @SubscribeEvent
    public static void onWorldUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            // Only handle overworld unloading
            if (!serverLevel.dimension().equals(Level.OVERWORLD)) {
                return;
            }
            
            try {
                Path worldPath = serverLevel.getServer().getWorldPath(LevelResource.ROOT);
                String worldName = serverLevel.getServer().getWorldData().getLevelSettings().levelName();
                
                LOGGER.info("World unloading: {}", worldName);
                
                // Handle exit behavior for managed worlds
                if (getGitWorldsManager().isWorldManaged(worldPath)) {
                    // Unloading passes the onSaveExit setting, while onServerStopped passes
                    // onForceQuit, so the manager learns which configured behaviour applies to
                    // this kind of exit.
                    getGitWorldsManager().handleWorldExit(worldPath, Config.onSaveExit);
                    LOGGER.info("Git Worlds finalized for world: {}", worldName);
                }
                
            } catch (Exception e) {
                LOGGER.error("Error handling world unload event", e);
            }
        }
    }
    
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LOGGER.info("Server stopping - finalizing all Git Worlds sessions");
        
        try {
            // Acts on all sessions the manager still holds, not on one path. Both calls share one
            // try block, so cleanup is skipped if handleServerShutdown throws.
            getGitWorldsManager().handleServerShutdown(Config.onForceQuit);
            getGitWorldsManager().cleanup();
            LOGGER.info("Git Worlds cleanup completed");
        } catch (Exception e) {
            LOGGER.error("Error during Git Worlds cleanup", e);
        }
    }
    
    /**
     * Get the current player name from the server
     */
    private static String getCurrentPlayerName(ServerLevel serverLevel) {
        // The name is resolved in order: first the first player in the server's list, then the
        // local client player, then the fixed "server-player". Any exception in these lookups
        // returns "unknown-player" instead.
        try {
            // Try to get the first player (in single-player or with one player online)
            var players = serverLevel.getServer().getPlayerList().getPlayers();
            if (!players.isEmpty()) {
                // With several players online, whoever is first in the list is chosen.
                return players.get(0).getGameProfile().getName();
            }
            
            // Fallback - get from client (for single-player integrated server)
            Minecraft minecraft = Minecraft.getInstance();
            // With no client player present, the fixed fallback name is used.
            if (minecraft.player == null) {
                return "server-player";
            }
            return minecraft.player.getGameProfile().getName();
            
        } catch (Exception | LinkageError e) {
            // Logged at debug only, because falling back to a default name is an expected outcome.
            // A dedicated server has no client classes, so reaching Minecraft there fails to link.
            LOGGER.debug("Could not determine player name, using default", e);
            return "unknown-player";
        }
    }
}
