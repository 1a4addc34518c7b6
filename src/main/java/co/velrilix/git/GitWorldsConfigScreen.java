/*
 * Shows a settings screen whose buttons sign in or out, open the token prompt, set the Git user
 * identity, open the config folder, open the worlds manager or go back to the parent screen. Auth
 * state comes from the auth manager of worlds.getGitWorldsManager(), or from a newly built
 * GitHubAuthManager when that returns null. refreshStatusAsync checks the account on a background
 * thread and writes authStatus and currentUser, which render reads every frame. Setting the Git
 * identity runs through CompletableFuture and ends with another status refresh.
 */
package co.velrilix.git;

import co.velrilix.git.github.GitHubAuthManager;
import co.velrilix.git.ui.GitWorldsManagerScreen;

import com.mojang.logging.LogUtils;

import java.awt.Desktop;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

public class GitWorldsConfigScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Screen parent;
    private Path configFile;
    /**
     * Written by background threads and read by render; volatile makes each write visible to the
     * render thread without locking.
     */
    private volatile String authStatus = "Checking...";
    private volatile String currentUser = null;
    /**
     * Assigned in init and null before that, which updateSignInButtonText checks for.
     */
    private Button signInButton;

    public GitWorldsConfigScreen(Screen parent) {
        super(Component.literal("Git Worlds Configuration"));
        this.parent = parent;
    }

    /**
     * When no manager exists, each call returns a separate new GitHubAuthManager, so repeated
     * auth() calls within one handler may use different instances.
     */
    private GitHubAuthManager auth() {
        var mgr = worlds.getGitWorldsManager();
        return mgr != null ? mgr.getAuthManager() : new GitHubAuthManager();
    }

    /**
     * Sets the status to 'Checking...' on the calling thread before starting the thread, so the
     * screen shows that text until the lookup finishes.
     */
    private void refreshStatusAsync() {
        authStatus = "Checking...";
        currentUser = null;
        updateSignInButtonText();

        // Do the authentication check in a background thread to avoid UI freezing
        new Thread(() -> {
            try {
                var authManager = auth();
                System.out.println("Auth manager created, checking authentication status: " + authManager.isAuthenticated());

                // Ask for username (one call)
                var user = authManager.getCurrentUsername();
                System.out.println("Retrieved username: " + user);

                // A non-blank username counts as signed in. A token with no username is reported
                // as failed validation, and no token at all as not signed in.
                if (user != null && !user.isBlank()) {
                    currentUser = user;
                    authStatus = "Signed in as " + user;
                } else if (authManager.isAuthenticated()) {
                    authStatus = "Token present, but validation failed";
                } else {
                    authStatus = "Not signed in";
                }

                // Update button text
                updateSignInButtonText();
            } catch (Throwable t) {
                System.err.println("GitHub status check failed: " + t.getMessage());
                t.printStackTrace();
                // Any Throwable, errors included, becomes the status text, so it appears on screen
                // in the failure color.
                authStatus = "Status check failed: " + t.getMessage();
                updateSignInButtonText();
            }
        }, "GitWorlds-AuthStatus").start();
    }

    /**
     * Runs each time the screen is opened or resized, rebuilding all widgets and starting a new
     * status check. Buttons stack 24 pixels apart from height/2 - 30, so at height 240 their tops
     * run from y=90 to y=234.
     */
    @Override
    protected void init() {
        // Config directory provider
        this.configFile = FMLPaths.CONFIGDIR.get().resolve("gitworlds-common.toml");

        int centerX = this.width / 2;
        int y = this.height / 2 - 30;

        // Create sign-in button with dynamic text
        this.signInButton = Button.builder(Component.literal(getSignInButtonText()), b -> {
            try {
                if (auth().isAuthenticated()) {
                    auth().logout();
                    authStatus = "Signed out";
                    currentUser = null;
                } else {
                    boolean ok = auth().authenticate();
                    if (ok) {
                        // Configure Git with GitHub account info
                        configureGitUserFromGitHub();
                        authStatus = "Signed in";
                    } else {
                        authStatus = "Sign-in failed (see logs)";
                    }
                }
                // Refresh the status asynchronously
                refreshStatusAsync();
                // By this point refreshStatusAsync has already replaced the status set above with
                // 'Checking...', and the background thread will overwrite it again.
                updateSignInButtonText();
            } catch (Throwable t) {
                authStatus = "Sign-in failed";
                updateSignInButtonText();
            }
        }).bounds(centerX - 100, y, 200, 20).build();
        this.addRenderableWidget(this.signInButton);

        // Sign out button
        this.addRenderableWidget(Button.builder(Component.literal("Sign out"), b -> {
            try {
                auth().logout();
                authStatus = "Signed out";
                currentUser = null;
                updateSignInButtonText();
            } catch (Throwable ignored) {}
        }).bounds(centerX - 100, y + 24, 200, 20).build());

        // Enter token button (manual PAT)
        this.addRenderableWidget(Button.builder(Component.literal("Enter GitHub token..."), b -> {
            // The prompt keeps this screen as its parent, so closing it returns here; init then
            // runs again and starts a fresh status check.
            Minecraft.getInstance().setScreen(new GitWorldsTokenPromptScreen(this));
        }).bounds(centerX - 100, y + 48, 200, 20).build());

        // Configure Git User button
        this.addRenderableWidget(Button.builder(Component.literal("Configure Git User"), b -> {
            configureGitUserFromGitHub();
        }).bounds(centerX - 100, y + 72, 200, 20).build());

        // Open config folder
        this.addRenderableWidget(Button.builder(Component.literal("Open config folder"), b -> {
            try {
                // Any failure from the desktop call, for example when Desktop is unsupported, is
                // silently ignored.
                Desktop.getDesktop().open(FMLPaths.CONFIGDIR.get().toFile());
            } catch (Throwable ignored) {}
        }).bounds(centerX - 100, y + 96, 200, 20).build());

        // Done
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(centerX - 100, y + 120, 200, 20).build());

        // Manager of the Git worlds, returning here
        this.addRenderableWidget(Button.builder(Component.literal("Git Worlds Manager"),
                b -> Minecraft.getInstance().setScreen(new GitWorldsManagerScreen(this)))
                .bounds(centerX - 100, y + 144, 200, 20).build());

        // Kick off a status refresh
        refreshStatusAsync();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        // Text sits above the button column. At height 240, y is 45: the title is drawn at 25, the
        // path lines at 45 and 57, and the status at 73 or the user line at 85, while the buttons
        // start at 90.
        int y = this.height / 2 - 75; // Move up a bit to make room for user info

        graphics.drawCenteredString(this.font, this.title, centerX, y - 20, 0xFFFFFF);

        String line1 = "Edit settings in the TOML file:";
        String line2 = String.valueOf(this.configFile);
        graphics.drawCenteredString(this.font, line1, centerX, y, 0xA0A0A0);
        graphics.drawCenteredString(this.font, line2, centerX, y + 12, 0xA0A0A0);

        // Show current user if signed in, otherwise show auth status
        if (currentUser != null) {
            graphics.drawCenteredString(this.font, "Signed in as: " + currentUser, centerX, y + 40, 0x55FF55);
        } else {
            // Any status containing 'failed', such as 'Sign-in failed (see logs)' or 'Token
            // present, but validation failed', is drawn red; others, such as 'Signed out', are
            // drawn light green.
            int color = authStatus.contains("failed") ? 0xFF4444 : 0xA0FFA0;
            graphics.drawCenteredString(this.font, "Auth: " + authStatus, centerX, y + 28, color);
        }
    }

    /**
     * Queries the auth manager on the calling thread and returns the signed-out label if any
     * exception occurs.
     */
    private String getSignInButtonText() {
        try {
            var authManager = auth();
            if (!authManager.isAuthenticated()) {
                return "Sign in (use stored token)";
            }

            var username = authManager.getCurrentUsername();
            if (username == null || username.isBlank()) {
                return "Signed in (unknown user)";
            }

            return "Signed in as " + username;
        } catch (Exception e) {
            return "Sign in (use stored token)";
        }
    }

    private void updateSignInButtonText() {
        if (this.signInButton != null) {
            this.signInButton.setMessage(Component.literal(getSignInButtonText()));
        }
    }

    private void configureGitUserFromGitHub() {
        // Run Git configuration in background to avoid freezing UI
        CompletableFuture.runAsync(() -> {
            try {
                var manager = worlds.getGitWorldsManager();
                // With no manager, nothing is configured and no status refresh follows.
                if (manager != null) {
                    // Create a SystemGitWrapper for the current directory to handle Git configuration
                    Path currentDir = Paths.get(System.getProperty("user.dir"));
                    var gitWrapper = manager.getSystemGitWrapper(currentDir);

                    if (gitWrapper != null) {
                        // Configure Git with GitHub account info
                        var authManager = auth();
                        boolean success = gitWrapper.configureGitUserFromGitHub(authManager);

                        // On failure the system-based identity is tried instead; the logged
                        // success value still reports only the GitHub attempt.
                        if (!success) {
                            // If GitHub config fails, try system fallback
                            gitWrapper.configureGitUserFromSystem();
                        }

                        LOGGER.info("Git user configuration completed. Success: {}", success);
                    } else {
                        LOGGER.error("Failed to create SystemGitWrapper for Git user configuration");
                    }

                    // Refresh status
                    refreshStatusAsync();
                }
            } catch (Exception e) {
                LOGGER.error("Failed to configure Git user from GitHub: {}", e.getMessage(), e);
            }
        });
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
