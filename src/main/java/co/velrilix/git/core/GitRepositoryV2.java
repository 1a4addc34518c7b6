/*
 * Versions one world directory through a SystemGitWrapper: the constructor initializes the
 * repository, a session branch named from the game version and the current minute is created,
 * snapshots are committed to it, and the branch is then merged into master and can be pushed to a
 * remote. Most methods pass straight through to the wrapper and add logging. The only mutable
 * state is the cached currentBranch name, which merge logging reads and which is set either by a
 * successful createSessionBranch or lazily by getCurrentBranch.
 */
package co.velrilix.git.core;

import co.velrilix.git.Config;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;

/**
 * Manages Git operations for a Minecraft world through SystemGitWrapper
 */
public class GitRepositoryV2 {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Day, month, two-digit year, hour and minute with no separators, so every session branch ends
     * in ten digits and two sessions started in the same minute produce the same name.
     */
    private static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("ddMMyyHHmm");

    private final String worldName;
    private final SystemGitWrapper gitWrapper;
    /**
     * Cached branch name; it stays null until createSessionBranch succeeds or getCurrentBranch is
     * first called.
     */
    private String currentBranch;

    public GitRepositoryV2(Path worldDirectory, String worldName) throws IOException {
        this.worldName = worldName;

        // Create and initialize the system git wrapper
        this.gitWrapper = new SystemGitWrapper(worldDirectory, worldName);

        // A false result from the wrapper aborts construction with an IOException, so no instance
        // exists without an initialized repository.
        if (!gitWrapper.initializeRepository()) {
            throw new IOException("Failed to initialize Git repository for world: " + worldName);
        }

        LOGGER.info("Git repository initialized for world: {}", worldName);
    }

    /**
     * Create a new session branch for a player
     * Branch format: version-ddMMyyHHmm
     */
    public String createSessionBranch(String playerName) {
        String timestamp = LocalDateTime.now().format(DATETIME_FORMAT);
        // The version prefix is a literal, so it does not follow the game actually running.
        String gameVersion = "1.21.8";
        String branchName = gameVersion + "-" + timestamp;

        // currentBranch changes only when the wrapper confirms both creation and checkout; on
        // failure the previous value is kept and null is returned, so callers must check for null.
        if (gitWrapper.createAndCheckoutBranch(branchName)) {
            currentBranch = branchName;
            LOGGER.info("Created session branch: {} for player: {}", branchName, playerName);
            return branchName;
        } else {
            LOGGER.error("Failed to create session branch for player: {}", playerName);
            return null;
        }
    }

    /**
     * Commit current changes with an auto-generated message
     */
    public String commitChanges(int index) {
        return commitChanges(index, null);
    }

    /**
     * Commit current changes with specified message or auto-generated if message is null
     */
    public String commitChanges(int index, String customMessage) {
        String message;
        // A null, empty or whitespace-only message such as "   " falls back to the template.
        if (customMessage != null && !customMessage.trim().isEmpty()) {
            message = customMessage;
        } else {
            String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss"));
            // For example, a template "Save {index} at {time}" with index 3 at 14:05:09 becomes
            // "Save 3 at 14-05-09"; placeholders absent from the template are simply left out.
            message = Config.commitTemplate
                    .replace("{index}", String.valueOf(index))
                    .replace("{time}", time);
        }

        String commitHash = gitWrapper.commitChanges(message);
        if (commitHash != null) {
            // The log shows only the first eight characters, so the hash must be at least that
            // long; a null hash means no commit was made and is returned unchanged.
            LOGGER.info("Committed changes for world: {} - {}", worldName, commitHash.substring(0, 8));
        }
        return commitHash;
    }

    /**
     * Commit current changes with custom message
     */
    public String commitChanges(String message) {
        // Unlike the two-argument overload, the message goes to the wrapper unchecked, with no
        // template fallback for null or blank text.
        String commitHash = gitWrapper.commitChanges(message);
        if (commitHash != null) {
            LOGGER.info("Committed changes for world: {} - {}", worldName, commitHash.substring(0, 8));
        }
        return commitHash;
    }

    /**
     * Merge current session branch to master and optionally publish to GitHub
     */
    public boolean mergeToMaster(boolean publishToGitHub, String githubToken, String remoteUrl) {
        SystemGitWrapper.MergeResult result = gitWrapper.mergeToMaster();

        if (result.isSuccess()) {
            // This logs the cached field directly, so it prints null if no session branch was
            // created and getCurrentBranch was never called.
            LOGGER.info("Merged branch {} to master for world: {}", currentBranch, worldName);

            // If merge was successful and GitHub publishing is requested
            if (publishToGitHub && githubToken != null && !githubToken.trim().isEmpty() && remoteUrl != null) {
                // Publishing needs the flag, a non-blank token and a non-null URL; a failed push
                // is only logged, and the method still returns true because the merge itself
                // succeeded.
                LOGGER.info("Publishing to GitHub after successful merge...");

                // Add remote; the result is ignored
                addRemote("origin", remoteUrl);

                // Push to master branch
                boolean pushSuccess = pushToRemote("origin", "master", githubToken);
                if (pushSuccess) {
                    LOGGER.info("Successfully published to GitHub");
                } else {
                    LOGGER.warn("Merge successful but failed to publish to GitHub");
                }
            }

            return true;
        } else {
            // Conflicts and other failures differ only in the log text; both return false.
            if (result.hasConflicts()) {
                LOGGER.error("Merge conflicts detected for branch {} in world: {} - {}",
                    currentBranch, worldName, result.getMessage());
            } else {
                LOGGER.error("Failed to merge branch {} to master for world: {} - {}",
                    currentBranch, worldName, result.getMessage());
            }
            return false;
        }
    }

    /**
     * Merge current session branch to master (without GitHub publishing)
     */
    public boolean mergeToMaster() {
        // Same as passing false, so no remote is added or pushed to.
        return mergeToMaster(false, null, null);
    }

    /**
     * Get commit history
     */
    public List<String> getCommitHistory(int limit) throws Exception {
        LOGGER.debug("Getting commit history (limit: {}) for world: {}", limit, worldName);
        return gitWrapper.getCommitHistory(limit);
    }

    /**
     * Reset to last commit (hard reset)
     */
    public void resetToLastCommit() throws Exception {
        LOGGER.warn("Resetting world {} to last commit - This is destructive!", worldName);
        gitWrapper.resetToLastCommit();
    }

    /**
     * Rollback to branch start point
     */
    public void rollbackToBranchStart() throws Exception {
        LOGGER.warn("Rolling back world {} to branch start - Nuclear option activated!", worldName);
        gitWrapper.rollbackToBranchStart();
    }

    /**
     * Check if there are uncommitted changes
     */
    public boolean hasChanges() {
        return gitWrapper.hasChanges();
    }

    /**
     * Get current branch name
     */
    public String getCurrentBranch() {
        // The wrapper is asked only once; if it throws, master is cached, so later calls return
        // master without querying git again.
        if (currentBranch == null) {
            try {
                currentBranch = gitWrapper.getCurrentBranch();
            } catch (Exception e) {
                LOGGER.error("Failed to get current branch for world: {}", worldName, e);
                currentBranch = "master";
            }
        }
        return currentBranch;
    }

    /**
     * Get world name
     */
    public String getWorldName() {
        return worldName;
    }

    /**
     * Get working directory path
     */
    public Path getWorkingDirectory() {
        return gitWrapper.getWorkingDirectory();
    }

    /**
     * Get world directory (alias for getWorkingDirectory)
     */
    public Path getWorldDirectory() {
        // Returns exactly what getWorkingDirectory returns.
        return gitWrapper.getWorkingDirectory();
    }

    /**
     * Add a remote repository
     */
    public boolean addRemote(String remoteName, String remoteUrl) {
        return gitWrapper.addRemote(remoteName, remoteUrl);
    }

    /**
     * Pull from remote repository
     */
    public boolean pullFromRemote(String remoteName, String branchName, String authToken) {
        // Returns the wrapper's success flag; unlike mergeToMaster, nothing is logged here on
        // failure.
        return gitWrapper.pullFromRemote(remoteName, branchName, authToken);
    }

    /**
     * Push to remote repository
     */
    public boolean pushToRemote(String remoteName, String branchName, String authToken) {
        return gitWrapper.pushToRemote(remoteName, branchName, authToken);
    }

    /**
     * Close repository (only logs; nothing to release)
     */
    public void close() {
        // No wrapper call is made, so the repository remains usable after this is called.
        LOGGER.debug("Closed Git repository for world: {}", worldName);
    }

    /**
     * Commit information
     */
    public static class CommitInfo {
        /**
         * Immutable holder; the unit of timestamp is not fixed here and is whatever the caller
         * passes to the constructor.
         */
        private final String hash;
        private final String message;
        private final String author;
        private final long timestamp;

        public CommitInfo(String hash, String message, String author, long timestamp) {
            this.hash = hash;
            this.message = message;
            this.author = author;
            this.timestamp = timestamp;
        }

        public String getHash() { return hash; }
        public String getMessage() { return message; }
        public String getAuthor() { return author; }
        public long getTimestamp() { return timestamp; }
    }


}
