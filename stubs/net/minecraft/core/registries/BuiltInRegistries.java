// Stand-in for Minecraft (the host, not served): the block registry, which answers air for an unknown id.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(() -> Blocks.AIR);

    private BuiltInRegistries() {
    }
}
