// Stand-in for Minecraft (the host, not served): the items used here.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("minecraft:air");
    public static final Item BLAZE_ROD = new Item("minecraft:blaze_rod");

    private Items() {
    }
}
