// Stand-in for Minecraft (the host, not served): the vanilla blocks the mod and its trials meet,
// registered in the block registry.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.List;

public final class Blocks {
    private static final Property<String> AXIS = new Property<>("axis", List.of("y", "x", "z"));
    private static final Property<String> FACING = new Property<>("facing", List.of("north", "south", "west", "east"));
    private static final Property<String> LIT = new Property<>("lit", List.of("false", "true"));

    public static final Block AIR = register("air");
    public static final Block CAVE_AIR = register("cave_air");
    public static final Block VOID_AIR = register("void_air");

    static {
        // Only the listed blocks exist in this stub, so any other id resolves to air through the
        // registry default; Minecraft registers every vanilla block.
        for (String id : List.of("stone", "cobblestone", "dirt", "coal_ore", "deepslate_coal_ore", "iron_ore",
                "deepslate_iron_ore", "copper_ore", "deepslate_copper_ore", "gold_ore", "deepslate_gold_ore",
                "emerald_ore", "deepslate_emerald_ore", "lapis_ore", "deepslate_lapis_ore", "diamond_ore",
                "deepslate_diamond_ore", "nether_gold_ore", "nether_quartz_ore", "ancient_debris")) {
            register(id);
        }
        register("redstone_ore", LIT);
        register("deepslate_redstone_ore", LIT);
        register("oak_log", AXIS);
        register("furnace", FACING, LIT);
    }

    private Blocks() {
    }

    private static Block register(String id, Property<?>... properties) {
        Block block = new Block(properties);
        BuiltInRegistries.BLOCK.register(Identifier.parse(id), block);
        return block;
    }
}
