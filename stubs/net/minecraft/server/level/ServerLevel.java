// Stand-in for Minecraft (the host, not served): a level whose blocks are held in memory, air
// where nothing was set.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public BlockState getBlockState(BlockPos position) {
        return blocks.getOrDefault(position, Blocks.AIR.defaultBlockState());
    }

    /**
     * Flags are ignored and no neighbour updates happen, and it always returns true; Minecraft
     * returns false for an unchanged state or an out-of-bounds position.
     */
    public boolean setBlock(BlockPos position, BlockState state, int flags) {
        blocks.put(position, state);
        return true;
    }

    public long getGameTime() {
        return server.getTickCount();
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().stream().filter(player -> player.level() == this).toList();
    }
}
