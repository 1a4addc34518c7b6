/* Stand-in for Minecraft's LevelAccessor: what level events carry. */
package net.minecraft.world.level;

public interface LevelAccessor {
}
