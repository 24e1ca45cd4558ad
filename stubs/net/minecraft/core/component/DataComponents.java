// Stand-in for Minecraft (the host, not served): the item data components used here.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;

public final class DataComponents {
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>("minecraft:item_name");

    private DataComponents() {
    }
}
