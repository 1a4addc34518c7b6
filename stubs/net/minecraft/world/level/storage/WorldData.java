/* Stand-in for Minecraft's WorldData: the saved settings of the running world. */
package net.minecraft.world.level.storage;

import net.minecraft.world.level.LevelSettings;

public class WorldData {
    private final LevelSettings settings;

    public WorldData(LevelSettings settings) {
        this.settings = settings;
    }

    public LevelSettings getLevelSettings() {
        return settings;
    }

    public String getLevelName() {
        return settings.levelName();
    }
}
