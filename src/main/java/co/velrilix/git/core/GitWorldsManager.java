/*
 * Keeps one Git session per open world folder and moves each one through commits and GitHub sync
 * from start to end. initializeWorld creates a session branch, registers a WorldSession, and may
 * then set up a GitHub remote, pull from it and ask the agent to watch the world. handleWorldSave
 * and a fixed-rate scheduler task both lead to the synchronized performAutoCommit. handleWorldExit
 * removes the session, makes a final commit, then syncs, merges or pushes according to the exit
 * behavior and closes the repository. The game thread and a small scheduler share the session map,
 * which is why it is concurrent, and cleanup stops that scheduler before closing any repositories
 * still held.
 */
package co.velrilix.git.core;

import co.velrilix.git.Config;
import co.velrilix.git.agent.AgentCommunicator;
import co.velrilix.git.github.GitHubApiClient;
import co.velrilix.git.github.GitHubAuthManager;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class GitWorldsManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by world folder path, and having a key is what makes a world count as managed.
     * handleWorldExit removes the entry before any Git work, so a second exit call for the same
     * path returns at once.
     */
    private final Map<Path, WorldSession> activeSessions = new ConcurrentHashMap<>();
    /**
     * Two threads shared by the auto-login, agent startup, the periodic commit task and the push
     * queued after each auto-commit, so slow network work can hold back the other tasks.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    private final GitHubAuthManager authManager = new GitHubAuthManager();
    
    private final AgentCommunicator agentCommunicator = new AgentCommunicator();
    
    /**
     * Set lazily by getInstance. The constructor is public too, so other instances, each with its
     * own scheduler and session map, can exist beside it.
     */
    private static GitWorldsManager instance;
    
    /**
     * Each new instance submits its background tasks at once. Login runs on a scheduler thread, so
     * whether an early initializeWorld call sees an authenticated user depends on whether that
     * task has already finished.
     */
    public GitWorldsManager() {
        // Try auto-login in the background with any stored credentials
        scheduler.execute(() -> {
            try {
                // Any exception from the login attempt is caught here and ends as a warning that
                // carries only its message.
                if (authManager.authenticate()) {
                    LOGGER.info("Auto-login successful for GitHub user: {}", authManager.getCurrentUsername());
                } else {
                    LOGGER.debug("No stored GitHub token found for auto-login");
                }
            } catch (Exception e) {
                LOGGER.warn("Auto-login failed: {}", e.getMessage());
            }
        });
        
        // Start GitWorldsAgent
        if (Config.AGENT_ENABLED) {
            // The agent starts off the calling thread. initializeWorld talks to the agent only
            // once isConnected is true, so worlds opened before it connects get no monitoring.
            scheduler.execute(this::startAgent);
        }
        
        // The setting is read only here, at construction, so the periodic commit task exists or
        // not for the whole life of this instance.
        if (Config.isAutoCommitEnabled()) {
            startAutoCommitScheduler();
        }
    }
    
    /**
     * Returns true on success, and also when the path already has a session. Returns false when
     * the branch cannot be created or when anything throws; catching Throwable covers Errors as
     * well as exceptions.
     */
    public boolean initializeWorld(Path worldPath, String worldName, String playerName) {
        try {
            if (activeSessions.containsKey(worldPath)) {
                LOGGER.warn("World {} is already being managed", worldName);
                // The existing session is left as it is, so its branch and commit count stay, and
                // a different playerName is ignored.
                return true;
            }
            
            // Use GitRepositoryV2 for world-local Git management
            GitRepositoryV2 gitRepo = new GitRepositoryV2(worldPath, worldName);
            String branchName = gitRepo.createSessionBranch(playerName);
            // A null branch name means the branch could not be made. The repository is closed
            // before returning because no session will own it.
            if (branchName == null) {
                LOGGER.error("Failed to create session branch for world: {}", worldName);
                gitRepo.close();
                return false;
            }
            
            WorldSession session = new WorldSession(gitRepo, playerName, branchName);
            // The session is registered before the remote setup. The GitHub helpers below catch
            // their own exceptions, so a GitHub failure still leaves a working local session and a
            // true result.
            activeSessions.put(worldPath, session);
            
            // Auto-create GitHub repository if enabled
            if (authManager.isAuthenticated() && Config.autoGithubSync) {
                if (Config.autoPublishRepos) {
                    // Auto-create GitHub repository from the name template
                    autoCreateGitHubRepository(session);
                } else {
                    // Manual GitHub integration setup
                    setupGitHubIntegration(session);
                }
                // Checked after the helper ran because only a successful remote setup stores the
                // URL on the session; without a URL there is nothing to pull.
                if (Config.autoSyncOnSessionStart && session.hasRemote()) {
                    syncFromRemote(session);
                }
            }
            
            // Start agent monitoring for this world
            if (Config.AGENT_ENABLED && agentCommunicator.isConnected()) {
                String response = agentCommunicator.startWorldMonitoring(worldPath, playerName, branchName);
                // The agent answers in plain text. Any reply not starting with "OK" is only logged
                // and does not fail the initialization.
                if (response.startsWith("OK")) {
                    LOGGER.info("Agent monitoring started for world: {}", worldName);
                } else {
                    LOGGER.warn("Failed to start agent monitoring: {}", response);
                }
            }
            
            LOGGER.info("World session initialized: {} on branch: {}", worldName, branchName);
            return true;
            
        } catch (Throwable e) {
            LOGGER.error("Failed to initialize world: {}", worldName, e);
            return false;
        }
    }
    
    /**
     * Commits only once at least snapInterval has passed since the last commit. Because
     * lastCommitTime starts at session start, with a 5-minute interval a save at 4 minutes does
     * nothing and a save at 6 minutes commits. Paths with no session are ignored.
     */
    public void handleWorldSave(Path worldPath) {
        WorldSession session = activeSessions.get(worldPath);
        if (session == null) {
            return;
        }
        
        Duration timeSinceLastCommit = Duration.between(session.getLastCommitTime(), Instant.now());
        
        if (timeSinceLastCommit.compareTo(Config.snapInterval) >= 0) {
            performAutoCommit(session);
        }
    }
    
    /**
     * An exception at any step is logged and skips every step after it, the close included. Since
     * the session is removed first, a save that arrives during exit finds nothing and returns.
     */
    public void handleWorldExit(Path worldPath, Config.ExitBehavior behavior) {
        WorldSession session = activeSessions.remove(worldPath);
        if (session == null) {
            return;
        }
        
        try {
            GitRepositoryV2 gitRepo = session.getGitRepository();
            
            // The game has just saved the world it held in memory over a reset or rollback made in
            // play, so that commit's files are put back before the final commit
            if (session.getResetCommit() != null) {
                // Done before hasChanges so that the restored files are what the final commit
                // compares against and records.
                getSystemGitWrapper(gitRepo.getWorkingDirectory()).checkoutCommit(session.getResetCommit());
            }
            
            if (gitRepo.hasChanges()) {
                // Uses the next index, as the auto-commits do: after three commits this one is
                // number 4. The counter moves on only when a hash comes back.
                String commitHash = gitRepo.commitChanges(session.getCommitCount() + 1, "Final commit: session end");
                if (commitHash != null) {
                    session.incrementCommitCount();
                    LOGGER.info("Final commit created: {}", commitHash.substring(0, 8));
                }
            }
            
            // Pushes the checked-out branch before the exit behavior runs, so with a remote and a
            // token it reaches the remote even under NO_ACTION.
            if (Config.autoSyncOnSessionEnd && session.hasRemote() && authManager.isAuthenticated()) {
                syncToRemote(session);
            }
            
            switch (behavior) {
                case COMMIT_AND_MERGE:
                    // Publish the merge only when a remote and a usable token exist
                    String token = authManager.getToken();
                    // A blank or whitespace-only token counts as missing, and the merge then stays
                    // local.
                    boolean shouldPublish = Config.autoGithubSync 
                        && session.hasRemote() 
                        && token != null 
                        && !token.trim().isEmpty();
                    
                    if (shouldPublish) {
                        gitRepo.mergeToMaster(true, token, session.getRemoteUrl());
                    } else {
                        gitRepo.mergeToMaster();
                    }
                    break;
                    
                case COMMIT_AND_PUSH:
                    // When session-end sync is also on, this pushes the same branch a second time.
                    if (Config.autoGithubSync && session.hasRemote()) {
                        pushToGitHub(session);
                    }
                    break;
                    
                case NO_ACTION:
                    LOGGER.debug("No action taken for world exit (debug mode)");
                    break;
            }
            
            // Stop agent monitoring for this world
            if (Config.AGENT_ENABLED && agentCommunicator.isConnected()) {
                // Stop is keyed by the same world path that was used when monitoring started in
                // initializeWorld.
                String response = agentCommunicator.stopWorldMonitoring(worldPath);
                if (response.startsWith("OK")) {
                    LOGGER.debug("Agent monitoring stopped for world: {}", gitRepo.getWorldName());
                } else {
                    LOGGER.warn("Failed to stop agent monitoring: {}", response);
                }
            }
            
            // Close the Git repository (cleans up resources)
            gitRepo.close();
            
            LOGGER.info("World session ended: {}", gitRepo.getWorldName());
            
        } catch (Exception e) {
            LOGGER.error("Error handling world exit for: {}", worldPath, e);
        }
    }
    
    public void handleServerShutdown(Config.ExitBehavior behavior) {
        LOGGER.info("Handling server shutdown for {} active sessions", activeSessions.size());
        
        // ConcurrentHashMap allows this loop to run while handleWorldExit removes each entry. The
        // clear after it drops any session registered while the loop was running.
        for (Map.Entry<Path, WorldSession> entry : activeSessions.entrySet()) {
            handleWorldExit(entry.getKey(), behavior);
        }
        
        activeSessions.clear();
        
        // Shutdown GitWorldsAgent on server shutdown
        if (Config.AGENT_ENABLED) {
            // Runs after every world exit, so each exit can still send its stop-monitoring request
            // to a connected agent.
            shutdownAgent();
        }
    }
    
    public boolean isWorldManaged(Path worldPath) {
        return activeSessions.containsKey(worldPath);
    }
    
    public boolean isGitWorld(Path worldPath) {
        // A world counts as a Git world when a .git entry, file or folder, sits directly in it. A
        // null or missing path gives false.
        if (worldPath == null || !Files.exists(worldPath)) {
            return false;
        }
        return Files.exists(worldPath.resolve(".git"));
    }
    
    /**
     * No commit is made and the time is not updated when nothing changed, so the next save checks
     * again right away. Synchronized, as a save and the periodic task may commit at the same time.
     */
    private synchronized void performAutoCommit(WorldSession session) {
        try {
            GitRepositoryV2 gitRepo = session.getGitRepository();
            
            if (!gitRepo.hasChanges()) {
                return;
            }
            
            // The index is the number this commit will get: with two commits so far it is 3. The
            // counter rises only when commitChanges returns a hash, so a failed attempt reuses the
            // number.
            int commitIndex = session.getCommitCount() + 1;
            String commitHash = gitRepo.commitChanges(commitIndex);
            
            if (commitHash != null) {
                session.incrementCommitCount();
                // Only a real commit restarts the clock that handleWorldSave checks.
                session.updateLastCommitTime();
                
                LOGGER.info("Auto-commit #{} created for world: {} - {}", 
                    commitIndex, gitRepo.getWorldName(), commitHash.substring(0, 8));
                
                if (Config.autoGithubSync && session.hasRemote()) {
                    // Queued on the scheduler so the caller, a save or the periodic task, does not
                    // wait on the network. The push runs later, outside this method's lock.
                    scheduler.execute(() -> pushToGitHub(session));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error during auto-commit for world: {}", session.getGitRepository().getWorldName(), e);
        }
    }
    
    /**
     * Builds the repository name from the template and reuses a repository of that name under the
     * signed-in user, or creates one. It then points origin at its clone URL and stores that URL
     * on the session, which is what hasRemote checks.
     */
    private void autoCreateGitHubRepository(WorldSession session) {
        try {
            String token = authManager.getToken();
            if (token == null) {
                LOGGER.warn("Cannot auto-create GitHub repo: No authentication token available");
                return;
            }
            
            GitHubApiClient apiClient = new GitHubApiClient(token);
            GitRepositoryV2 gitRepo = session.getGitRepository();
            String worldName = gitRepo.getWorldName();
            
            // Create repository name using template
            String sanitizedWorldName = worldName.replaceAll("\\s+", "-").toLowerCase();
            String repoName = Config.repoNameTemplate.replace("{world_name}", sanitizedWorldName);
            
            // Get actual authenticated username
            String username = authManager.getCurrentUsername();
            if (username == null) {
                LOGGER.warn("Cannot auto-create GitHub repo: No username available");
                return;
            }
            
            // Check if repository already exists
            GitHubApiClient.RepositoryInfo repoInfo = apiClient.getRepository(username, repoName);
            
            // Any null from the lookup leads to a create attempt.
            if (repoInfo == null) {
                // Create new repository
                repoInfo = apiClient.createRepository(
                    repoName,
                    "Minecraft world '" + worldName + "' managed by Git Worlds mod",
                    Config.githubPrivacy == Config.RepositoryPrivacy.PRIVATE
                );
                
                if (repoInfo == null) {
                    LOGGER.error("Failed to auto-create GitHub repository for world: {}", worldName);
                    return;
                }
                
                LOGGER.info("Auto-created GitHub repository: {} for world: {}", repoName, worldName);
            } else {
                LOGGER.info("Using existing GitHub repository: {} for world: {}", repoName, worldName);
            }
            
            // Configure remote
            if (repoInfo != null) {
                String remoteUrl = repoInfo.cloneUrl;
                gitRepo.addRemote("origin", remoteUrl);
                session.setRemoteUrl(remoteUrl);
                LOGGER.info("GitHub integration configured for world: {} -> {}", worldName, repoInfo.htmlUrl);
            }
            
        } catch (Exception e) {
            LOGGER.error("Failed to auto-create GitHub repository for world: {}", 
                session.getGitRepository().getWorldName(), e);
        }
    }
    
    /**
     * Does the same as the auto-create path, except that the repository name is the cleaned-up
     * world name with no template. A missing token or username returns without logging.
     */
    private void setupGitHubIntegration(WorldSession session) {
        try {
            String token = authManager.getToken();
            if (token == null) {
                return;
            }
            
            GitHubApiClient apiClient = new GitHubApiClient(token);
            GitRepositoryV2 gitRepo = session.getGitRepository();
            String worldName = gitRepo.getWorldName();
            
            // Try to get existing repository first using actual authenticated username
            String username = authManager.getCurrentUsername();
            if (username == null) {
                return;
            }
            String sanitizedWorldName = worldName.replaceAll("\\s+", "-").toLowerCase();
            GitHubApiClient.RepositoryInfo repoInfo = apiClient.getRepository(username, sanitizedWorldName);
            
            if (repoInfo == null) {
                repoInfo = apiClient.createRepository(
                    sanitizedWorldName,
                    "Minecraft world managed by Git Worlds mod",
                    Config.githubPrivacy == Config.RepositoryPrivacy.PRIVATE
                );
            }
            
            if (repoInfo != null) {
                String remoteUrl = repoInfo.cloneUrl;
                gitRepo.addRemote("origin", remoteUrl);
                session.setRemoteUrl(remoteUrl);
                LOGGER.info("GitHub integration configured for world: {} -> {}", worldName, repoInfo.htmlUrl);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to setup GitHub integration for world: {}", session.getGitRepository().getWorldName(), e);
        }
    }
    
    /**
     * Pulls branch "master", the one publishing pushes, from origin; failure keeps the local state
     * and the session goes on.
     */
    private void syncFromRemote(WorldSession session) {
        try {
            String token = authManager.getToken();
            
            if (token == null || !session.hasRemote()) {
                LOGGER.debug("Skipping sync from remote: No token or remote URL for world: {}", 
                    session.getGitRepository().getWorldName());
                return;
            }
            
            GitRepositoryV2 gitRepo = session.getGitRepository();
            String remoteUrl = session.getRemoteUrl();
            
            // Add remote if not already added
            gitRepo.addRemote("origin", remoteUrl);
            
            // Try to pull from remote
            boolean success = gitRepo.pullFromRemote("origin", "master", token);
            
            if (success) {
                LOGGER.info("Successfully synced from remote for world: {}", gitRepo.getWorldName());
            } else {
                LOGGER.warn("Failed to sync from remote for world: {} - Continuing with local state", 
                    gitRepo.getWorldName());
            }
            
        } catch (Exception e) {
            LOGGER.error("Error syncing from remote for world: {} - Continuing with local state", 
                session.getGitRepository().getWorldName(), e);
        }
    }
    
    /**
     * Used at session end. A failed push is only logged, and the local commits stay as they are.
     */
    private void syncToRemote(WorldSession session) {
        try {
            String token = authManager.getToken();
            
            if (token == null || !session.hasRemote()) {
                LOGGER.debug("Skipping sync to remote: No token or remote URL for world: {}", 
                    session.getGitRepository().getWorldName());
                return;
            }
            
            GitRepositoryV2 gitRepo = session.getGitRepository();
            String remoteUrl = session.getRemoteUrl();
            
            // Add remote if not already added
            gitRepo.addRemote("origin", remoteUrl);
            
            // Push to remote
            String currentBranch = gitRepo.getCurrentBranch();
            boolean success = gitRepo.pushToRemote("origin", currentBranch, token);
            
            if (success) {
                LOGGER.info("Successfully synced to remote for world: {} (branch: {})", 
                    gitRepo.getWorldName(), currentBranch);
            } else {
                LOGGER.warn("Failed to sync to remote for world: {} - Changes saved locally", 
                    gitRepo.getWorldName());
            }
            
        } catch (Exception e) {
            LOGGER.error("Error syncing to remote for world: {} - Changes saved locally", 
                session.getGitRepository().getWorldName(), e);
        }
    }
    
    /**
     * Called on a scheduler thread after each auto-commit, and at exit for COMMIT_AND_PUSH. It is
     * not synchronized with performAutoCommit.
     */
    private void pushToGitHub(WorldSession session) {
        try {
            String token = authManager.getToken();
            if (token == null || !session.hasRemote()) {
                return;
            }
            
            GitRepositoryV2 gitRepo = session.getGitRepository();
            String remoteUrl = session.getRemoteUrl();
            
            // Add remote if not already added
            gitRepo.addRemote("origin", remoteUrl);
            
            // Push the current branch to remote
            String currentBranch = gitRepo.getCurrentBranch();
            boolean success = gitRepo.pushToRemote("origin", currentBranch, token);
            
            if (success) {
                LOGGER.info("Successfully pushed to GitHub for world: {}", gitRepo.getWorldName());
            } else {
                LOGGER.warn("Failed to push to GitHub for world: {}", gitRepo.getWorldName());
            }
        } catch (Exception e) {
            LOGGER.error("Error pushing to GitHub for world: {}", session.getGitRepository().getWorldName(), e);
        }
    }
    
    private void startAutoCommitScheduler() {
        // Truncated to whole minutes: 90 seconds gives 1. Anything under a minute gives 0, no task
        // is scheduled, and only saves trigger commits.
        long intervalMinutes = Config.snapInterval.toMinutes();
        if (intervalMinutes <= 0) {
            return;
        }
        
        // The first run comes one full interval after start. Each run commits every session that
        // has changes, whatever its lastCommitTime.
        scheduler.scheduleAtFixedRate(() -> {
            for (WorldSession session : activeSessions.values()) {
                performAutoCommit(session);
            }
        }, intervalMinutes, intervalMinutes, TimeUnit.MINUTES);
        
        LOGGER.info("Auto-commit scheduler started with interval: {} minutes", intervalMinutes);
    }
    
    public void cleanup() {
        // The scheduler stops first so no commit or push is running while repositories close. It
        // waits up to 10 seconds and then interrupts the tasks still running.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag that catching the exception cleared, so the caller can
            // still see it.
            Thread.currentThread().interrupt();
        }
        
        // Closes repositories with no final commit, merge or agent shutdown, unlike
        // handleServerShutdown.
        for (WorldSession session : activeSessions.values()) {
            session.getGitRepository().close();
        }
        activeSessions.clear();
        
        LOGGER.info("GitWorldsManager cleanup completed");
    }
    
    public GitHubAuthManager getAuthManager() {
        return authManager;
    }
    
    // GitWorldsAgent management methods
    private void startAgent() {
        // Both failure paths only log. The world methods check isConnected before any agent call,
        // so Git work goes on without the agent.
        try {
            if (agentCommunicator.startAgent()) {
                LOGGER.info("GitWorldsAgent started successfully - Now we have a proper watchdog");
            } else {
                LOGGER.warn("Failed to start GitWorldsAgent - Git operations will work without agent monitoring");
                LOGGER.debug("Agent startup failed, but mod will continue to function normally");
            }
        } catch (Exception e) {
            LOGGER.warn("Exception starting GitWorldsAgent: {} - Continuing without agent", e.getMessage());
            LOGGER.debug("Agent startup exception details", e);
        }
    }
    
    private void shutdownAgent() {
        try {
            agentCommunicator.shutdownAgent();
            LOGGER.info("GitWorldsAgent shutdown complete - Watchdog is off duty");
        } catch (Exception e) {
            LOGGER.error("Exception shutting down GitWorldsAgent: {}", e.getMessage(), e);
        }
    }
    
    public AgentCommunicator getAgentCommunicator() {
        return agentCommunicator;
    }
    
    public static GitWorldsManager getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            synchronized (GitWorldsManager.class) {
                if (instance == null) {
                    instance = new GitWorldsManager();  // Uses parameterless constructor
                    LOGGER.info("GitWorldsManager singleton instance created");
                }
            }
        }
        return instance;
    }
    
    /**
     * Linear scan with an exact, case-sensitive name match. Returns the first match in map
     * iteration order, or null.
     */
    public WorldSession getActiveSession(String worldName) {
        for (WorldSession session : activeSessions.values()) {
            if (session.getGitRepository().getWorldName().equals(worldName)) {
                return session;
            }
        }
        return null;
    }
    
    public SystemGitWrapper getSystemGitWrapper(Path worldPath) {
        // Returns null for a null or missing path, and a new wrapper on every other call.
        if (worldPath == null || !Files.exists(worldPath)) {
            return null;
        }
        return new SystemGitWrapper(worldPath);
    }
    
    @Deprecated  // Should pass world path
    public SystemGitWrapper getSystemGitWrapper() {
        return null;  // Force explicit world path
    }
}
