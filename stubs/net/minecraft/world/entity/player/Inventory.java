// Stand-in for Minecraft (the host, not served): a player's items; each item given is printed
// as an [inventory] line.
package net.minecraft.world.entity.player;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final MinecraftServer server;
    private final List<ItemStack> items = new ArrayList<>();

    public Inventory(MinecraftServer server) {
        this.server = server;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        items.add(stack);
        server.print("[inventory] " + stack);
    }

    public ItemStack getSelectedItem() {
        return items.isEmpty() ? ItemStack.EMPTY : items.getFirst();
    }
}
