/* Stand-in for Minecraft's item list; only the item the mod's tab shows. */
package net.minecraft.world.item;

public class Items {
    public static final Item WRITTEN_BOOK = new Item("Written Book");
}
