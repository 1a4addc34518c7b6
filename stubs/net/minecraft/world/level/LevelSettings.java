/* Stand-in for Minecraft's LevelSettings; only the level name is read. */
package net.minecraft.world.level;

public record LevelSettings(String levelName) {
}
