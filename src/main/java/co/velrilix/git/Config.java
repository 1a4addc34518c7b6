/*
 * Declares the mod's settings on a NeoForge ModConfigSpec builder and copies their values into
 * plain static fields whenever a config event arrives. Each public spec constant is defined in
 * turn on the shared BUILDER, and SPEC is built from all of them at the end. onLoad reads every
 * spec value and fills the runtime fields and their aliases. Along the way it turns the snapshot
 * interval text into a Duration, resolves the token path's %appdata% placeholder and makes
 * immutable copies of the pattern lists. Until the first event, the runtime fields hold Java
 * defaults: null, false or 0.
 */
package co.velrilix.git;

import java.time.Duration;
import java.util.List;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = "gitworlds")
public class Config {

    /**
     * Every define call below registers its key on this one builder, so all definitions must run
     * before SPEC is built.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // Session management settings
    public static final ModConfigSpec.ConfigValue<String> SNAP_INTERVAL = BUILDER
            .comment("Auto-commit interval in minutes. Set to 0 to disable auto-commits.")
            .define("snapInterval", "10");

    public static final ModConfigSpec.ConfigValue<String> BRANCH_TEMPLATE = BUILDER
            .comment("Template for branch naming. Variables: {player_id}, {datetime}, {world_name}")
            .define("branchTemplate", "{player_id}-{datetime}");

    public static final ModConfigSpec.ConfigValue<String> COMMIT_TEMPLATE = BUILDER
            .comment("Template for snapshot commit messages. Variables: {index}, {time}")
            .define("commitTemplate", "snap-{index}-{time}");

    // GitHub integration settings
    public static final ModConfigSpec.EnumValue<RepositoryPrivacy> GITHUB_PRIVACY = BUILDER
            .comment("Repository privacy setting for GitHub integration")
            .defineEnum("githubPrivacy", RepositoryPrivacy.PRIVATE);

    /**
     * The default keeps a literal %appdata% placeholder; onLoad and getGithubTokenPath each swap
     * it for a real directory.
     */
    public static final ModConfigSpec.ConfigValue<String> GITHUB_TOKEN_PATH = BUILDER
            .comment("Path to store encrypted GitHub Personal Access Token")
            .define("githubTokenPath", "%appdata%/gitworlds/token.dat");

    public static final ModConfigSpec.BooleanValue AUTO_GITHUB_SYNC = BUILDER
            .comment("Automatically sync to GitHub on commits")
            .define("autoGithubSync", true);

    public static final ModConfigSpec.BooleanValue AUTO_PUBLISH_REPOS = BUILDER
            .comment("Automatically create GitHub repositories for new worlds")
            .define("autoPublishRepos", false);

    public static final ModConfigSpec.BooleanValue AUTO_SYNC_ON_SESSION_START = BUILDER
            .comment("Automatically sync from remote repository when starting a session")
            .define("autoSyncOnSessionStart", true);

    public static final ModConfigSpec.BooleanValue AUTO_SYNC_ON_SESSION_END = BUILDER
            .comment("Automatically sync to remote repository when ending a session")
            .define("autoSyncOnSessionEnd", true);

    public static final ModConfigSpec.ConfigValue<String> REPO_NAME_TEMPLATE = BUILDER
            .comment("Template for auto-generated repository names. Variables: {world_name}, {player_id}, {datetime}")
            .define("repoNameTemplate", "minecraft-world-{world_name}");

    // Session exit behavior
    public static final ModConfigSpec.EnumValue<ExitBehavior> ON_FORCE_QUIT = BUILDER
            .comment("Behavior when Minecraft exits unexpectedly")
            .defineEnum("onForceQuit", ExitBehavior.COMMIT_AND_MERGE);

    public static final ModConfigSpec.EnumValue<ExitBehavior> ON_SAVE_EXIT = BUILDER
            .comment("Behavior when player saves and exits normally")
            .defineEnum("onSaveExit", ExitBehavior.COMMIT_AND_MERGE);

    // UI and usability settings
    public static final ModConfigSpec.IntValue MAX_COMMIT_LIST = BUILDER
            .comment("Maximum number of commits to display in history UI")
            .defineInRange("maxCommitList", 10, 5, 50);

    // Development and debugging flags
    public static final ModConfigSpec.BooleanValue ENABLE_AGENT_PROCESS = BUILDER
            .comment("Enable standalone Git agent process for background operations")
            .define("enableAgentProcess", true);

    /**
     * The spec accepts only ports from 25000 to 26000; onLoad copies the result into both
     * agentPort and AGENT_PORT_VALUE.
     */
    public static final ModConfigSpec.IntValue AGENT_PORT = BUILDER
            .comment("Port for communication with Git agent process")
            .defineInRange("agentPort", 25777, 25000, 26000);

    public static final ModConfigSpec.BooleanValue ENABLE_DEBUG_LOGGING = BUILDER
            .comment("Enable verbose debug logging for Git operations")
            .define("enableDebugLogging", false);

    public static final ModConfigSpec.BooleanValue LOG_GIT_COMMANDS = BUILDER
            .comment("Log all Git commands executed by the mod")
            .define("logGitCommands", false);

    // File inclusion/exclusion settings
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXCLUDED_FILES = BUILDER
            .comment("List of file patterns to exclude from Git commits (glob patterns)")
            .defineListAllowEmpty("excludedFiles",
                List.of("*.tmp", "session.lock", "*.log"),
                Config::validateGlobPattern);

    /**
     * Entries in both pattern lists are checked one by one with validateGlobPattern, and an empty
     * list is allowed.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FORCE_INCLUDE_FILES = BUILDER
            .comment("List of file patterns to force include even if they match exclusions")
            .defineListAllowEmpty("forceIncludeFiles",
                List.of("level.dat", "level.dat_old"),
                Config::validateGlobPattern);

    /**
     * Static initializers run top to bottom, so this must stay after the last define; a value
     * defined below it would not be part of the built spec.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    // Runtime config values
    public static Duration snapInterval;
    /**
     * Each runtime field here is written only in onLoad, so readers see null, false or 0 until the
     * first config event.
     */
    public static String branchTemplate;
    public static String commitTemplate;
    public static RepositoryPrivacy githubPrivacy;
    public static String githubTokenPath;
    public static boolean autoGithubSync;
    public static boolean autoPublishRepos;
    public static boolean autoSyncOnSessionStart;
    public static boolean autoSyncOnSessionEnd;
    public static String repoNameTemplate;
    public static ExitBehavior onForceQuit;
    public static ExitBehavior onSaveExit;
    public static int maxCommitList;
    public static boolean enableAgentProcess;
    public static int agentPort;
    public static boolean enableDebugLogging;
    public static boolean logGitCommands;
    /**
     * Holds unmodifiable copies made in onLoad, so trying to change these lists throws
     * UnsupportedOperationException.
     */
    public static List<String> excludedFiles;
    public static List<String> forceIncludeFiles;

    // Aliases mirroring the agent and debug values above
    public static boolean AGENT_ENABLED;
    public static int AGENT_PORT_VALUE;
    public static boolean DEBUG_ENABLED;

    public enum RepositoryPrivacy {
        PRIVATE,
        PUBLIC
    }

    public enum ExitBehavior {
        COMMIT_ONLY,
        COMMIT_AND_MERGE,
        COMMIT_AND_PUSH,
        NO_ACTION
    }

    private static boolean validateGlobPattern(final Object obj) {
        if (obj instanceof String pattern) {
            try {
                // Basic validation - ensure pattern is not empty, has no parent references and is not absolute
                return !pattern.trim().isEmpty() &&
                       !pattern.contains("..") &&
                       !pattern.startsWith("/") &&
                       !pattern.startsWith("\\");
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Runs for each ModConfigEvent delivered to this subscriber and rebuilds every runtime field
     * from the spec, so a reload overwrites the earlier values in place.
     */
    @SubscribeEvent
    static void onLoad(final ModConfigEvent event) {
        // Session settings
        try {
            // Integer.parseInt does not trim, so ' 15' or '7.5' lands in the catch. Negative
            // numbers are clamped to zero, which isAutoCommitEnabled treats as off. For example,
            // '15' gives 15 minutes, '-3' gives zero and 'abc' gives 10 minutes.
            final var minutes = Integer.parseInt(SNAP_INTERVAL.get());
            snapInterval = Duration.ofMinutes(Math.max(0, minutes));
        } catch (NumberFormatException e) {
            snapInterval = Duration.ofMinutes(10);
        }

        branchTemplate = BRANCH_TEMPLATE.get();
        commitTemplate = COMMIT_TEMPLATE.get();

        // GitHub settings
        githubPrivacy = GITHUB_PRIVACY.get();
        var rawTokenPath = GITHUB_TOKEN_PATH.get();
        var appdataEnv = System.getenv("APPDATA");
        // Only the lower-case placeholder is replaced here, and only when APPDATA is set;
        // otherwise the raw path is kept and getGithubTokenPath resolves it later with its own
        // fallbacks. With APPDATA set to C:\Users\a\AppData\Roaming, the default becomes
        // C:\Users\a\AppData\Roaming/gitworlds/token.dat.
        githubTokenPath = appdataEnv != null ? rawTokenPath.replace("%appdata%", appdataEnv) : rawTokenPath;
        autoGithubSync = AUTO_GITHUB_SYNC.get();
        autoPublishRepos = AUTO_PUBLISH_REPOS.get();
        autoSyncOnSessionStart = AUTO_SYNC_ON_SESSION_START.get();
        autoSyncOnSessionEnd = AUTO_SYNC_ON_SESSION_END.get();
        repoNameTemplate = REPO_NAME_TEMPLATE.get();

        // Exit behavior
        onForceQuit = ON_FORCE_QUIT.get();
        onSaveExit = ON_SAVE_EXIT.get();

        // UI settings
        maxCommitList = MAX_COMMIT_LIST.get();

        // Development settings
        enableAgentProcess = ENABLE_AGENT_PROCESS.get();
        // Each alias is assigned right after the value it mirrors is read, so after every load
        // AGENT_ENABLED, AGENT_PORT_VALUE and DEBUG_ENABLED match their counterparts.
        agentPort = AGENT_PORT.get();
        AGENT_ENABLED = enableAgentProcess;
        AGENT_PORT_VALUE = agentPort;
        enableDebugLogging = ENABLE_DEBUG_LOGGING.get();
        DEBUG_ENABLED = enableDebugLogging;
        logGitCommands = LOG_GIT_COMMANDS.get();

        // File patterns
        excludedFiles = List.copyOf(EXCLUDED_FILES.get());
        forceIncludeFiles = List.copyOf(FORCE_INCLUDE_FILES.get());
    }

    /**
     * Gets the GitHub token path, substituting %APPDATA% with the actual path
     */
    public static String getGithubTokenPath() {
        // Starts from the value resolved in onLoad, which is null before the first load and so
        // sends the call into the fallback branch.
        var tokenPath = githubTokenPath;
        if (tokenPath == null || tokenPath.isBlank()) {
            // Fallback to spec value or default
            String specValue = null;
            // Any exception from reading the spec is ignored, which leaves the hard-coded default
            // as the path.
            try { specValue = GITHUB_TOKEN_PATH.get(); } catch (Exception ignored) {}
            if (specValue == null || specValue.isBlank()) {
                specValue = "%appdata%/gitworlds/token.dat"; // last-resort default
            }
            tokenPath = specValue;
        }

        // Replace %APPDATA% placeholder with actual APPDATA path
        if (tokenPath.toLowerCase().contains("%appdata%")) {
            String appDataPath = System.getenv("APPDATA");
            if (appDataPath == null || appDataPath.isBlank()) {
                // Fallback: try to get from user.home system property
                String userHome = System.getProperty("user.home");
                // If APPDATA is unset, a user.home of '/home/a' turns the default into
                // '/home/a/AppData/Roaming/gitworlds/token.dat'. With no home either, the
                // placeholder becomes empty and the default turns into '/gitworlds/token.dat'.
                if (userHome != null && !userHome.isBlank()) {
                    // Builds the usual Windows roaming folder from user.home, with forward slashes
                    // that every platform reads as separators.
                    appDataPath = userHome + "/AppData/Roaming";
                } else {
                    // Last resort: drop the placeholder
                    appDataPath = "";
                }
            }
            tokenPath = tokenPath.replace("%appdata%", appDataPath);
            tokenPath = tokenPath.replace("%APPDATA%", appDataPath);
        }

        return tokenPath;
    }

    /**
     * Checks if auto-commits are enabled based on snap interval
     */
    public static boolean isAutoCommitEnabled() {
        // Returns false before onLoad has run, and also when the interval was set to zero or a
        // negative number, since onLoad clamps those to zero.
        return snapInterval != null && !snapInterval.isZero();
    }
}
