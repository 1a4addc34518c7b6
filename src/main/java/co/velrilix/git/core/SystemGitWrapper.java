/*
 * Drives the git command-line program inside one world folder. Every operation starts its own git
 * process through the private git helper, and the exit code, stdout and stderr come back as a
 * Result. Setup, staging, commits, branches, merges, history, status, rollback and remote sync are
 * each built from such calls. Config.excludedFiles and Config.forceIncludeFiles become pathspecs
 * or clean patterns, so excluded files stay out of snapshots. Commits pass through withIdentity so
 * they work where git has no user set, and a token reaches fetch or push only through the child
 * process's environment.
 */
package co.velrilix.git.core;

import co.velrilix.git.Config;
import co.velrilix.git.github.GitHubApiClient;
import co.velrilix.git.github.GitHubAuthManager;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Runs the system git program in a world folder.
 */
public class SystemGitWrapper {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Folder that every git process runs in, and the base for the .git and .gitignore lookups.
     */
    private final Path workingDirectory;
    /**
     * Used in log lines and exception messages, and handed to GitRepository during setup.
     */
    private final String worldName;

    public SystemGitWrapper(Path workingDirectory) {
        // The world name defaults to the folder's last element. For a root path getFileName gives
        // null, which String.valueOf turns into the text "null" instead of failing.
        this(workingDirectory, String.valueOf(workingDirectory.getFileName()));
    }

    public SystemGitWrapper(Path workingDirectory, String worldName) {
        this.workingDirectory = workingDirectory;
        this.worldName = worldName;
    }

    public Path getWorkingDirectory() { return workingDirectory; }

    /**
     * A world without .git gets GitRepository's setup on branch master; the configured exclusions
     * are added to its .gitignore and the initial commit is redone without them.
     */
    public boolean initializeRepository() {
        // An existing .git folder skips all setup and goes straight to the isInitialized check, so
        // a second call does no setup again.
        if (!Files.exists(workingDirectory.resolve(".git"))) {
            try {
                // GitRepository is opened only for what its constructor does and is closed at
                // once. After this the repository exists with the initial commit that the amend
                // below rewrites.
                new GitRepository(workingDirectory, worldName).close();
                // Renames whatever branch was created, so mergeToMaster and rollbackToBranchStart
                // can rely on a branch named master. A null branch from a failed lookup also
                // triggers the rename.
                if (!"master".equals(getCurrentBranch())) {
                    git(null, "branch", "-m", "master");
                }
                Path gitignore = workingDirectory.resolve(".gitignore");
                // A missing .gitignore throws an IOException here, so setup logs it and reports
                // false.
                List<String> lines = new ArrayList<>(Files.readAllLines(gitignore));
                // Patterns go right after the marker line, and at++ keeps them in config order. If
                // the marker is absent, indexOf gives -1, so at is 0 and the patterns go at the
                // top.
                int at = lines.indexOf("# User configured exclusions") + 1;
                for (String pattern : patterns(Config.excludedFiles)) {
                    // Patterns already in the file are skipped, so a pattern is never written
                    // twice.
                    if (!lines.contains(pattern)) {
                        lines.add(at++, pattern);
                    }
                }
                Files.write(gitignore, lines);
                // Empties the index, so files the initial commit tracked that are now ignored
                // become untracked. stage() then re-adds only what the rules allow.
                git(null, "rm", "-r", "-q", "--cached", ".");
                stage();
                // Amends instead of adding a commit, so master starts with one commit whose tree
                // leaves out the exclusions.
                git(null, withIdentity("commit", "-q", "--amend", "--no-edit"));
            } catch (IOException e) {
                LOGGER.error("Failed to set up Git repository for world: {}", worldName, e);
                return false;
            }
        }
        // Asks git itself, so a setup that threw nothing but left no repository still yields
        // false.
        return isInitialized();
    }

    /**
     * Creates the branch from HEAD and checks it out; an existing one is checked out.
     */
    public boolean createAndCheckoutBranch(String branchName) {
        // switch -c fails when the branch already exists, and the fallback then does a plain
        // switch. True means the branch ended up checked out either way.
        return git(null, "switch", "-c", branchName).ok() || switchToBranch(branchName);
    }

    /**
     * Stages and commits the changes; the full hash, or null when nothing was staged or on failure.
     */
    public String commitChanges(String message) {
        // Staging must come first, because the check below compares the index, not the files on
        // disk.
        stage();
        // Exit code 0 means the index equals HEAD.
        if (git(null, "diff", "--cached", "--quiet").ok()) {
            LOGGER.debug("No changes to commit in world: {}", worldName);
            return null;
        }
        if (!git(null, withIdentity("commit", "-q", "-m", message)).ok()) {
            return null;
        }
        // The full hash from rev-parse, trimmed of its trailing newline.
        Result head = git(null, "rev-parse", "HEAD");
        return head.ok() ? head.out().trim() : null;
    }

    /**
     * True when a file outside Config.excludedFiles is changed or untracked.
     */
    public boolean hasChanges() {
        List<String> args = new ArrayList<>(List.of("status", "--porcelain", "--", "."));
        args.addAll(specs(":(exclude,glob)", Config.excludedFiles));
        Result status = git(null, args.toArray(String[]::new));
        // ok() is checked first, so a failed status counts as no changes.
        return status.ok() && !status.out().isBlank();
    }

    /**
     * The checked-out branch, empty when HEAD is detached, null on failure.
     */
    public String getCurrentBranch() {
        // --show-current prints nothing for a detached HEAD, which gives the empty string callers
        // treat as no branch.
        Result branch = git(null, "branch", "--show-current");
        return branch.ok() ? branch.out().trim() : null;
    }

    public List<String> getAllBranches() {
        // If git fails, its Result has empty output, so the list comes back empty rather than
        // null.
        return git(null, "branch", "--format=%(refname:short)").out().lines().toList();
    }

    public boolean switchToBranch(String branchName) {
        return git(null, "switch", branchName).ok();
    }

    public boolean isInitialized() {
        // Exit code 0 means git found a repository. The ceiling set in git() keeps a repository in
        // a parent folder from counting.
        return git(null, "rev-parse", "--git-dir").ok();
    }

    public boolean hasMergeConflicts() {
        // Unmerged index entries exist only during an unfinished merge. Any output means
        // conflicts, and a failed ls-files gives empty output and false.
        return !git(null, "ls-files", "--unmerged").out().isBlank();
    }

    /**
     * Merges the checked-out session branch into master. A merge that cannot finish is aborted
     * and the session branch checked out again.
     */
    public MergeResult mergeToMaster() {
        String branch = getCurrentBranch();
        // A null branch (git failed) and an empty one (detached HEAD) are both refused before
        // master is checked out.
        if (branch == null || branch.isEmpty()) {
            return new MergeResult(false, false, "No branch is checked out");
        }
        if ("master".equals(branch)) {
            // Reported as success with nothing merged, since master cannot merge into itself.
            return new MergeResult(true, false, "Already on master");
        }
        if (!switchToBranch("master")) {
            return new MergeResult(false, false, "Could not check out master");
        }
        // The merge commit gets a fixed message, e.g. branch s1 gives "Merge session: s1".
        // --no-edit keeps git from opening an editor.
        Result merge = git(null, withIdentity("merge", "--no-edit", "-m", "Merge session: " + branch, branch));
        // Joins both streams, so the caller sees git's text whichever stream git wrote it to.
        String message = (merge.out() + merge.err()).trim();
        if (merge.ok()) {
            return new MergeResult(true, false, message);
        }
        // Conflicts must be read before the abort, because the abort clears the unmerged entries.
        boolean conflicts = hasMergeConflicts();
        git(null, "merge", "--abort");
        // Checks the session branch out again so play continues where it was.
        switchToBranch(branch);
        return new MergeResult(false, conflicts, message);
    }

    /**
     * Lines "[yyyy-MM-dd HH:mm:ss] hash8 - subject", newest first.
     */
    public List<String> getCommitHistory(int maxCount) {
        // Each line takes CommitInfo's date, its 8-character short hash and the subject.
        return log(maxCount, "HEAD").stream()
                .map(c -> "[" + c.getDate() + "] " + c.getShortHash() + " - " + c.getMessage()).toList();
    }

    public List<CommitInfo> getDetailedCommitHistory(int maxCount) {
        String branch = getCurrentBranch();
        // A detached HEAD or a failed lookup falls back to HEAD, which still shows the history of
        // what is checked out.
        return log(maxCount, branch == null || branch.isEmpty() ? "HEAD" : branch);
    }

    public List<CommitInfo> getAllCommitHistory(int maxCount) {
        // --branches walks every local branch, and --source records which branch reached each
        // commit.
        return log(maxCount, "--branches");
    }

    /**
     * Commits reachable from rev, newest first, with the branch each was reached from.
     */
    private List<CommitInfo> log(int maxCount, String rev) {
        // Fields are split by the 0x1f unit separator: %H hash, %P space-separated parents, %an
        // author, %cd local date, %S source, %s subject. The trailing "--" makes rev read as a
        // revision even if a file has the same name.
        Result log = git(null, "log", "--date-order", "--source", "-n", String.valueOf(maxCount),
                "--date=format-local:%Y-%m-%d %H:%M:%S", "--format=%H%x1f%P%x1f%an%x1f%cd%x1f%S%x1f%s", rev, "--");
        List<CommitInfo> commits = new ArrayList<>();
        for (String line : log.out().split("\n")) {
            // The limit of 6 keeps the subject whole even if it contains the separator. Short
            // lines are dropped, such as the single empty string that empty output splits into.
            String[] f = line.split("\u001f", 6);
            if (f.length == 6) {
                // The constructor order (hash, subject, author, date, parents, source) differs
                // from the format order. A root commit has an empty %P, which gives an empty
                // parent list.
                commits.add(new CommitInfo(f[0], f[5], f[2], f[3],
                        f[1].isEmpty() ? List.of() : List.of(f[1].split(" ")), f[4]));
            }
        }
        return commits;
    }

    public GitStatusInfo getDetailedStatus() {
        GitStatusInfo info = new GitStatusInfo();
        // Each porcelain line is two status letters XY, a space, then the path. Lines shorter than
        // 4 characters hold no path and are skipped.
        for (String line : git(null, "status", "--porcelain").out().split("\n")) {
            if (line.length() < 4) {
                continue;
            }
            String file = line.substring(3);
            if (line.startsWith("??")) {
                info.untrackedFiles.add(file);
            } else {
                // X is the index column and Y the worktree column, so an "MM" file goes into both
                // lists. getTotalChangedFiles counts it once.
                if (line.charAt(0) != ' ') info.stagedFiles.add(file);
                if (line.charAt(1) != ' ') info.unstagedFiles.add(file);
            }
        }
        return info;
    }

    public void resetToLastCommit() throws IOException {
        // Resets the index and tracked files to HEAD. Untracked files stay, unlike in
        // checkoutCommit.
        if (!git(null, "reset", "-q", "--hard", "HEAD").ok()) {
            throw new IOException("Failed to reset world " + worldName + " to its last commit");
        }
        LOGGER.warn("Reset world '{}' to last commit - All uncommitted changes discarded", worldName);
    }

    /**
     * Resets the current branch to its merge base with master, else to its first commit.
     */
    public void rollbackToBranchStart() throws IOException {
        // merge-base fails or prints nothing when master is missing or shares no history with this
        // branch.
        Result base = git(null, "merge-base", "master", "HEAD");
        String target = base.ok() ? base.out().trim() : "";
        if (target.isEmpty()) {
            // rev-list lists roots newest first, so the last one is the oldest. A failed rev-list
            // splits into one empty string, which leaves target empty for the check below.
            String[] roots = git(null, "rev-list", "--max-parents=0", "HEAD").out().trim().split("\n");
            target = roots[roots.length - 1];
        }
        if (target.isEmpty() || !git(null, "reset", "-q", "--hard", target).ok()) {
            throw new IOException("Failed to roll back world " + worldName + " to its branch start");
        }
        LOGGER.info("Rolled back world '{}' to {}", worldName, target);
    }

    /**
     * Makes the world's files those of the commit; uncommitted changes are lost.
     */
    public boolean checkoutCommit(String commitHash) {
        // read-tree sets index and files to the commit but leaves the branch, so later commits stay on it.
        if (!git(null, "read-tree", "-u", "--reset", commitHash).ok()) {
            return false;
        }
        // clean -f -d removes untracked files and folders that the commit lacks. Each exclusion is
        // added with -e, so matching files such as session.lock are kept.
        List<String> clean = new ArrayList<>(List.of("clean", "-f", "-d", "-q"));
        for (String pattern : patterns(Config.excludedFiles)) {
            clean.add("-e");
            clean.add(pattern);
        }
        return git(null, clean.toArray(String[]::new)).ok();
    }

    /**
     * Adds the remote, or points an existing one at the URL.
     */
    public boolean addRemote(String remoteName, String remoteUrl) {
        // remote add fails when the name already exists, and set-url then repoints that remote.
        // True when either call succeeds.
        return git(null, "remote", "add", remoteName, remoteUrl).ok()
                || git(null, "remote", "set-url", remoteName, remoteUrl).ok();
    }

    /**
     * Fetches the branch and merges it; a merge that fails is aborted, leaving the world as it was.
     */
    public boolean pullFromRemote(String remoteName, String branchName, String authToken) {
        // Only fetch gets the header, because the merge below is local.
        if (!git(authHeader(remoteName, authToken), "fetch", "-q", remoteName, branchName).ok()) {
            return false;
        }
        // FETCH_HEAD is the branch just fetched. The identity prefix lets git make a merge commit
        // even when no user is set.
        if (git(null, withIdentity("merge", "-q", "--no-edit", "FETCH_HEAD")).ok()) {
            return true;
        }
        // Undoes a merge left half-done by conflicts. If the merge never started, the abort fails
        // and changes nothing.
        git(null, "merge", "--abort");
        return false;
    }

    public boolean pushToRemote(String remoteName, String branchName, String authToken) {
        // Pushes the local branch of the same name. Without a token, or for a non-HTTPS remote, no
        // header is added.
        return git(authHeader(remoteName, authToken), "push", "-q", remoteName, branchName).ok();
    }

    /**
     * Sets the global identity from the signed-in GitHub account.
     */
    public boolean configureGitUserFromGitHub(GitHubAuthManager authManager) {
        if (authManager == null || !authManager.isAuthenticated()) {
            return false;
        }
        try {
            GitHubApiClient.UserInfo user = new GitHubApiClient(authManager.getToken()).getCurrentUser();
            if (user == null || user.login == null) {
                return false;
            }
            // Only the login is required. An empty name falls back to the login.
            String name = user.name == null || user.name.isBlank() ? user.login : user.name;
            String email = user.email == null || user.email.isBlank()
                    ? (user.id == null ? "" : user.id + "+") + user.login + "@users.noreply.github.com" : user.email;
            // If setting the name fails, && skips the email.
            return git(null, "config", "--global", "user.name", name).ok()
                    && git(null, "config", "--global", "user.email", email).ok();
        } catch (IOException | InterruptedException e) {
            LOGGER.error("Failed to look up GitHub user: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Sets whichever of the global user.name / user.email is missing from the system user.
     */
    public boolean configureGitUserFromSystem() {
        // "player" is used only when the property is unset.
        String user = System.getProperty("user.name", "player").trim();
        // Reading an unset key exits non-zero, so an existing value is kept and only a missing one
        // is written.
        boolean ok = git(null, "config", "--global", "user.name").ok()
                || git(null, "config", "--global", "user.name", user).ok();
        // Whitespace runs become dots, so "Jo Ann" gives Jo.Ann@localhost. The email step runs
        // even when the name step failed, and both must succeed for true.
        return (git(null, "config", "--global", "user.email").ok()
                || git(null, "config", "--global", "user.email", user.replaceAll("\\s+", ".") + "@localhost").ok()) && ok;
    }

    /**
     * Stages all but Config.excludedFiles, then Config.forceIncludeFiles even when ignored.
     */
    private void stage() {
        // -A also stages deletions, not just new and changed files.
        List<String> add = new ArrayList<>(List.of("add", "-A", "--", "."));
        add.addAll(specs(":(exclude,glob)", Config.excludedFiles));
        git(null, add.toArray(String[]::new));
        // Each forced add runs as its own later call, so the exclusion pathspecs and ignore rules
        // do not drop these files.
        for (String spec : specs(":(glob)", Config.forceIncludeFiles)) {
            git(null, "add", "-f", "--", spec);
        }
    }

    /**
     * Prefixes the mod's identity for whichever of user.name / user.email git has no value for.
     */
    private String[] withIdentity(String... args) {
        List<String> command = new ArrayList<>();
        // git config exits non-zero when no level sets the key. Only a missing value gets the -c
        // override, so an existing identity wins.
        if (!git(null, "config", "user.name").ok()) {
            command.addAll(List.of("-c", "user.name=Git Worlds"));
        }
        if (!git(null, "config", "user.email").ok()) {
            command.addAll(List.of("-c", "user.email=gitworlds@mod.local"));
        }
        // -c options must come before the subcommand, which is why they are placed first.
        command.addAll(List.of(args));
        return command.toArray(String[]::new);
    }

    /**
     * The header that hands the token to git, for HTTPS remotes only.
     */
    private String authHeader(String remoteName, String token) {
        // A failed lookup gives an empty URL, which fails the https check, so no header is made.
        String url = git(null, "remote", "get-url", remoteName).out().trim().toLowerCase(Locale.ROOT);
        if (token == null || token.isBlank() || !url.startsWith("https://")) {
            return null;
        }
        // Basic credentials with the fixed user x-access-token and the trimmed token as the
        // password.
        byte[] credentials = ("x-access-token:" + token.trim()).getBytes(StandardCharsets.UTF_8);
        return "Authorization: Basic " + Base64.getEncoder().encodeToString(credentials);
    }

    private static List<String> patterns(List<String> patterns) {
        // A null config list reads as empty.
        return Objects.requireNonNullElse(patterns, List.of());
    }

    /**
     * Pathspecs read like .gitignore lines: without an inner "/" a pattern matches at any depth,
     * and a trailing "/" takes the whole folder.
     */
    private static List<String> specs(String magic, List<String> patterns) {
        List<String> specs = new ArrayList<>();
        for (String pattern : patterns(patterns)) {
            boolean folder = pattern.endsWith("/");
            boolean anchored = pattern.substring(0, pattern.length() - (folder ? 1 : 0)).contains("/");
            specs.add(magic + (anchored ? "" : "**/") + pattern + (folder ? "**" : ""));
        }
        return specs;
    }

    /**
     * Runs git in the world folder. An auth header goes through git's environment, so it is in
     * neither the arguments, the repository config nor the log.
     */
    private Result git(String authHeader, String... args) {
        if (Config.logGitCommands) {
            LOGGER.info("[{}] git {}", worldName, String.join(" ", args));
        }
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(workingDirectory.toFile());
        var env = builder.environment();
        // No credential prompt may block the game, and no repository above the world folder is used.
        env.put("GIT_TERMINAL_PROMPT", "0");
        // With the parent as ceiling, git looks for a repository only in the world folder itself.
        // A root path has no parent and gets no ceiling.
        Path parent = workingDirectory.toAbsolutePath().getParent();
        if (parent != null) {
            env.put("GIT_CEILING_DIRECTORIES", parent.toString());
        }
        if (authHeader != null) {
            // These three variables add one config entry for this process only, which puts the
            // header on its HTTP requests.
            env.put("GIT_CONFIG_COUNT", "1");
            env.put("GIT_CONFIG_KEY_0", "http.extraHeader");
            env.put("GIT_CONFIG_VALUE_0", authHeader);
        }
        try {
            Process process = builder.start();
            // Closing stdin means any read by git ends at once instead of waiting.
            process.getOutputStream().close();
            // stderr is drained on another thread while stdout is read here. Reading them one
            // after the other could stall once git fills the unread pipe.
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> {
                try {
                    return new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    return e.getMessage();
                }
            });
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // waitFor runs after stdout reaches its end, and join then waits for the stderr text.
            Result result = new Result(process.waitFor(), out, err.join());
            if (!result.ok()) {
                LOGGER.debug("git {} failed ({}): {}", args[0], result.code(), result.err().trim());
            }
            return result;
        } catch (IOException e) {
            LOGGER.error("Failed to run git for world: {}", worldName, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees it.
            Thread.currentThread().interrupt();
        }
        // Both failure paths return code -1 with empty texts, so callers see a plain failure
        // instead of an exception.
        return new Result(-1, "", "");
    }

    private record Result(int code, String out, String err) {
        boolean ok() { return code == 0; }
    }

    /**
     * conflicts is true only for a failed merge that had unmerged files before its abort. message
     * holds git's text or a short reason.
     */
    public static class MergeResult {
        private final boolean success;
        private final boolean conflicts;
        private final String message;

        public MergeResult(boolean success, boolean conflicts, String message) {
            this.success = success;
            this.conflicts = conflicts;
            this.message = message;
        }

        public boolean isSuccess() { return success; }
        public boolean hasConflicts() { return conflicts; }
        public String getMessage() { return message; }
    }

    /**
     * One commit as the history screens show it; the date is "yyyy-MM-dd HH:mm:ss".
     */
    public static class CommitInfo {
        private final String hash;
        private final String message;
        private final String authorName;
        private final String date;
        private final List<String> parentHashes;
        private final String branch;

        public CommitInfo(String hash, String message, String authorName, String date,
                          List<String> parentHashes, String branch) {
            this.hash = hash;
            this.message = message;
            this.authorName = authorName;
            this.date = date;
            this.parentHashes = parentHashes;
            this.branch = branch;
        }

        public String getHash() { return hash; }
        /**
         * At most 8 characters, so a shorter hash comes back whole instead of throwing.
         */
        public String getShortHash() { return hash.substring(0, Math.min(8, hash.length())); }
        public String getMessage() { return message; }
        public String getAuthorName() { return authorName; }
        public String getDate() { return date; }
        public List<String> getParentHashes() { return parentHashes; }
        public String getBranch() { return branch; }
    }

    /**
     * Filled by getDetailedStatus. The getters return the lists themselves, not copies.
     */
    public static class GitStatusInfo {
        private final List<String> stagedFiles = new ArrayList<>();
        private final List<String> unstagedFiles = new ArrayList<>();
        private final List<String> untrackedFiles = new ArrayList<>();

        public List<String> getStagedFiles() { return stagedFiles; }
        public List<String> getUnstagedFiles() { return unstagedFiles; }
        public List<String> getUntrackedFiles() { return untrackedFiles; }

        public int getTotalChangedFiles() {
            // distinct() counts a file that is both staged and unstaged once.
            return (int) Stream.of(stagedFiles, unstagedFiles, untrackedFiles).flatMap(List::stream).distinct().count();
        }

        public boolean isClean() { return getTotalChangedFiles() == 0; }
    }
}
