// Stand-in for the host's console (the Fabric loader starting a Minecraft server; not served):
// loads the `main` entrypoints named in fabric.mod.json, starts the server with the world in
// ./world (or the folder named as the first argument), puts one player, an operator, at spawn,
// ticks 20 times a second on this thread and runs each line of standard input on it:
//   /<command> | console <command> | suggest <partial command> | use <x> <y> <z> [sneak]
//   tp <x> <y> <z> [<dimension>] | fill <x1> <y1> <z1> <x2> <y2> <z2> <block>
//   blocks <x1> <y1> <z1> <x2> <y2> <z2> | wait <seconds> | stop
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class HostConsole {
    private HostConsole() {
    }

    public static void loadMods() throws Exception {
        try (Reader reader = new InputStreamReader(HostConsole.class.getResourceAsStream("/fabric.mod.json"))) {
            // Reads only the first fabric.mod.json on the classpath and only plain class-name
            // strings; the Fabric loader gathers every mod's file and also accepts entries given
            // as objects with an adapter, or member references such as Class::field.
            for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        loadMods();
        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "world"), System.out::println);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), 0.5, 64.0, 0.5, 4);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server as well.
            }
            lines.add("stop");
        });
        input.setDaemon(true);
        input.start();

        long resumeAt = 0L;
        while (true) {
            long tickStart = System.currentTimeMillis();
            for (String line; tickStart >= resumeAt && (line = lines.poll()) != null; ) {
                String[] words = line.trim().split("\\s+");
                try {
                    switch (words[0]) {
                        case "stop" -> {
                            return;
                        }
                        case "wait" -> resumeAt = tickStart + (long) (Double.parseDouble(words[1]) * 1000.0);
                        case "console" -> server.getCommands().performPrefixedCommand(
                                server.createCommandSourceStack(), line.trim().substring("console".length()).trim());
                        case "suggest" -> {
                            String partial = line.substring(line.indexOf("suggest") + "suggest ".length());
                            server.print("[suggest] " + String.join(" ", server.getCommands().getDispatcher()
                                    .getCompletionSuggestions(partial.startsWith("/") ? partial.substring(1) : partial,
                                            player.createCommandSourceStack()).join().list()));
                        }
                        case "use" -> {
                            player.setShiftKeyDown(words.length > 4 && words[4].equals("sneak"));
                            // Fires only the Fabric callback and ignores its result; in the game a
                            // PASS result lets vanilla block use follow, which never happens here.
                            UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                                    new BlockHitResult(position(words, 1)));
                        }
                        case "tp" -> player.teleportTo(words.length > 4
                                        ? server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(words[4])))
                                        : player.level(), Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                                Double.parseDouble(words[3]), Set.of(), 0.0F, 0.0F, true);
                        case "fill" -> {
                            BlockState state = blockState(words[7]);
                            for (BlockPos position : box(words)) {
                                player.level().setBlock(position, state, 3);
                            }
                        }
                        case "blocks" -> {
                            Map<String, Integer> counts = new LinkedHashMap<>();
                            for (BlockPos position : box(words)) {
                                counts.merge(player.level().getBlockState(position).toString(), 1, Integer::sum);
                            }
                            counts.forEach((state, count) -> server.print("[blocks] " + state + " " + count));
                        }
                        default -> {
                            if (line.startsWith("/")) {
                                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.trim());
                            } else if (!line.isBlank() && !line.startsWith("#")) {
                                server.print("[console] Unknown line: " + line);
                            }
                        }
                    }
                } catch (RuntimeException exception) {
                    server.print("[console] Cannot run '" + line + "': " + exception);
                }
            }
            server.tickServer();
            // Sleeps only the rest of this tick's 50 ms and never catches up; the vanilla server
            // schedules ticks against a running deadline and runs missed ones back to back.
            Thread.sleep(Math.max(0L, 50L - (System.currentTimeMillis() - tickStart)));
        }
    }

    private static BlockPos position(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static Iterable<BlockPos> box(String[] words) {
        BlockPos first = position(words, 1);
        BlockPos second = position(words, 4);
        return BlockPos.betweenClosed(first.getX(), first.getY(), first.getZ(), second.getX(), second.getY(), second.getZ());
    }

    /** A block id with optional properties, such as furnace[facing=east,lit=true]. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState blockState(String text) {
        String[] parts = text.split("[\\[\\]]");
        Identifier id = Identifier.parse(parts[0]);
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(id)) {
            throw new IllegalArgumentException("Unknown block type '" + parts[0] + "'");
        }
        for (String entry : parts.length > 1 ? parts[1].split(",") : new String[0]) {
            String[] pair = entry.split("=");
            Property property = state.getProperties().stream().filter(candidate -> candidate.getName().equals(pair[0]))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown property " + entry));
            state = state.setValue(property, (Comparable) property.getValue(pair[1]).orElseThrow());
        }
        return state;
    }
}
