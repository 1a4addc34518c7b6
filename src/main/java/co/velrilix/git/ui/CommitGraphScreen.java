/*
 * Shows a world's git history as a single vertical column of coloured commit nodes, with a branch
 * legend, and lets the player pick a commit to restore. init loads branches, then commits, then
 * assigns branch colours; this order matters because the colour step reads both. The Refresh
 * button repeats the same three steps. State is shared across calls: the commit list, branch list,
 * current branch, colour maps, scroll offset, and the hovered and selected commits. A click on a
 * row opens ConfirmRestoreScreen with this screen as its parent. performRestore checks out a
 * commit and reloads the history.
 */
package co.velrilix.git.ui;

import co.velrilix.git.core.SystemGitWrapper;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

public class CommitGraphScreen extends Screen {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final Screen parentScreen;
    private final Path worldPath;
    private final String worldName;

    /**
     * Never null after the first load, because every failure path replaces it with an empty list;
     * render reads its size without a null check.
     */
    private List<SystemGitWrapper.CommitInfo> commits;
    private List<String> branches;
    private String currentBranch;
    private Button backButton;
    private CycleButton<String> branchSelector;
    private Button refreshButton;
    /**
     * When true, commits come from the all-branches query; otherwise from
     * getDetailedCommitHistory. Both queries are capped at 50.
     */
    private boolean showAllBranches = false;

    private SystemGitWrapper.CommitInfo hoveredCommit = null;
    private SystemGitWrapper.CommitInfo selectedCommit = null;

    private static final int COMMIT_RADIUS = 6;
    private static final int COMMIT_SPACING_Y = 25;
    private static final int COMMIT_SPACING_X = 20;
    private static final int GRAPH_START_X = 50;
    private static final int GRAPH_START_Y = 80;
    private static final int MAX_VISIBLE_COMMITS = 20;

    /**
     * Maps a commit hash to its lane; calculateCommitTopology puts every commit in lane 0.
     */
    private Map<String, Integer> commitLaneMap = new HashMap<>();
    /**
     * Maps a commit hash to a copy of its parent hashes; root commits get no entry.
     */
    private Map<String, List<String>> commitConnections = new HashMap<>();
    /**
     * Opaque ARGB palette; branch colours are picked from it by index modulo its length.
     */
    private static final int[] BRANCH_COLORS = {
        0xFF4CAF50,
        0xFF2196F3,
        0xFFFF9800,
        0xFF9C27B0,
        0xFFF44336,
        0xFF00BCD4,
        0xFFFFEB3B,
        0xFF795548
    };

    /**
     * Index of the commit drawn in the first visible row; kept between 0 and commits.size() minus
     * MAX_VISIBLE_COMMITS.
     */
    private int scrollOffset = 0;

    private Map<String, Integer> branchColorMap = new HashMap<>();
    private Map<String, Integer> branchLaneMap = new HashMap<>();

    public CommitGraphScreen(Screen parentScreen, Path worldPath, String worldName) {
        super(Component.literal("Commit Graph - " + worldName));
        this.parentScreen = parentScreen;
        this.worldPath = worldPath;
        this.worldName = worldName;
    }

    @Override
    protected void init() {
        super.init();

        // Branches and the current branch must be loaded before setupBranchColors, which puts the
        // current branch first.
        loadBranches();

        loadCommitHistory();

        setupBranchColors();

        if (this.branches != null && !this.branches.isEmpty()) {
            // Shown only when at least one branch loaded. It starts on the current branch, or on
            // the first branch when the current one is unknown. Picking a value triggers a real
            // git branch switch.
            this.branchSelector = CycleButton.builder((String branch) -> Component.literal(branch))
                .withValues(branches)
                .withInitialValue(currentBranch != null ? currentBranch : branches.get(0))
                .create(this.width / 2 - 220, 35, 120, 20, 
                       Component.literal("Branch"),
                       (button, branch) -> switchToBranch(branch));
            this.addRenderableWidget(branchSelector);
        }

        this.refreshButton = Button.builder(Component.literal("Refresh"), button -> {
            loadBranches();
            loadCommitHistory();
            setupBranchColors();
        }).bounds(this.width / 2 - 90, 35, 60, 20).build();
        this.addRenderableWidget(refreshButton);

        this.backButton = Button.builder(Component.literal("Back"), button -> this.minecraft.setScreen(parentScreen))
            .bounds(this.width / 2 - 50, this.height - 28, 100, 20).build();
        this.addRenderableWidget(backButton);
    }

    /**
     * Also rebuilds the topology maps. On any exception, including a failed size call while
     * logging, the list becomes empty.
     */
    private void loadCommitHistory() {
        try {
            SystemGitWrapper gitWrapper = new SystemGitWrapper(worldPath);

            if (showAllBranches) {
                this.commits = gitWrapper.getAllCommitHistory(50);
                LOGGER.info("Loaded {} commits from all branches for graph view: {}", commits.size(), worldName);
            } else {
                this.commits = gitWrapper.getDetailedCommitHistory(50);
                LOGGER.info("Loaded {} commits for graph view: {}", commits.size(), worldName);
            }

            calculateCommitTopology();

        } catch (Exception e) {
            LOGGER.error("Failed to load commit history for world: {} - {}", worldName, e.getMessage(), e);
            this.commits = new ArrayList<>();
        }

        // Keep the scroll position within the (possibly shorter) reloaded list
        this.scrollOffset = Math.min(scrollOffset, Math.max(0, commits.size() - MAX_VISIBLE_COMMITS));
    }

    /**
     * On failure the branch list is empty, so no selector or legend appears, and the current
     * branch falls back to master.
     */
    private void loadBranches() {
        try {
            SystemGitWrapper gitWrapper = new SystemGitWrapper(worldPath);
            this.branches = gitWrapper.getAllBranches();
            this.currentBranch = gitWrapper.getCurrentBranch();
            LOGGER.info("Loaded {} branches for world: {}, current: {}", branches.size(), worldName, currentBranch);
        } catch (Exception e) {
            LOGGER.error("Failed to load branches for world: {} - {}", worldName, e.getMessage(), e);
            this.branches = new ArrayList<>();
            this.currentBranch = "master";
        }
    }

    /**
     * The current branch is given lane 0 and the first palette colour. The other names follow in
     * HashSet iteration order, so their colours are not sorted by name. A ninth branch wraps back
     * to the first colour.
     */
    private void setupBranchColors() {
        branchColorMap.clear();
        branchLaneMap.clear();

        Set<String> uniqueBranches = new HashSet<>();

        if (commits != null) {
            for (SystemGitWrapper.CommitInfo commit : commits) {
                String branch = commit.getBranch();
                // Commits labelled unknown, or with no branch, do not reserve a colour and are
                // drawn in the default green.
                if (branch != null && !branch.equals("unknown")) {
                    uniqueBranches.add(branch);
                }
            }
        }

        if (branches != null) {
            uniqueBranches.addAll(branches);
        }

        if (currentBranch != null) {
            uniqueBranches.add(currentBranch);
        }

        int colorIndex = 0;
        int laneIndex = 0;

        if (currentBranch != null && uniqueBranches.contains(currentBranch)) {
            branchColorMap.put(currentBranch, BRANCH_COLORS[colorIndex % BRANCH_COLORS.length]);
            branchLaneMap.put(currentBranch, laneIndex);
            colorIndex++;
            laneIndex++;
        }

        for (String branch : uniqueBranches) {
            if (!branchColorMap.containsKey(branch)) {
                branchColorMap.put(branch, BRANCH_COLORS[colorIndex % BRANCH_COLORS.length]);
                branchLaneMap.put(branch, laneIndex);
                colorIndex++;
                laneIndex++;
            }
        }

        System.out.println("Branch color mapping: " + branchColorMap);
        System.out.println("Current branch: " + currentBranch + ", Show all branches: " + showAllBranches);
    }

    /**
     * Every commit goes into lane 0, so the drawing stays one column whatever the parent links
     * are.
     */
    private void calculateCommitTopology() {
        commitLaneMap.clear();
        commitConnections.clear();

        if (commits == null || commits.isEmpty()) {
            return;
        }

        for (int i = 0; i < commits.size(); i++) {
            SystemGitWrapper.CommitInfo commit = commits.get(i);
            String hash = commit.getHash();
            List<String> parents = commit.getParentHashes();

            if (!parents.isEmpty()) {
                // Copied so the map keeps its own list apart from the commit object's list.
                commitConnections.put(hash, new ArrayList<>(parents));
            }

            commitLaneMap.put(hash, 0);
        }

        System.out.println("Calculated linear topology for " + commits.size() + " commits in single lane");
    }

    /**
     * Linear search of lane contents; returns -1 when the hash occupies no lane.
     */
    private int findCommitLane(String commitHash, List<String> lanes) {
        for (int i = 0; i < lanes.size(); i++) {
            if (lanes.get(i).equals(commitHash)) {
                return i;
            }
        }
        return -1;
    }

    private void cleanupInactiveLanes(List<String> activeLanes, int currentIndex) {

    }

    /**
     * currentBranch changes and the history reloads only when the wrapper reports success;
     * otherwise only a log line records the attempt.
     */
    private void switchToBranch(String branchName) {
        try {
            SystemGitWrapper gitWrapper = new SystemGitWrapper(worldPath);

            if (gitWrapper.switchToBranch(branchName)) {
                this.currentBranch = branchName;

                loadCommitHistory();

                LOGGER.info("Switched to branch: {} for world: {}", branchName, worldName);
            } else {
                LOGGER.error("Failed to switch to branch: {} for world: {}", branchName, worldName);
            }
        } catch (Exception e) {
            LOGGER.error("Error switching to branch: {} for world: {} - {}", branchName, worldName, e.getMessage(), e);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {

        // Translucent dark backdrop over the whole screen.
        guiGraphics.fill(0, 0, width, height, 0xC0101010);

        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 10, 0xFFFFFF);

        String info = "Showing " + Math.min(commits.size(), MAX_VISIBLE_COMMITS) + " of " + commits.size() + " commits";
        guiGraphics.drawCenteredString(this.font, info, this.width / 2, 22, 0xAAAAAA);

        guiGraphics.drawCenteredString(this.font, "Click on any commit to restore to that point", this.width / 2, this.height - 60, 0xFFFFAA00);

        renderCommitGraph(guiGraphics);

        // Called last so the widgets draw on top of the graph.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void renderCommitGraph(GuiGraphics guiGraphics) {
        if (commits == null || commits.isEmpty()) {
            guiGraphics.drawCenteredString(this.font, "No commits found", this.width / 2, this.height / 2, 0xAAAAAA);
            return;
        }

        // Row i always shows commits.get(i + scrollOffset), so the scroll offset selects which
        // slice is drawn.
        int visibleCommits = Math.min(commits.size(), MAX_VISIBLE_COMMITS);

        // Connectors are drawn before nodes so the nodes cover the line ends. For row 0 the line
        // runs from y 85 to 100 between nodes at 80 and 105. Each connector takes the colour of
        // the upper commit's branch.
        for (int i = 0; i < visibleCommits - 1; i++) {
            int y1 = GRAPH_START_Y + i * COMMIT_SPACING_Y;
            int y2 = GRAPH_START_Y + (i + 1) * COMMIT_SPACING_Y;
            int laneX = GRAPH_START_X;

            SystemGitWrapper.CommitInfo commit = commits.get(i + scrollOffset);
            String branch = commit.getBranch();
            int lineColor = 0xFF55FF55;

            if (branch != null && branchColorMap.containsKey(branch)) {
                lineColor = branchColorMap.get(branch);
            }

            drawLine(guiGraphics, laneX, y1 + 5, laneX, y2 - 5, lineColor);
        }

        for (int i = 0; i < visibleCommits; i++) {
            SystemGitWrapper.CommitInfo commit = commits.get(i + scrollOffset);
            int x = GRAPH_START_X;
            int y = GRAPH_START_Y + i * COMMIT_SPACING_Y;

            boolean isHovered = hoveredCommit != null && hoveredCommit.getHash().equals(commit.getHash());
            boolean isSelected = selectedCommit != null && selectedCommit.getHash().equals(commit.getHash());

            String branch = commit.getBranch();
            int branchColor = 0xFF55FF55;

            if (branch != null && branchColorMap.containsKey(branch)) {
                branchColor = branchColorMap.get(branch);
            }

            drawCommitNode(guiGraphics, x, y, branchColor, isHovered, isSelected);

            drawCommitInfo(guiGraphics, x + 20, y, commit, isHovered);
        }

        renderBranchLegend(guiGraphics);
    }

    /**
     * Vertical lines are a single filled rectangle three pixels wide (x1 - 1 to x1 + 2). Other
     * lines are stamped as 3×3 squares at each of max(|dx|, |dy|) + 1 interpolated points, using
     * truncating integer division.
     */
    private void drawLine(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int color) {

        int lineWidth = 2;

        if (x1 == x2) {
            int startY = Math.min(y1, y2);
            int endY = Math.max(y1, y2);

            guiGraphics.fill(x1 - lineWidth/2, startY, x1 + lineWidth/2 + 1, endY + 1, color);
        } else {

            int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
            if (steps > 0) {
                for (int i = 0; i <= steps; i++) {
                    int x = x1 + (x2 - x1) * i / steps;
                    int y = y1 + (y2 - y1) * i / steps;
                    guiGraphics.fill(x - lineWidth/2, y - lineWidth/2, x + lineWidth/2 + 1, y + lineWidth/2 + 1, color);
                }
            }
        }
    }

    // Draws a quadratic Bezier curve between the two points, split into straight segments
    private void drawBranchingLine(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int color) {

        int lineWidth = 2;

        // The control point keeps the start x and sits one third of the way down. For example,
        // 50,80 to 70,130 gives a control point of 50,96, so the curve leaves straight down and
        // bends toward the end.
        int midY = y1 + (y2 - y1) / 3;

        int segments = 20;

        for (int i = 0; i < segments; i++) {
            float t1 = (float) i / segments;
            float t2 = (float) (i + 1) / segments;

            int currentX = (int) ((1-t1)*(1-t1)*x1 + 2*(1-t1)*t1*x1 + t1*t1*x2);
            int currentY = (int) ((1-t1)*(1-t1)*y1 + 2*(1-t1)*t1*midY + t1*t1*y2);
            int nextX = (int) ((1-t2)*(1-t2)*x1 + 2*(1-t2)*t2*x1 + t2*t2*x2);
            int nextY = (int) ((1-t2)*(1-t2)*y1 + 2*(1-t2)*t2*midY + t2*t2*y2);

            int steps = Math.max(Math.abs(nextX - currentX), Math.abs(nextY - currentY));
            if (steps > 0) {
                for (int j = 0; j <= steps; j++) {
                    int drawX = currentX + (nextX - currentX) * j / steps;
                    int drawY = currentY + (nextY - currentY) * j / steps;
                    guiGraphics.fill(drawX - lineWidth/2, drawY - lineWidth/2, drawX + lineWidth/2 + 1, drawY + lineWidth/2 + 1, color);
                }
            }
        }
    }

    /**
     * Draws pixel by pixel: an optional glow disk, then the filled disk, then a one-pixel ring
     * where r² < dx² + dy² ≤ (r + 1)². Selection takes priority over hover.
     */
    private void drawCommitNode(GuiGraphics guiGraphics, int centerX, int centerY, int color, boolean isHovered, boolean isSelected) {

        int radius = COMMIT_RADIUS;
        int nodeColor = color;

        if (isSelected) {
            radius += 2;
            nodeColor = 0xFFFFFFFF;
        } else if (isHovered) {
            radius += 1;

            // Each channel is lightened by 40, capped at 255, with alpha forced opaque. For
            // example, 0xFF4CAF50 becomes 0xFF74D778.
            int redChannel = Math.min(255, ((nodeColor >> 16) & 0xFF) + 40);
            int greenChannel = Math.min(255, ((nodeColor >> 8) & 0xFF) + 40);
            int blueChannel = Math.min(255, (nodeColor & 0xFF) + 40);
            nodeColor = 0xFF000000 | (redChannel << 16) | (greenChannel << 8) | blueChannel;
        }

        if (isHovered || isSelected) {
            // The glow reaches three pixels past the node at about 25% alpha: white when selected,
            // yellow when hovered.
            int glowRadius = radius + 3;
            int glowColor = isSelected ? 0x40FFFFFF : 0x40FFFF00;
            for (int dx = -glowRadius; dx <= glowRadius; dx++) {
                for (int dy = -glowRadius; dy <= glowRadius; dy++) {
                    if (dx * dx + dy * dy <= glowRadius * glowRadius) {
                        guiGraphics.fill(centerX + dx, centerY + dy, centerX + dx + 1, centerY + dy + 1, glowColor);
                    }
                }
            }
        }

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                if (dx * dx + dy * dy <= radius * radius) {
                    guiGraphics.fill(centerX + dx, centerY + dy, centerX + dx + 1, centerY + dy + 1, nodeColor);
                }
            }
        }

        int borderColor = isSelected ? 0xFFFFFFFF : 0xFF000000;
        for (int dx = -radius-1; dx <= radius+1; dx++) {
            for (int dy = -radius-1; dy <= radius+1; dy++) {
                int distSq = dx * dx + dy * dy;
                if (distSq > radius * radius && distSq <= (radius+1) * (radius+1)) {
                    guiGraphics.fill(centerX + dx, centerY + dy, centerX + dx + 1, centerY + dy + 1, borderColor);
                }
            }
        }
    }

    /**
     * Lays out two text lines around the node's y. The top line has the hash, then the message at
     * +60 and the hint at +200. The bottom line has the author, then the date at +120.
     */
    private void drawCommitInfo(GuiGraphics guiGraphics, int x, int y, SystemGitWrapper.CommitInfo commit, boolean isHovered) {

        int hashColor = isHovered ? 0xFFFFFF00 : 0xFFFFAA00;
        int messageColor = 0xFFFFFFFF;
        int authorColor = isHovered ? 0xFFCCCCCC : 0xFFAAAAAA;

        if (isHovered) {
            guiGraphics.fill(x - 5, y - 12, x + 300, y + 12, 0x20FFFFFF);
        }

        String shortHash = commit.getShortHash();
        guiGraphics.drawString(this.font, shortHash, x, y - 8, hashColor);

        String message = commit.getMessage();
        // Messages over 60 characters are cut to 57 characters plus an ellipsis, so the shown text
        // never exceeds 60.
        if (message.length() > 60) {
            message = message.substring(0, 57) + "...";
        }
        guiGraphics.drawString(this.font, message, x + 60, y - 8, messageColor);

        String author = "by " + commit.getAuthorName();
        guiGraphics.drawString(this.font, author, x, y + 4, authorColor);

        String dateStr = formatCommitDate(commit.getDate());
        guiGraphics.drawString(this.font, dateStr, x + 120, y + 4, authorColor);

        if (isHovered) {
            String hint = "Click to restore";
            guiGraphics.drawString(this.font, hint, x + 200, y - 8, 0xFFFFFF00);
        }
    }

    /**
     * Drawn down the right side, 200 pixels in from the edge, with rows 12 pixels apart.
     */
    private void renderBranchLegend(GuiGraphics guiGraphics) {
        if (branches == null || branches.isEmpty()) {
            return;
        }

        int legendX = this.width - 200;
        int legendY = GRAPH_START_Y;

        guiGraphics.drawString(this.font, "Branches:", legendX, legendY, 0xFFFFFFFF);

        // The legend lists at most as many branches as the palette has colours.
        for (int i = 0; i < Math.min(branches.size(), BRANCH_COLORS.length); i++) {
            String branch = branches.get(i);
            // Every name in the branch list has an entry here, because setupBranchColors adds the
            // whole list after it is loaded.
            int color = branchColorMap.get(branch);
            int y = legendY + 15 + i * 12;

            guiGraphics.fill(legendX, y, legendX + 10, y + 10, color);

            String displayName = branch;
            if (branch.equals(currentBranch)) {
                displayName += " (current)";
            }
            guiGraphics.drawString(this.font, displayName, legendX + 15, y + 1, 0xFFFFFFFF);
        }
    }

    private String formatCommitDate(String isoDate) {
        try {

            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, HH:mm");
            // Replacing T with a space lets ISO timestamps and space-separated ones share one
            // pattern. Only the first 19 characters are parsed, so any zone suffix is dropped.
            Date date = inputFormat.parse(isoDate.replace("T", " ").substring(0, 19));
            return outputFormat.format(date);
        } catch (Exception e) {
            // Strings shorter than 19 characters or that fail to parse are shown as received.
            return isoDate;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {

        // With 50 commits the offset ranges from 0 to 30.
        int maxScroll = Math.max(0, commits.size() - MAX_VISIBLE_COMMITS);

        // Each wheel event moves one row; scrolling up shows earlier list entries. The event is
        // consumed only when the offset actually changes, and at either limit it passes to the
        // widgets.
        if (scrollY > 0 && scrollOffset > 0) {
            scrollOffset--;
            return true;
        } else if (scrollY < 0 && scrollOffset < maxScroll) {
            scrollOffset++;
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {

        // Only the left button selects; other buttons and clicks outside the rows go to the
        // widgets.
        if (button == 0) {
            SystemGitWrapper.CommitInfo clickedCommit = getCommitAtPosition((int) mouseX, (int) mouseY);

            if (clickedCommit != null) {
                // Set before the confirmation opens, so the node is drawn as selected if this
                // screen is shown again.
                this.selectedCommit = clickedCommit;

                showRestoreConfirmation(clickedCommit);
                return true;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {

        // Recomputed on every mouse move; it becomes null when the pointer leaves all rows.
        this.hoveredCommit = getCommitAtPosition((int) mouseX, (int) mouseY);
        super.mouseMoved(mouseX, mouseY);
    }

    /**
     * Hit test spans the node's square (radius plus 5) and a 400-pixel text band from 15 pixels
     * right of the node; the x is GRAPH_START_X, where the single-lane graph is drawn.
     */
    private SystemGitWrapper.CommitInfo getCommitAtPosition(int mouseX, int mouseY) {
        if (commits == null || commits.isEmpty()) {
            return null;
        }

        int visibleCommits = Math.min(commits.size(), MAX_VISIBLE_COMMITS);

        // The text band is tested first and the first matching row wins. For row 2, commitY is
        // 130: the text band covers x 65–450 and y 118–142, and the node square covers x 39–61 and
        // y 119–141. Bands are 25 pixels tall with inclusive ends, so adjacent rows meet without
        // overlapping.
        for (int i = 0; i < visibleCommits; i++) {
            SystemGitWrapper.CommitInfo commit = commits.get(i + scrollOffset);
            int commitY = GRAPH_START_Y + i * COMMIT_SPACING_Y;

            int commitX = GRAPH_START_X;

            int textStartX = commitX + 15;
            int textEndX = commitX + 400;
            int textStartY = commitY - 12;
            int textEndY = commitY + 12;

            if (mouseX >= textStartX && mouseX <= textEndX && 
                mouseY >= textStartY && mouseY <= textEndY) {
                return commit;
            }

            int clickRadius = COMMIT_RADIUS + 5;
            if (mouseX >= commitX - clickRadius && mouseX <= commitX + clickRadius &&
                mouseY >= commitY - clickRadius && mouseY <= commitY + clickRadius) {
                return commit;
            }
        }

        return null;
    }

    private void showRestoreConfirmation(SystemGitWrapper.CommitInfo commit) {
        String message = "Are you sure you want to restore to commit:\n" +
                        commit.getShortHash() + " - " + commit.getMessage() + "\n\n" +
                        "This will reset your world to this point in history.\n" +
                        "Any unsaved changes will be lost!";

        // This screen is passed as the parent, along with the commit and the prompt text.
        this.minecraft.setScreen(new ConfirmRestoreScreen(this, commit, message));
    }

    /**
     * Checks out the commit by its full hash. The history reloads only after a successful
     * checkout, and every failure is logged rather than thrown.
     */
    public void performRestore(SystemGitWrapper.CommitInfo commit) {
        try {
            SystemGitWrapper gitWrapper = new SystemGitWrapper(worldPath);

            boolean success = gitWrapper.checkoutCommit(commit.getHash());

            if (success) {
                LOGGER.info("Successfully restored world {} to commit: {}", worldName, commit.getShortHash());

                loadCommitHistory();
            } else {
                LOGGER.error("Failed to restore world {} to commit: {}", worldName, commit.getShortHash());
            }
        } catch (Exception e) {
            LOGGER.error("Error restoring world {} to commit {}: {}", worldName, commit.getShortHash(), e.getMessage(), e);
        }

    }

}
