// Stand-in for Minecraft (the host, not served): a server with the three vanilla levels held in
// memory, world spawn at 0 64 0, its players and its command dispatcher. Building it fires
// command registration and Fabric API's server start; every tick fires the end-of-tick event.
// What players receive goes, a line each, to the given output.
package net.minecraft.server;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class MinecraftServer {
    private final Path worldPath;
    private final Consumer<String> output;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final PrimaryLevelData worldData = new PrimaryLevelData(new LevelData.RespawnData(new BlockPos(0, 64, 0)));
    private final Commands commands;
    private int tickCount;

    public MinecraftServer(Path worldPath, Consumer<String> output) {
        this.worldPath = worldPath;
        this.output = output;
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(dimension, new ServerLevel(this, dimension));
        }
        this.commands = new Commands();
        // SERVER_STARTING fires as soon as the server is built, with no world loading before it;
        // with Fabric API in Minecraft it fires once the server starts running.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public int getTickCount() {
        return tickCount;
    }

    public Commands getCommands() {
        return commands;
    }

    public List<ServerPlayer> getPlayerList() {
        return players;
    }

    public CommandSourceStack createCommandSourceStack() {
        BlockPos spawn = worldData.getRespawnData().pos();
        return new CommandSourceStack(this, null, overworld(), new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), new Vec2(0.0F, 0.0F), 4);
    }

    public void tickServer() {
        tickCount++;
        // Only the end-of-tick event fires here; Fabric API in Minecraft also fires a
        // start-of-tick event before the tick's work.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void print(String line) {
        output.accept(line);
    }
}
