/*
 * Shows one world's Git state: branch, repository health, last commit, and its staged, unstaged
 * and untracked files. init gets the world's SystemGitWrapper from the GitWorldsManager singleton
 * and loads everything through refreshStatus, which the Refresh button calls again. render only
 * draws the cached fields. The repository counts as healthy when the wrapper reports it
 * initialised and free of merge conflicts. Back and closing both return to the screen that opened
 * this one.
 */
package co.velrilix.git.ui;

import co.velrilix.git.core.GitWorldsManager;
import co.velrilix.git.core.SystemGitWrapper;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Git Status screen for displaying world status information
 */
public class StatusScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private final Screen parentScreen;
    private final String worldName;
    private final Path worldPath;
    
    private SystemGitWrapper gitWrapper;
    private String currentBranch;
    /**
     * Null until refreshStatus first completes a status query, and render shows a failure line
     * while it is null. After a failed refresh it holds an empty GitStatusInfo instead.
     */
    private SystemGitWrapper.GitStatusInfo statusInfo;
    /**
     * Replaced only when the history query returns a commit, so an empty history keeps whatever an
     * earlier refresh found.
     */
    private SystemGitWrapper.CommitInfo lastCommit;
    private boolean repositoryHealthy;
    
    private Button backButton;
    private Button refreshButton;
    
    private int scrollOffset = 0;
    /**
     * The number of files each section lists before collapsing the rest into one overflow line in
     * renderFileList.
     */
    private static final int MAX_VISIBLE_FILES = 15;
    private static final int LINE_HEIGHT = 12;
    
    public StatusScreen(Screen parentScreen, String worldName, Path worldPath) {
        super(Component.literal("Git Status - " + worldName));
        this.parentScreen = parentScreen;
        this.worldName = worldName;
        this.worldPath = worldPath;
        // These placeholders are what render shows if the wrapper is missing or the first refresh
        // never runs.
        this.currentBranch = "Unknown";
        this.repositoryHealthy = false;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // The try covers only the wrapper lookup and the first load, so the buttons below are
        // still added if either throws.
        try {
            // Initialize SystemGitWrapper for this world
            this.gitWrapper = GitWorldsManager.getInstance().getSystemGitWrapper(this.worldPath);
            if (this.gitWrapper == null) {
                LOGGER.error("Failed to get SystemGitWrapper for world: {}", this.worldName);
                // With a null wrapper refreshStatus does nothing, so only the buttons are added.
            }
            
            // Load the status information
            refreshStatus();
            
        } catch (Exception e) {
            LOGGER.error("Failed to initialize StatusScreen for world: {}", this.worldName, e);
        }
        
        // Back button
        this.backButton = Button.builder(Component.literal("Back"), button -> {
            this.minecraft.setScreen(this.parentScreen);
        })
        .bounds(this.width / 2 - 100, this.height - 30, 90, 20)
        .build();
        this.addRenderableWidget(this.backButton);
        
        // Refresh button
        this.refreshButton = Button.builder(Component.literal("Refresh"), button -> {
            refreshStatus();
        })
        .bounds(this.width / 2 + 10, this.height - 30, 90, 20)
        .build();
        this.addRenderableWidget(this.refreshButton);
    }
    
    /**
     * Queries the wrapper in sequence: branch, detailed status, latest commit, then health. A null
     * or empty branch is shown as "Unknown". If any call throws, the branch becomes "Error", the
     * status is reset to empty and health to false, while lastCommit keeps its earlier value.
     */
    private void refreshStatus() {
        if (gitWrapper == null) {
            return;
        }
        
        try {
            // Get current branch
            this.currentBranch = this.gitWrapper.getCurrentBranch();
            if (this.currentBranch == null || this.currentBranch.isEmpty()) {
                this.currentBranch = "Unknown";
            }
            
            // Get detailed status information
            this.statusInfo = this.gitWrapper.getDetailedStatus();
            
            // Get last commit information
            List<SystemGitWrapper.CommitInfo> commits = this.gitWrapper.getDetailedCommitHistory(1);
            if (!commits.isEmpty()) {
                this.lastCommit = commits.get(0);
            }
            
            // Check repository health
            this.repositoryHealthy = this.gitWrapper.isInitialized() && !this.gitWrapper.hasMergeConflicts();
            
            LOGGER.debug("Status refreshed for world: {} - Branch: {}, Status: {}",
                this.worldName, this.currentBranch, this.statusInfo);
            
        } catch (Exception e) {
            LOGGER.error("Failed to refresh status for world: {}", this.worldName, e);
            this.currentBranch = "Error";
            this.statusInfo = new SystemGitWrapper.GitStatusInfo();
            this.repositoryHealthy = false;
        }
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background
        guiGraphics.fill(0, 0, this.width, this.height, 0x88000000);
        
        // Title
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);
        
        int yPos = 50;
        int leftColumn = 20;
        // The right column starts 20 px past the centre, so on an 854 px wide screen it begins at
        // x 447.
        int rightColumn = this.width / 2 + 20;
        
        // Left column: Basic Information
        guiGraphics.drawString(this.font, "Repository Information:", leftColumn, yPos, 0xFFFF00);
        yPos += 15;
        
        guiGraphics.drawString(this.font, "World: " + this.worldName, leftColumn + 10, yPos, 0xFFFFFF);
        yPos += LINE_HEIGHT;
        
        guiGraphics.drawString(this.font, "Branch: " + this.currentBranch, leftColumn + 10, yPos, 0xFFFFFF);
        yPos += LINE_HEIGHT;
        
        // Repository health status
        String healthText = "Health: " + (this.repositoryHealthy ? "Healthy" : "Issues Detected");
        int healthColor = this.repositoryHealthy ? 0x00FF00 : 0xFF0000;
        guiGraphics.drawString(this.font, healthText, leftColumn + 10, yPos, healthColor);
        yPos += LINE_HEIGHT;
        
        // Last commit information
        if (this.lastCommit != null) {
            guiGraphics.drawString(this.font, "Last Commit: " + this.lastCommit.getShortHash(), leftColumn + 10, yPos, 0xFFFFFF);
            yPos += LINE_HEIGHT;
            
            // Messages longer than 40 characters are cut to 37 characters plus "...".
            guiGraphics.drawString(this.font, "Message: " + truncateString(this.lastCommit.getMessage(), 40), leftColumn + 10, yPos, 0xCCCCCC);
            yPos += LINE_HEIGHT;
            
            guiGraphics.drawString(this.font, "Author: " + this.lastCommit.getAuthorName(), leftColumn + 10, yPos, 0xCCCCCC);
        }
        
        // Right column: File Status
        yPos = 50;
        guiGraphics.drawString(this.font, "File Status:", rightColumn, yPos, 0xFFFF00);
        yPos += 15;
        
        if (this.statusInfo != null) {
            int totalFiles = this.statusInfo.getTotalChangedFiles();
            guiGraphics.drawString(this.font, String.format("Total Changes: %d files", totalFiles), rightColumn + 10, yPos, 0xFFFFFF);
            yPos += 15;
            
            // Staged files
            if (!this.statusInfo.getStagedFiles().isEmpty()) {
                guiGraphics.drawString(this.font, "Staged Files (" + this.statusInfo.getStagedFiles().size() + "):", rightColumn + 10, yPos, 0x00FF00);
                yPos += LINE_HEIGHT;
                
                // Each section continues from the y that renderFileList returns, so the sections
                // stack. The staged and unstaged sections add 5 px after their lists; the
                // untracked section does not.
                yPos = renderFileList(guiGraphics, this.statusInfo.getStagedFiles(), rightColumn + 20, yPos, 0x00FF00);
                yPos += 5;
            }
            
            // Unstaged files
            if (!this.statusInfo.getUnstagedFiles().isEmpty()) {
                guiGraphics.drawString(this.font, "Unstaged Files (" + this.statusInfo.getUnstagedFiles().size() + "):", rightColumn + 10, yPos, 0xFFAA00);
                yPos += LINE_HEIGHT;
                
                yPos = renderFileList(guiGraphics, this.statusInfo.getUnstagedFiles(), rightColumn + 20, yPos, 0xFFAA00);
                yPos += 5;
            }
            
            // Untracked files
            if (!this.statusInfo.getUntrackedFiles().isEmpty()) {
                guiGraphics.drawString(this.font, "Untracked Files (" + this.statusInfo.getUntrackedFiles().size() + "):", rightColumn + 10, yPos, 0xFF0000);
                yPos += LINE_HEIGHT;
                
                yPos = renderFileList(guiGraphics, this.statusInfo.getUntrackedFiles(), rightColumn + 20, yPos, 0xFF0000);
            }
            
            // The clean notice depends only on isClean, not on which sections were drawn, and it
            // appears at the current yPos.
            if (this.statusInfo.isClean()) {
                guiGraphics.drawString(this.font, "Repository is clean - no changes to commit", rightColumn + 10, yPos, 0x00FF00);
            }
        } else {
            guiGraphics.drawString(this.font, "Failed to load status information", rightColumn + 10, yPos, 0xFF0000);
        }
        
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Draws at most MAX_VISIBLE_FILES entries, each cut to 50 characters behind a bullet, then a
     * grey overflow line if more remain, and returns the y just below the last line drawn. For 20
     * files it draws 15 lines plus "... and 5 more files" and returns y + 192. An empty list
     * returns y unchanged.
     */
    private int renderFileList(GuiGraphics guiGraphics, List<String> files, int x, int y, int color) {
        int currentY = y;
        int maxFiles = Math.min(files.size(), MAX_VISIBLE_FILES);
        
        for (int i = 0; i < maxFiles; i++) {
            String file = files.get(i);
            String displayFile = truncateString(file, 50);
            guiGraphics.drawString(this.font, "\u2022 " + displayFile, x, currentY, color);
            currentY += LINE_HEIGHT;
        }
        
        if (files.size() > MAX_VISIBLE_FILES) {
            int remaining = files.size() - MAX_VISIBLE_FILES;
            guiGraphics.drawString(this.font, "... and " + remaining + " more files", x, currentY, 0x888888);
            currentY += LINE_HEIGHT;
        }
        
        return currentY;
    }
    
    /**
     * Returns "" for null, and strings up to maxLength come back unchanged. Longer strings keep
     * maxLength - 3 characters plus "...", so the result is exactly maxLength long. maxLength must
     * be at least 3, or substring throws.
     */
    private String truncateString(String str, int maxLength) {
        if (str == null) {
            return "";
        }
        if (str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength - 3) + "...";
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    @Override
    public void onClose() {
        // Returns to the opening screen instead of closing to the game. Escape also ends up here
        // through the base class.
        this.minecraft.setScreen(this.parentScreen);
    }
}
