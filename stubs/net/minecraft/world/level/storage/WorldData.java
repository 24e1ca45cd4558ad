// Stand-in for Minecraft (the host, not served): the saved world's data.
package net.minecraft.world.level.storage;

public interface WorldData {
}
