/*
 * Shows a confirmation dialog over the commit graph before a world is restored to a given commit.
 * The Restore button and the Enter key both call performRestore on the parent screen and then
 * switch back to it. Cancel and Escape switch back without restoring. The parent screen and commit
 * are fixed at construction. The caller supplies the multi-line message, which is only drawn here,
 * with lines that hold the warning phrase or the commit's short hash picked out in colour.
 */
package co.velrilix.git.ui;

import co.velrilix.git.core.SystemGitWrapper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Confirmation dialog for restore operations
 */
public class ConfirmRestoreScreen extends Screen {
    
    private final CommitGraphScreen parentScreen;
    private final SystemGitWrapper.CommitInfo commit;
    private final String confirmationMessage;
    
    private Button confirmButton;
    private Button cancelButton;
    
    public ConfirmRestoreScreen(CommitGraphScreen parentScreen, SystemGitWrapper.CommitInfo commit, String message) {
        super(Component.literal("Confirm Restore"));
        this.parentScreen = parentScreen;
        this.commit = commit;
        this.confirmationMessage = message;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // The buttons sit 40 px below the vertical centre. The dialog drawn by render has its top
        // at centerY minus 100, so they land 140 px into that 200 px box. Restore spans
        // centerX-110 to centerX-10 and Cancel spans centerX+10 to centerX+110, leaving a 20 px
        // gap around the middle.
        int buttonWidth = 100;
        int buttonHeight = 20;
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        
        // Confirm button
        confirmButton = Button.builder(Component.literal("Restore"), button -> {
            // The restore is started on the parent first, and the dialog is then dropped, so the
            // dialog itself never shows the outcome.
            parentScreen.performRestore(commit);
            minecraft.setScreen(parentScreen);
        })
        .bounds(centerX - buttonWidth - 10, centerY + 40, buttonWidth, buttonHeight)
        .build();
        addRenderableWidget(confirmButton);
        
        // Cancel button
        cancelButton = Button.builder(Component.literal("Cancel"), button -> {
            minecraft.setScreen(parentScreen);
        })
        .bounds(centerX + 10, centerY + 40, buttonWidth, buttonHeight)
        .build();
        addRenderableWidget(cancelButton);
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Semi-transparent background
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0000000);
        
        // Dialog box
        int dialogWidth = 400;
        int dialogHeight = 200;
        // The dialog is centred by halving the spare space. On an 854 by 480 window it spans x 227
        // to 627 and y 140 to 340.
        int dialogX = (this.width - dialogWidth) / 2;
        int dialogY = (this.height - dialogHeight) / 2;
        
        // Dialog background
        guiGraphics.fill(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, 0xFF2D2D30);
        guiGraphics.fill(dialogX, dialogY, dialogX + dialogWidth, dialogY + 2, 0xFFFF6B6B); // Red accent
        
        // Warning icon and title
        guiGraphics.drawCenteredString(this.font, "\u26a0 Confirm Restore", this.width / 2, dialogY + 15, 0xFFFF6B6B);
        
        // Confirmation message
        String[] lines = confirmationMessage.split("\\n");
        int startY = dialogY + 40;
        
        for (int i = 0; i < lines.length; i++) {
            int color = 0xFFFFFFFF; // White
            
            // Color specific warning lines
            if (lines[i].contains("Any unsaved changes will be lost!")) {
                color = 0xFFFF6B6B; // Red
            } else if (lines[i].contains(commit.getShortHash())) {
                color = 0xFFFFAA00; // Orange
            }
            
            // Line i is drawn at dialogY + 40 + 12i, so the third line (i = 2) sits at dialogY +
            // 64.
            guiGraphics.drawCenteredString(this.font, lines[i], this.width / 2, startY + i * 12, color);
        }
        
        // Warning icon
        guiGraphics.drawCenteredString(this.font, "!", this.width / 2, startY - 20, 0xFFFF6B6B);
        
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC key
            // Escape returns to the parent instead of closing to the game, and it is handled here
            // before the base class sees the key.
            minecraft.setScreen(parentScreen);
            return true;
        }
        // Key code 257 is Enter. Unless Cancel has the focus (then Enter presses it), it restores
        // straight away, the same as pressing Restore.
        if (keyCode == 257 && !cancelButton.isFocused()) { // Enter key
            parentScreen.performRestore(commit);
            minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }
}
