// Stand-in for Minecraft (the host, not served): a kind of data an item stack can carry.
package net.minecraft.core.component;

public record DataComponentType<T>(String id) {
    @Override
    public String toString() {
        return id;
    }
}
