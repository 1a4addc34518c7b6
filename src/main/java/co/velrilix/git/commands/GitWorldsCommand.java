package co.velrilix.git.commands;

import co.velrilix.git.client.GitWorldsAutoRejoinHandler;
import co.velrilix.git.core.GitWorldsManager;
import co.velrilix.git.core.SystemGitWrapper;
import co.velrilix.git.core.WorldSession;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command implementation for GitWorlds.
 * 
 * Provides the /gitworlds command with different actions:
 * - help: Shows available commands
 * - commit: Force commits current changes
 * - show history: Shows the last 10 commits
 * - open: Opens the world directory in the file explorer
 * - reset: Resets world to latest commit
 * - rollback: Rolls world back to the branch start
 */
public class GitWorldsCommand {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(GitWorldsCommand.class);
    
    /**
     * Register the GitWorlds command.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("gitworlds")
                // Help command - just shows help
                .then(Commands.literal("help")
                    .executes(GitWorldsCommand::showHelp)
                )
                // Commit command
                .then(Commands.literal("commit")
                    .executes(GitWorldsCommand::forceCommit)
                )
                // Show history command
                .then(Commands.literal("show")
                    .then(Commands.literal("history")
                        .executes(GitWorldsCommand::showHistory)
                    )
                )
                // Open repo command
                .then(Commands.literal("open")
                    .executes(GitWorldsCommand::openRepo)
                )
                // Reset command with confirmation argument
                .then(Commands.literal("reset")
                    .requires(GitWorldsCommand::mayRewriteWorld)
                    .then(Commands.argument("confirm", StringArgumentType.word())
                        .executes(GitWorldsCommand::resetToLastCommit)
                    )
                )
                // Rollback command (extremely dangerous)
                .then(Commands.literal("rollback")
                    .requires(GitWorldsCommand::mayRewriteWorld)
                    .then(Commands.argument("force", StringArgumentType.word())
                        .executes(GitWorldsCommand::rollbackToBranchStart)
                    )
                )
                // Default help action
                .executes(GitWorldsCommand::showHelp)
        );
        
        LOGGER.info("GitWorlds commands registered - Players can now fuck around with Git from in-game");
    }
    
    /**
     * Reset and rollback discard the world's progress: operators may run them, and the owner of a
     * single-player world, who has no operator rights there while cheats are off.
     */
    private static boolean mayRewriteWorld(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        return source.hasPermission(2)
            || player != null && source.getServer().isSingleplayerOwner(player.getGameProfile());
    }
    
    /**
     * Show help message with available commands.
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.sendSuccess(() -> Component.literal("\u00a76\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501 GitWorlds Commands \u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
        source.sendSuccess(() -> Component.literal("§e/gitworlds help §7- Shows this help menu"), false);
        source.sendSuccess(() -> Component.literal("§e/gitworlds commit §7- Force commits current changes"), false);
        source.sendSuccess(() -> Component.literal("§e/gitworlds show history §7- Shows last 10 commits"), false);
        source.sendSuccess(() -> Component.literal("§e/gitworlds open §7- Opens repo in browser"), false);
        source.sendSuccess(() -> Component.literal("§e/gitworlds reset [yes|no] §7- Resets to last commit"), false);
        source.sendSuccess(() -> Component.literal("§e/gitworlds rollback [force] §7- Rolls back to branch start"), false);
        source.sendSuccess(() -> Component.literal("\u00a76\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
        
        return 1;
    }
    
    /**
     * Force commit current changes to version control.
     */
    private static int forceCommit(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.level();
        
        try {
            GitWorldsManager manager = GitWorldsManager.getInstance();
            if (manager == null) {
                source.sendFailure(Component.literal("§cGitWorlds is not initialized"));
                return 0;
            }
            
            // Get the server instance and force a save before commit
            MinecraftServer server = source.getServer();
            Path worldPath = server.getWorldPath(LevelResource.ROOT);
            
            // Force Minecraft to save all world data to disk
            source.sendSuccess(() -> Component.literal("§eSaving world data to disk..."), false);
            try {
                server.saveEverything(false, true, true); // silent=false, flush=true, forced=true
                LOGGER.info("Forced world save completed before commit for player {}", player.getName().getString());
            } catch (Exception saveException) {
                LOGGER.error("Failed to save world before commit: {}", saveException.getMessage());
                source.sendFailure(Component.literal("§cFailed to save world data before commit: " + saveException.getMessage()));
                return 0;
            }
            
            // Get the Git wrapper and check for changes
            SystemGitWrapper gitWrapper = manager.getSystemGitWrapper(worldPath);
            if (gitWrapper == null) {
                source.sendFailure(Component.literal("§cCould not access Git repository for this world"));
                return 0;
            }
            
            // Check if there are actually changes to commit
            if (!gitWrapper.hasChanges()) {
                source.sendSuccess(() -> Component.literal("§eNo changes to commit - Your world is already up to date"), false);
                return 1;
            }
            
            // Force commit current changes
            String commitMessage = String.format("Manual commit by %s", player.getName().getString());
            String commitHash = gitWrapper.commitChanges(commitMessage);
            
            if (commitHash != null) {
                source.sendSuccess(() -> Component.literal("§aCommit successful - Your changes have been saved to Git"), false);
                LOGGER.info("Player {} manually committed changes for world {} - {}", 
                           player.getName().getString(), level.dimension().location(), commitHash.substring(0, 8));
            } else {
                source.sendFailure(Component.literal("§cFailed to commit changes - Git operation failed"));
                return 0;
            }
            
            return 1;
        } catch (Exception e) {
            LOGGER.error("Failed to commit changes for player {}: {}", player.getName().getString(), e.getMessage());
            source.sendFailure(Component.literal("§cFailed to commit changes: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Show recent commit history.
     */
    private static int showHistory(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        
        try {
            GitWorldsManager manager = GitWorldsManager.getInstance();
            if (manager == null) {
                source.sendFailure(Component.literal("§cGitWorlds is not initialized"));
                return 0;
            }
            
            // Get the Git wrapper and fetch recent commits
            MinecraftServer server = source.getServer();
            Path worldPath = server.getWorldPath(LevelResource.ROOT);
            SystemGitWrapper gitWrapper = manager.getSystemGitWrapper(worldPath);
            if (gitWrapper == null) {
                source.sendFailure(Component.literal("§cCould not access Git repository for this world"));
                return 0;
            }
            
            List<String> history = gitWrapper.getCommitHistory(10);
            
            if (history.isEmpty()) {
                source.sendSuccess(() -> Component.literal("§eNo commit history found - This world is fresh as fuck"), false);
                return 1;
            }
            
            source.sendSuccess(() -> Component.literal("\u00a76\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501 Commit History \u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
            for (int i = 0; i < history.size(); i++) {
                int index = i + 1;
                final String commit = history.get(i);
                source.sendSuccess(() -> Component.literal(String.format("§7%d. §f%s", index, commit)), false);
            }
            source.sendSuccess(() -> Component.literal("\u00a76\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
            
            return 1;
        } catch (Exception e) {
            LOGGER.error("Failed to show history for player {}: {}", player.getName().getString(), e.getMessage());
            source.sendFailure(Component.literal("§cFailed to show history: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Open the repository's working directory in the system file explorer.
     */
    private static int openRepo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        
        try {
            GitWorldsManager manager = GitWorldsManager.getInstance();
            if (manager == null) {
                source.sendFailure(Component.literal("§cGitWorlds is not initialized"));
                return 0;
            }
            
            // Get the Git wrapper and repository path
            MinecraftServer server = source.getServer();
            Path worldPath = server.getWorldPath(LevelResource.ROOT);
            SystemGitWrapper gitWrapper = manager.getSystemGitWrapper(worldPath);
            if (gitWrapper == null) {
                source.sendFailure(Component.literal("§cCould not access Git repository for this world"));
                return 0;
            }
            
            // Open the directory in the file explorer, or print its path if that is not possible
            File worldDir = gitWrapper.getWorkingDirectory().toFile();
            
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(worldDir);
                source.sendSuccess(() -> Component.literal("§aOpened world directory in file explorer"), false);
            } else {
                source.sendSuccess(() -> Component.literal("§eWorld directory: " + worldDir.getAbsolutePath()), false);
            }
            
            return 1;
        } catch (Exception e) {
            LOGGER.error("Failed to open repo for player {}: {}", player.getName().getString(), e.getMessage());
            source.sendFailure(Component.literal("§cFailed to open repository: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Reset world to the latest commit (destructive operation).
     */
    private static int resetToLastCommit(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String confirm = StringArgumentType.getString(context, "confirm");
        
        // Require explicit confirmation for this destructive operation
        if (!"yes".equalsIgnoreCase(confirm)) {
            source.sendFailure(Component.literal("§cReset cancelled - Use 'yes' to confirm this destructive operation"));
            return 0;
        }
        
        ServerLevel level = player.level();
        
        try {
            GitWorldsManager manager = GitWorldsManager.getInstance();
            if (manager == null) {
                source.sendFailure(Component.literal("§cGitWorlds is not initialized"));
                return 0;
            }
            
            // Get the Git wrapper and reset to last commit
            MinecraftServer server = source.getServer();
            Path worldPath = server.getWorldPath(LevelResource.ROOT);
            SystemGitWrapper gitWrapper = manager.getSystemGitWrapper(worldPath);
            if (gitWrapper == null) {
                source.sendFailure(Component.literal("§cCould not access Git repository for this world"));
                return 0;
            }
            
            // Reset to last commit
            gitWrapper.resetToLastCommit();
            keepUntilSessionEnd(manager, server, gitWrapper);
            
            // Forcefully reload the world session after reset
            source.sendSuccess(() -> Component.literal("§eReloading world data from disk..."), false);
            try {
                reloadPlayerWorldSession(server, player);
                LOGGER.info("World session reloaded after reset for player {}", player.getName().getString());
            } catch (Exception reloadException) {
                LOGGER.warn("Failed to reload world session after reset: {}", reloadException.getMessage());
                source.sendSuccess(() -> Component.literal("§6Reset completed but world reload failed - You may need to rejoin"), false);
            }
            
            source.sendSuccess(() -> Component.literal("§aWorld reset to last commit - Your recent changes are gone forever"), false);
            LOGGER.info("Player {} reset world {} to last commit", player.getName().getString(), level.dimension().location());
            
            return 1;
        } catch (Exception e) {
            LOGGER.error("Failed to reset world for player {}: {}", player.getName().getString(), e.getMessage());
            source.sendFailure(Component.literal("§cFailed to reset world: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Rollback world to the first commit of the current branch (extremely dangerous).
     */
    private static int rollbackToBranchStart(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String force = StringArgumentType.getString(context, "force");
        
        // Require explicit confirmation for this extremely destructive operation
        if (!"force".equalsIgnoreCase(force)) {
            source.sendFailure(Component.literal("§cRollback cancelled - Use 'force' to confirm this extremely destructive operation"));
            return 0;
        }
        
        ServerLevel level = player.level();
        
        try {
            GitWorldsManager manager = GitWorldsManager.getInstance();
            if (manager == null) {
                source.sendFailure(Component.literal("§cGitWorlds is not initialized"));
                return 0;
            }
            
            // Get the Git wrapper and rollback to branch start
            MinecraftServer server = source.getServer();
            Path worldPath = server.getWorldPath(LevelResource.ROOT);
            SystemGitWrapper gitWrapper = manager.getSystemGitWrapper(worldPath);
            if (gitWrapper == null) {
                source.sendFailure(Component.literal("§cCould not access Git repository for this world"));
                return 0;
            }
            
            // Rollback to branch start
            gitWrapper.rollbackToBranchStart();
            keepUntilSessionEnd(manager, server, gitWrapper);
            
            // Forcefully reload the world session after rollback
            source.sendSuccess(() -> Component.literal("§eReloading world data from disk..."), false);
            try {
                reloadPlayerWorldSession(server, player);
                LOGGER.info("World session reloaded after rollback for player {}", player.getName().getString());
            } catch (Exception reloadException) {
                LOGGER.warn("Failed to reload world session after rollback: {}", reloadException.getMessage());
                source.sendSuccess(() -> Component.literal("§6Rollback completed but world reload failed - You may need to rejoin"), false);
            }
            
            source.sendSuccess(() -> Component.literal("§cWorld rolled back to branch start - All session progress is lost"), false);
            LOGGER.warn("Player {} rolled back world {} to branch start - All session progress lost", 
                       player.getName().getString(), level.dimension().location());
            
            return 1;
        } catch (Exception e) {
            LOGGER.error("Failed to rollback world for player {}: {}", player.getName().getString(), e.getMessage());
            source.sendFailure(Component.literal("§cFailed to rollback world: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * The disconnect saves the world still held in memory over the files just reset, so the
     * session is told to restore the commit they are at when it ends.
     */
    private static void keepUntilSessionEnd(GitWorldsManager manager, MinecraftServer server, SystemGitWrapper gitWrapper) {
        WorldSession session = manager.getActiveSession(server.getWorldData().getLevelName());
        List<SystemGitWrapper.CommitInfo> head = gitWrapper.getDetailedCommitHistory(1);
        if (session != null && !head.isEmpty()) {
            session.setResetCommit(head.get(0).getHash());
        }
    }
    
    /**
     * Disconnect the player so that the world is reloaded from disk with all Git changes,
     * and schedule a rejoin for when the client returns to the main menu.
     */
    private static void reloadPlayerWorldSession(MinecraftServer server, ServerPlayer player) {
        LOGGER.info("Forcefully restarting world session for player {} after Git operation", player.getName().getString());
        
        try {
            // Get world info for rejoin
            String worldName = server.getWorldData().getLevelName();
            Path worldPath = server.getWorldPath(LevelResource.ROOT);
            String worldId = worldPath.getFileName().toString();
            
            // Disconnect the player with a helpful message
            Component disconnectMessage = Component.literal("§6GitWorlds: Reloading world data from disk...\n§eYou will be automatically rejoined to the world.\n§7This ensures all Git changes are properly loaded.");
            
            // Store world info for auto-rejoin when player returns to main menu
            storeWorldInfoForRejoin(worldId, worldName);
            
            // Disconnect the player
            player.connection.disconnect(disconnectMessage);
            
            LOGGER.info("Player {} disconnected for world session reload - automatic rejoin scheduled", player.getName().getString());
            
        } catch (Exception e) {
            LOGGER.error("Failed to disconnect player {} for session reload: {}", player.getName().getString(), e.getMessage());
            
            throw e; // Re-throw, since disconnect is the primary method for forcing world reload
        }
    }
    
    /**
     * Store world information for automatic rejoin.
     * Hands the world info to the client-side handler, which acts on it when the main menu opens.
     */
    private static void storeWorldInfoForRejoin(String worldId, String worldName) {
        try {
            GitWorldsAutoRejoinHandler.scheduleAutoRejoin(worldId, worldName);
            LOGGER.debug("Stored world info for auto-rejoin: {} ({})", worldName, worldId);
        } catch (Exception e) {
            LOGGER.warn("Failed to store world info for auto-rejoin: {}", e.getMessage());
        }
    }
}
