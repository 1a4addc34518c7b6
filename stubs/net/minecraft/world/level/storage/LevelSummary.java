/* Stand-in for the game's LevelSummary: a save's folder name (level id) and display name. */
package net.minecraft.world.level.storage;

public class LevelSummary {
    private final String levelId;
    private final String levelName;

    public LevelSummary(String levelId, String levelName) {
        this.levelId = levelId;
        this.levelName = levelName;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getLevelName() {
        return levelName.isBlank() ? levelId : levelName;
    }
}
