package obdevan;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.HostConsole;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The mod as the host runs it: loaded once through fabric.mod.json, then a server on the given
 * world folder with one player at spawn. Everything players receive is kept in {@link #output}.
 */
final class Host {
    static {
        try {
            HostConsole.loadMods();
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    final Path world;
    final List<String> output = new ArrayList<>();
    final MinecraftServer server;
    final ServerPlayer player;

    Host(Path world) {
        this.world = world;
        this.server = new MinecraftServer(world, output::add);
        this.player = new ServerPlayer(server, server.overworld(), 0.5, 64.0, 0.5, 4);
    }

    /** Runs a command as the player and returns what it printed. */
    List<String> run(String command) {
        int from = output.size();
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        return List.copyOf(output.subList(from, output.size()));
    }

    List<String> console(String command) {
        int from = output.size();
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
        return List.copyOf(output.subList(from, output.size()));
    }

    List<String> suggest(String partial) {
        return server.getCommands().getDispatcher().getCompletionSuggestions(partial, player.createCommandSourceStack()).join().list();
    }

    void use(int x, int y, int z, boolean sneak) {
        player.setShiftKeyDown(sneak);
        UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, new BlockHitResult(new BlockPos(x, y, z)));
    }

    /** Moves the player, forgetting what was printed so far. */
    void moveTo(ServerLevel level, double x, double y, double z) {
        player.teleportTo(level, x, y, z, Set.of(), 0.0F, 0.0F, true);
        output.clear();
    }

    void fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        for (BlockPos position : BlockPos.betweenClosed(x1, y1, z1, x2, y2, z2)) {
            server.overworld().setBlock(position, HostConsole.blockState(block), 3);
        }
    }

    String block(int x, int y, int z) {
        return server.overworld().getBlockState(new BlockPos(x, y, z)).toString();
    }

    /** Each block state in the box with its count. */
    Map<String, Integer> blocks(int x1, int y1, int z1, int x2, int y2, int z2) {
        Map<String, Integer> counts = new TreeMap<>();
        for (BlockPos position : BlockPos.betweenClosed(x1, y1, z1, x2, y2, z2)) {
            counts.merge(block(position.getX(), position.getY(), position.getZ()), 1, Integer::sum);
        }
        return counts;
    }

    /** Takes the wand and clicks Position 1, then Position 2. */
    void select(int x1, int y1, int z1, int x2, int y2, int z2) {
        run("/mine wand");
        use(x1, y1, z1, false);
        use(x2, y2, z2, true);
    }

    /** A stone box 0 60 0 to 2 62 2 made a mine with the wand, and the player standing inside it. */
    Host mine(String id, String resetTime) {
        fill(0, 60, 0, 2, 62, 2, "stone");
        select(0, 60, 0, 2, 62, 2);
        run("/mine create " + id + " " + resetTime);
        moveTo(server.overworld(), 1.5, 61.0, 1.5);
        return this;
    }

    /** Ticks the server as the host does, on the wall clock, until done holds. */
    void tickUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out; output was " + output);
            }
            server.tickServer();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    JsonObject json(String file) {
        try {
            return JsonParser.parseString(Files.readString(world.resolve("resetforge_mines").resolve(file))).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    void write(String file, String content) {
        try {
            Files.createDirectories(world.resolve("resetforge_mines"));
            Files.writeString(world.resolve("resetforge_mines").resolve(file), content);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
