/*
 * Holds the state of one world session. The repository, player and branch are fixed at creation.
 * The commit counter, last-commit time, remote URL and reset commit are changed by the manager as
 * the session runs. Nothing here is synchronized, so callers coordinate any access from more than
 * one thread.
 */
package co.velrilix.git.core;

import java.time.Instant;

public class WorldSession {
    private final GitRepositoryV2 gitRepository;
    private final String playerName;
    private final String branchName;
    private final Instant sessionStartTime;
    /**
     * Number of commits made in this session so far; the next commit is numbered one higher.
     */
    private int commitCount;
    private Instant lastCommitTime;
    private String remoteUrl;
    /**
     * The commit a reset or rollback made in play left the world at; restored when the session ends.
     */
    private String resetCommit;
    
    public WorldSession(GitRepositoryV2 gitRepository, String playerName, String branchName) {
        this.gitRepository = gitRepository;
        this.playerName = playerName;
        this.branchName = branchName;
        this.sessionStartTime = Instant.now();
        this.commitCount = 0;
        // Starting at the session start time makes the save-time interval check count from when
        // the session began until the first commit.
        this.lastCommitTime = this.sessionStartTime;
    }
    
    public GitRepositoryV2 getGitRepository() {
        return gitRepository;
    }
    
    public String getPlayerName() {
        return playerName;
    }
    
    public String getBranchName() {
        return branchName;
    }
    
    public Instant getSessionStartTime() {
        return sessionStartTime;
    }
    
    public int getCommitCount() {
        return commitCount;
    }
    
    public void incrementCommitCount() {
        this.commitCount++;
    }
    
    public Instant getLastCommitTime() {
        return lastCommitTime;
    }
    
    public void updateLastCommitTime() {
        this.lastCommitTime = Instant.now();
    }
    
    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }
    
    public String getRemoteUrl() {
        return remoteUrl;
    }
    
    public void setResetCommit(String resetCommit) {
        this.resetCommit = resetCommit;
    }
    
    public String getResetCommit() {
        return resetCommit;
    }
    
    public boolean hasRemote() {
        // A null, empty or whitespace-only URL means no remote: "  " gives false.
        return remoteUrl != null && !remoteUrl.trim().isEmpty();
    }
    
    @Override
    public String toString() {
        return String.format("WorldSession{world=%s, player=%s, branch=%s, commits=%d, hasRemote=%s}",
            gitRepository.getWorldName(), playerName, branchName, commitCount, hasRemote());
    }
}
