/* Stand-in for Minecraft's ItemStack: one item of a given type. */
package net.minecraft.world.item;

public record ItemStack(Item item) {
    public ItemStack(ItemLike item) {
        this(item.asItem());
    }
}
