// Stand-in for Minecraft (the host, not served): an item with its data components.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stacks in this stub carry no count, unlike Minecraft's, which hold a number of items.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR);

    private final Item item;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this.item = item;
    }

    public boolean is(Item item) {
        return this.item == item;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    @Override
    public String toString() {
        return item + (components.isEmpty() ? "" : components.toString());
    }
}
