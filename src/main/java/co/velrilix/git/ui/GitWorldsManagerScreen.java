/*
 * Lists every world under the game's saves folder that holds a .git entry, and lets the user open
 * a history or status screen for each one. init builds a read-only GitHub label, the scrolling
 * list and the Back and Refresh buttons, then fills the list by scanning the disk; Refresh repeats
 * that scan. Rows gate their actions on GitHub authentication, which they look up through the
 * static getAuthManager, and they send unauthenticated users to a token prompt. render draws the
 * list first, then the widgets, then all text on top. It reads the global Git user name and email
 * once, on the first frame.
 */
package co.velrilix.git.ui;

import co.velrilix.git.GitWorldsTokenPromptScreen;
import co.velrilix.git.core.GitWorldsManager;
import co.velrilix.git.github.GitHubAuthManager;
import co.velrilix.git.worlds;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Git Worlds Manager UI - Main interface for managing Git repositories for Minecraft worlds
 */
public class GitWorldsManagerScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private final Screen parentScreen;
    private GitWorldList worldList;
    private Button backButton;
    private Button refreshButton;
    
    // GitHub user profile cache
    private String githubUsername;
    /**
     * Filled only by getGitHubUserDisplayText from the auth manager's current username.
     * profileLoaded stops that lookup from repeating once a non-blank name has been stored.
     */
    private String githubDisplayName;
    private boolean profileLoaded = false;
    
    // Git user info cache
    private String gitUsername;
    /**
     * Set after the first git config lookup even when that lookup yields nothing, so the
     * subprocesses are not started again on later frames.
     */
    private boolean gitUserLoaded = false;
    
    public GitWorldsManagerScreen(Screen parentScreen) {
        super(Component.literal("Git Worlds Manager"));
        this.parentScreen = parentScreen;
    }
    
    @Override
    protected void init() {
        // Create GitHub user button with dynamic positioning
        String githubUserText = getGitHubUserDisplayText();
        // The label width is the text width plus 20, clamped to 150..300. A 100 px text gives 150,
        // a 200 px text gives 220, and a 400 px text gives 300.
        int buttonWidth = Math.min(300, Math.max(150, this.font.width(githubUserText) + 20));
        
        Button githubUserButton = Button.builder(Component.literal(githubUserText), button -> {
            // Non-functional display button
        })
        .bounds(10, 30, buttonWidth, 20)
        .build();
        
        // Make it non-functional
        githubUserButton.active = false;
        this.addRenderableWidget(githubUserButton);
        
        LOGGER.info("Created GitHub user button: '{}' at (10, 30) with width {}", githubUserText, buttonWidth);
        
        // Create the World List
        this.worldList = new GitWorldList(this.minecraft, this.width, this.height - 64, 60, 36);
        // Registered with addWidget rather than addRenderableWidget, so the list receives input
        // but is not in renderables. render therefore draws it explicitly before the loop over
        // renderables.
        this.addWidget(this.worldList);
        
        // Bottom buttons
        this.backButton = Button.builder(Component.literal("Back"), button -> {
            this.minecraft.setScreen(this.parentScreen);
        })
        .bounds(this.width / 2 - 100, this.height - 28, 95, 20)
        .build();
        this.addRenderableWidget(this.backButton);
        
        this.refreshButton = Button.builder(Component.literal("Refresh"), button -> {
            this.refreshWorldList();
        })
        .bounds(this.width / 2 + 5, this.height - 28, 95, 20)
        .build();
        this.addRenderableWidget(this.refreshButton);
        
        // Initial refresh
        this.refreshWorldList();
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background
        graphics.fill(0, 0, this.width, this.height, 0x88000000);
        
        // Render world list first
        this.worldList.render(graphics, mouseX, mouseY, partialTick);
        
        // Render all widgets (buttons) before text elements
        for (Renderable widget : this.renderables) {
            // The renderables are drawn by hand instead of through super.render. This keeps the
            // list underneath the buttons and lets the text drawn afterwards sit above both.
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
        
        // Now render text elements AFTER widgets (so they appear on top)
        // Draw title
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 8, 0xFFFFFF);
        
        // GitHub user info text
        this.renderUserInfo(graphics);
        
        // Status text
        String statusText = String.format("Git Worlds: %d managed worlds", 
            this.worldList.children().size());
        // The count is the number of rows the last scan added, so it changes only after init or
        // Refresh.
        graphics.drawCenteredString(this.font, statusText, this.width / 2, 40, 0xAAAAAA);
    }
    
    private String getAuthenticationStatusText() {
        try {
            GitHubAuthManager authManager = getAuthManager();
            
            if (!authManager.isAuthenticated()) {
                return "GitHub: Not authenticated";
            }
            
            String username = authManager.getCurrentUsername();
            return "GitHub: Logged in as " + (username != null ? username : "Unknown User");
        } catch (Exception e) {
            LOGGER.warn("Failed to get authentication status: {}", e.getMessage());
            return "GitHub: Status unknown";
        }
    }
    
    private boolean isAuthenticated() {
        try {
            GitHubAuthManager authManager = getAuthManager();
            return authManager.isAuthenticated();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Builds the text for the header label. The username is requested on each call until a
     * non-blank name is cached, and never afterwards. An authenticated user with no name yet sees
     * "Loading...", and any exception from the auth manager yields "GitHub: Error". Because the
     * button is built in init, the label text changes only when init runs again.
     */
    private String getGitHubUserDisplayText() {
        try {
            GitHubAuthManager authManager = getAuthManager();
            
            // Fetch profile if authenticated and not already loaded
            if (authManager.isAuthenticated() && !profileLoaded) {
                try {
                    String currentUser = authManager.getCurrentUsername();
                    if (currentUser != null && !currentUser.trim().isEmpty()) {
                        this.githubUsername = currentUser.trim();
                        this.githubDisplayName = currentUser.trim(); // GitHub username serves as both
                        this.profileLoaded = true;
                        LOGGER.info("Loaded GitHub username: {}", this.githubUsername);
                    }
                } catch (Exception e) {
                    LOGGER.warn("Failed to get GitHub username: {}", e.getMessage());
                }
            }
            
            // Display GitHub username
            if (!authManager.isAuthenticated()) {
                return "GitHub: Not signed in";
            } else if (this.githubUsername == null || this.githubUsername.isEmpty()) {
                return "GitHub: Loading...";
            } else {
                return "GitHub: " + this.githubUsername;
            }
        } catch (Exception e) {
            LOGGER.error("Failed to get user info: {}", e.getMessage(), e);
            return "GitHub: Error";
        }
    }
    
    /**
     * Draws the Git identity commits will carry, read from the global config on the first frame.
     */
    private void renderUserInfo(GuiGraphics graphics) {
        if (!this.gitUserLoaded) {
            String[] gitUser = getGitUserFromConfig();
            // The pair is formatted as name, space, then the email in angle brackets. A null
            // result leaves gitUsername null, which is shown as "Not configured".
            this.gitUsername = gitUser != null ? gitUser[0] + " <" + gitUser[1] + ">" : null;
            this.gitUserLoaded = true;
        }
        String gitUserText = "Git user: " + (this.gitUsername != null ? this.gitUsername : "Not configured");
        // Right-aligned with a 10 px margin at y 36, level with the GitHub label button on the
        // left, which spans y 30 to 50.
        graphics.drawString(this.font, gitUserText, this.width - this.font.width(gitUserText) - 10, 36, 0xAAAAAA);
    }
    
    /**
     * Runs git config --global twice, once for user.name and once for user.email. It reads one
     * line of each output, then waits up to 10 seconds for each process. It returns the trimmed
     * pair only when both processes finish in time with exit code 0 and both lines exist; an unset
     * key, a timeout or an exception gives null.
     */
    private String[] getGitUserFromConfig() {
        try {
            Process nameProcess = new ProcessBuilder("git", "config", "--global", "user.name").start();
            BufferedReader nameReader = new BufferedReader(new InputStreamReader(nameProcess.getInputStream()));
            // readLine blocks until git prints a line or closes its output, so the name is read
            // before the email process is started.
            String name = nameReader.readLine();
            
            Process emailProcess = new ProcessBuilder("git", "config", "--global", "user.email").start();
            BufferedReader emailReader = new BufferedReader(new InputStreamReader(emailProcess.getInputStream()));
            String email = emailReader.readLine();
            
            // git config exits non-zero when the key is unset, and this check turns that into a
            // null result.
            if (nameProcess.waitFor(10, TimeUnit.SECONDS) && nameProcess.exitValue() == 0 &&
                emailProcess.waitFor(10, TimeUnit.SECONDS) && emailProcess.exitValue() == 0 &&
                name != null && email != null) {
                return new String[]{name.trim(), email.trim()};
            }
        } catch (Exception e) {
            LOGGER.error("Failed to get Git user from config: {}", e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Rebuilds the list from disk. Entries are cleared first so repeated refreshes do not
     * duplicate rows, and each direct subdirectory of saves that contains a .git file or folder
     * then becomes one row. Exceptions are logged and leave in place whatever rows were added
     * before the failure.
     */
    private void refreshWorldList() {
        try {
            // Clear existing entries
            this.worldList.clearWorldEntries();
            
            // Scan for worlds with .git directories
            File savesDir = new File(this.minecraft.gameDirectory, "saves");
            if (savesDir.exists() && savesDir.isDirectory()) {
                for (File worldDir : savesDir.listFiles()) {
                    if (worldDir.isDirectory()) {
                        Path worldPath = worldDir.toPath();
                        Path gitDir = worldPath.resolve(".git");
                        
                        // exists() is true for a .git file as well as a .git directory, so both
                        // count as repositories.
                        if (gitDir.toFile().exists()) {
                            // This is a Git repository
                            this.worldList.addWorldEntry(new GitWorldEntry(worldDir.getName(), worldPath));
                        }
                    }
                }
            }
            
            LOGGER.debug("Refreshed Git Worlds list: {} worlds found", this.worldList.children().size());
        } catch (Exception e) {
            LOGGER.error("Failed to refresh Git Worlds list: {}", e.getMessage(), e);
        }
    }
    
    
    /**
     * Prefers the shared manager's auth instance. When the global manager is null, each call
     * returns a newly constructed GitHubAuthManager, so nothing cached on such an instance carries
     * over between calls.
     */
    public static GitHubAuthManager getAuthManager() {
        GitWorldsManager manager = worlds.getGitWorldsManager();
        if (manager != null) {
            return manager.getAuthManager();
        }
        return new GitHubAuthManager();
    }
    
    /**
     * Custom list for displaying Git worlds
     */
    private class GitWorldList extends ObjectSelectionList<GitWorldEntry> {
        
        public GitWorldList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
            super(minecraft, width, height, y, itemHeight);
        }
        
        /**
         * These wrappers let the outer screen add and clear rows on the list.
         */
        public void addWorldEntry(GitWorldEntry entry) {
            super.addEntry(entry);
        }
        
        public void clearWorldEntries() {
            super.clearEntries();
        }
    }
    
    /**
     * Individual entry in the Git worlds list
     */
    private class GitWorldEntry extends ObjectSelectionList.Entry<GitWorldEntry> {
        
        private final String worldName;
        private final Path worldPath;
        private final Button historyButton;
        private final Button statusButton;
        
        /**
         * Authentication is checked once here to decide whether the buttons start active. The
         * click handlers check again at click time and open the token prompt if the token is no
         * longer present.
         */
        public GitWorldEntry(String worldName, Path worldPath) {
            this.worldName = worldName;
            this.worldPath = worldPath;
            
            // Check if user has GitHub token for enabling buttons
            boolean hasToken = false;
            try {
                GitHubAuthManager authManager = GitWorldsManagerScreen.getAuthManager();
                hasToken = authManager.isAuthenticated();
            } catch (Exception e) {
                LOGGER.warn("Failed to check GitHub authentication status: {}", e.getMessage());
            }
            
            // Create buttons with proper click handlers and enable/disable based on token
            this.historyButton = Button.builder(Component.literal("History"), button -> {
                // Always attempt the operation - let the method decide what to show
                if (hasGitHubToken()) {
                    openWorldHistory();
                } else {
                    showTokenRequiredMessage();
                }
            })
            .bounds(0, 0, 60, 20)
            .build();
            // Both buttons are built at 0,0 because render moves them to the row's position on
            // every frame.
            historyButton.active = hasToken; // Enable only if token exists
            
            this.statusButton = Button.builder(Component.literal("Status"), button -> {
                // Always attempt the operation - let the method decide what to show
                if (hasGitHubToken()) {
                    showWorldStatus();
                } else {
                    showTokenRequiredMessage();
                }
            })
            .bounds(0, 0, 60, 20)
            .build();
            statusButton.active = hasToken; // Enable only if token exists
        }
        
        @Override
        public void render(GuiGraphics graphics, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
            // Clean, simple rendering - just text first, then widgets
            // World name - simple text without any backgrounds or effects
            graphics.drawString(
                GitWorldsManagerScreen.this.font,
                this.worldName,
                x + 5,
                y + 5,
                0xFFFFFF
            );
            
            // Repository path - simple text
            String pathText = this.worldPath.toString();
            // Long paths keep their last 47 characters behind "...", so the text is exactly 50
            // characters; a 60-character path loses its first 13.
            if (pathText.length() > 50) {
                pathText = "..." + pathText.substring(pathText.length() - 47);
            }
            graphics.drawString(
                GitWorldsManagerScreen.this.font,
                pathText,
                x + 5,
                y + 17,
                0xAAAAAA
            );
            
            // Render buttons explicitly
            this.historyButton.setX(x + entryWidth - 130);  // Set button position
            this.historyButton.setY(y + 2);                 // Set button position  
            this.historyButton.render(graphics, mouseX, mouseY, partialTick);
            
            this.statusButton.setX(x + entryWidth - 65);    // Set button position
            this.statusButton.setY(y + 2);                  // Set button position
            this.statusButton.render(graphics, mouseX, mouseY, partialTick);
        }
        
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Handle button clicks and return true to prevent the event from bubbling up
            if (historyButton.mouseClicked(mouseX, mouseY, button)) {
                return true; // Button was clicked, don't process further
            }
            if (statusButton.mouseClicked(mouseX, mouseY, button)) {
                return true; // Button was clicked, don't process further
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
        
        /**
         * Check if user has a GitHub personal access token configured
         */
        private boolean hasGitHubToken() {
            try {
                GitHubAuthManager authManager = GitWorldsManagerScreen.getAuthManager();
                return authManager.isAuthenticated(); // isAuthenticated() means we have a token
            } catch (Exception e) {
                LOGGER.warn("Failed to check GitHub authentication: {}", e.getMessage());
                return false;
            }
        }
        
        /**
         * Show message asking user to configure GitHub token and redirect to token setup
         */
        private void showTokenRequiredMessage() {
            // If building or showing the prompt throws, the error is logged. When a player is in
            // the world, a chat line then stands in for the prompt.
            LOGGER.info("GitHub token required for this operation. Redirecting to token setup.");
            // Redirect to GitHub token setup screen
            try {
                GitWorldsTokenPromptScreen tokenScreen = new GitWorldsTokenPromptScreen(GitWorldsManagerScreen.this);
                GitWorldsManagerScreen.this.minecraft.setScreen(tokenScreen);
            } catch (Exception e) {
                LOGGER.error("Failed to open token setup screen: {}", e.getMessage(), e);
                // Show error in player chat as fallback
                if (GitWorldsManagerScreen.this.minecraft.player != null) {
                    GitWorldsManagerScreen.this.minecraft.player.displayClientMessage(
                        Component.literal("GitHub token required! Please configure in mod settings."), false);
                }
            }
        }
        
        /**
         * The commit graph gets this screen as its parent, along with the world's path and folder
         * name. On an exception the error is logged and this screen stays open.
         */
        private void openWorldHistory() {
            try {
                // Open the commit graph screen for this world
                CommitGraphScreen graphScreen = new CommitGraphScreen(
                    GitWorldsManagerScreen.this, 
                    this.worldPath, 
                    this.worldName
                );
                GitWorldsManagerScreen.this.minecraft.setScreen(graphScreen);
            } catch (Exception e) {
                LOGGER.error("Failed to open history for world '{}': {}", this.worldName, e.getMessage(), e);
            }
        }
        
        /**
         * StatusScreen takes the name before the path, the reverse of the CommitGraphScreen
         * constructor above. On an exception the error is logged and this screen stays open.
         */
        private void showWorldStatus() {
            try {
                // Open the Git status screen for this world
                StatusScreen statusScreen = new StatusScreen(
                    GitWorldsManagerScreen.this, 
                    this.worldName, 
                    this.worldPath
                );
                GitWorldsManagerScreen.this.minecraft.setScreen(statusScreen);
                LOGGER.debug("Opening status screen for world: {}", this.worldName);
            } catch (Exception e) {
                LOGGER.error("Failed to show status for world '{}': {}", this.worldName, e.getMessage(), e);
            }
        }
        
        
        @Override
        public Component getNarration() {
            // Narration reads out the world's folder name.
            return Component.literal("Git World: " + this.worldName);
        }
    }
}
