/*
 * Asks the player for a GitHub personal access token and passes it to the auth manager. On success
 * it sets the Git user identity and returns to the parent screen; on failure the dialog stays open
 * and shows the error in a status line. The auth manager comes from worlds.getGitWorldsManager(),
 * or is newly built when that returns null.
 */
package co.velrilix.git;

import co.velrilix.git.github.GitHubAuthManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GitWorldsTokenPromptScreen extends Screen {
    private final Screen parent;
    private EditBox tokenField;
    /**
     * Empty means no message; render draws the status line only when this is non-empty.
     */
    private String status = "";

    public GitWorldsTokenPromptScreen(Screen parent) {
        super(Component.literal("Git Worlds - GitHub Sign In"));
        this.parent = parent;
    }

    private GitHubAuthManager auth() {
        var mgr = worlds.getGitWorldsManager();
        return mgr != null ? mgr.getAuthManager() : new GitHubAuthManager();
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int y = this.height / 2 - 30;

        this.tokenField = new EditBox(this.font, centerX - 150, y, 300, 20, Component.literal("GitHub PAT"));
        this.tokenField.setValue("");
        // Limits the input to 256 characters.
        this.tokenField.setMaxLength(256);
        this.addRenderableWidget(this.tokenField);

        this.addRenderableWidget(Button.builder(Component.literal("Save & Sign in"), b -> {
            // Trims whitespace picked up when pasting; a blank field only shows a message and
            // makes no auth call.
            String token = this.tokenField.getValue().trim();
            if (token.isEmpty()) {
                this.status = "Please paste your Personal Access Token";
                return;
            }
            try {
                // authenticate(token) runs on the render thread, so the screen waits until it
                // returns.
                boolean ok = auth().authenticate(token);
                if (ok) {
                    // Configure Git with GitHub account info
                    configureGitUserFromGitHub();
                    this.status = "Token saved. Signed in successfully.";
                    this.onClose();
                } else {
                    this.status = "Invalid token or insufficient scopes.";
                }
            } catch (Throwable t) {
                // Any Throwable is printed and turned into a status message, which keeps the
                // dialog open for another try.
                t.printStackTrace();
                this.status = "Sign-in failed (see logs)";
            }
        }).bounds(centerX - 150, y + 28, 145, 20).build());

        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> this.onClose())
                .bounds(centerX + 5, y + 28, 145, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen with translucent black, then draws a 320x120 dark panel centered
        // on it. At 427x240 the panel spans x 53 to 373 and y 60 to 180, with a 2-pixel blue strip
        // along its top edge.
        g.fill(0, 0, this.width, this.height, 0xC0000000);

        // Draw dialog box background
        int dialogWidth = 320;
        int dialogHeight = 120;
        int dialogX = (this.width - dialogWidth) / 2;
        int dialogY = (this.height - dialogHeight) / 2;

        g.fill(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, 0xFF2D2D30);
        g.fill(dialogX, dialogY, dialogX + dialogWidth, dialogY + 2, 0xFF4A9EFF);

        int centerX = this.width / 2;
        int y = this.height / 2 - 70;
        g.drawCenteredString(this.font, this.title, centerX, y - 10, 0xFFFFFF);
        g.drawCenteredString(this.font, "Paste a GitHub PAT (classic) with repo scope", centerX, y + 10, 0xA0A0A0);
        if (!this.status.isEmpty()) {
            g.drawCenteredString(this.font, this.status, centerX, y + 26, 0xFFA0A0);
        }
        // Drawn last so the field and buttons appear on top of the panel fills.
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Runs on the render thread right after sign-in and uses the manager's default wrapper. If the
     * GitHub setup fails it falls back to the system identity, and any exception is only printed.
     */
    private void configureGitUserFromGitHub() {
        try {
            var manager = worlds.getGitWorldsManager();
            if (manager != null && manager.getSystemGitWrapper() != null) {
                // Configure Git with GitHub account info
                var authManager = auth();
                boolean success = manager.getSystemGitWrapper().configureGitUserFromGitHub(authManager);
                if (!success) {
                    // If GitHub config fails, try system fallback
                    manager.getSystemGitWrapper().configureGitUserFromSystem();
                }
            }
        } catch (Exception e) {
            System.err.println("Failed to configure Git user: " + e.getMessage());
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(this.parent);
    }
}
