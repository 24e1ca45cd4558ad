/*
 * Checks the rules beneath the jobs: MineManager's duration and warning-time parsers, called
 * directly, and through Host, id and y-range parsing, block and weight validation, weighted layer
 * choice, lenient block-state restore, the retry after a failed reset, the safe-destination
 * fallback, selection checks and reports of unknown mines and profiles.
 */
package obdevan;

import com.google.gson.JsonObject;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules, branches and error paths that the jobs rest on. */
class MineRulesTest {
    @TempDir
    Path world;

    /**
     * Asserts that exactly one line was printed, and shows every line if not.
     */
    private static String onlyLine(List<String> lines) {
        assertEquals(1, lines.size(), lines.toString());
        return lines.getFirst();
    }

    @Test
    void durationsAndWarningTimesParse() throws MineOperationException {
        assertEquals(90L, MineManager.parseDurationSeconds("90"));
        // Surrounding spaces are trimmed and the suffix is case-insensitive, so " 5M " becomes 5 ×
        // 60 = 300.
        assertEquals(300L, MineManager.parseDurationSeconds(" 5M "));
        assertEquals(7_200L, MineManager.parseDurationSeconds("2h"));
        assertEquals(10L, MineManager.parseDurationSeconds("10s"));
        // Rejects blank, zero, negative, a suffix with no number, a decimal, and a maximum long
        // count of hours, whose seconds would not fit in a long.
        for (String bad : List.of("", "0", "-5", "m", "1.5h", "9223372036854775807h")) {
            assertThrows(MineOperationException.class, () -> MineManager.parseDurationSeconds(bad), bad);
        }
        // A trailing comma is tolerated. The parser keeps the given order and any repeats, as in
        // 5, 15, 5.
        assertEquals(List.of(15, 10), MineManager.parseWarningTimes("15,10,"));
        assertEquals(List.of(5, 15, 5), MineManager.parseWarningTimes(" 5, 15 ,5"));
        // Rejects a blank input, an empty middle entry, zero and non-numbers.
        for (String bad : List.of(" ", "15,,5", "0", "ten")) {
            assertThrows(MineOperationException.class, () -> MineManager.parseWarningTimes(bad), bad);
        }

        Host host = new Host(world).mine("main", "1h");
        host.run("/mine config warnings main 5,15,5");
        // Once stored, 5,15,5 becomes [15, 5]: sorted highest first, without repeats.
        assertTrue(host.run("/mine list").getFirst().contains("warnings [15, 5],"), "stored highest first without repeats");
        assertEquals("[error] Invalid reset time '0'. Use seconds, or suffix with s, m, or h.", onlyLine(host.run("/mine create other 0")));
    }

    @Test
    void yRangesParse() {
        Host host = new Host(world);
        host.run("/mine profile create p");
        host.run("/mine profile layer set p a 49-20 dirt 1");
        // Negative bounds are accepted: -10--5 is -10 to -5, and -10-5 is -10 to 5. The range
        // 49-20 is listed as 20-49.
        host.run("/mine profile layer set p b -10--5 dirt 1");
        host.run("/mine profile layer set p c -10-5 dirt 1");
        assertTrue(host.run("/mine profile list").getFirst()
                .endsWith("layers= [a 20-49 {minecraft:dirt=1}] [b -10--5 {minecraft:dirt=1}] [c -10-5 {minecraft:dirt=1}]"));
        for (String bad : List.of("-5", "20-", "a-b", "20")) {
            assertEquals("[error] Invalid y_range '" + bad + "'. Use min-max, such as 20-49.",
                    onlyLine(host.run("/mine profile layer set p d " + bad + " dirt 1")));
        }
    }

    @Test
    void idsAreLowercasedAndValidated() {
        Host host = new Host(world);
        // Mixed case is lowercased; underscores and hyphens are kept.
        assertTrue(onlyLine(host.run("/mine profile create Main_Mine-2")).startsWith("[chat] Created ore distribution profile 'main_mine-2'"));
        String rule = "[error] Mine IDs may only contain lowercase letters, numbers, underscores, and hyphens.";
        assertEquals(rule, onlyLine(host.run("/mine profile create bad.id")));
        // A 65-character id is refused with the same rule message as a bad character.
        assertEquals(rule, onlyLine(host.run("/mine profile create " + "a".repeat(65))));
        // A colon ends the command parser's word argument, so this error comes from command
        // parsing, not from the id rule.
        assertEquals("[error] Expected whitespace to end one argument, but found trailing data",
                onlyLine(host.run("/mine profile create bad:id")));
    }

    @Test
    void blockAndWeightEntriesParse() {
        Host host = new Host(world);
        host.run("/mine profile create rich");
        assertEquals("[error] Use <block> <weight>, such as stone 40 or modid:custom_ore 5.", onlyLine(host.run("/mine profile set rich stone")));
        assertEquals("[error] Invalid weight '-1'. Use a non-negative whole number.", onlyLine(host.run("/mine profile set rich stone -1")));
        assertEquals("[error] Invalid weight 'many'. Use a non-negative whole number.", onlyLine(host.run("/mine profile set rich stone many")));
        assertEquals("[error] Unknown block id 'diamnd_ore'.", onlyLine(host.run("/mine profile set rich diamnd_ore 10")));
        assertEquals("[error] Unknown block id 'diamnd_ore'.", onlyLine(host.run("/mine profile layer set rich deep 1-5 diamnd_ore 10")));
        assertTrue(onlyLine(host.run("/mine profile set rich bad$block 3")).startsWith("[error] Invalid block id 'bad$block'."));
        // None of the failed edits above changed the stored distribution.
        assertEquals("{\"minecraft:stone\":100}", host.json("profiles.json").getAsJsonObject("rich").get("distribution").toString());

        // Namespace and path are matched regardless of case.
        host.run("/mine profile set rich Minecraft:Diamond_Ore 5");
        host.run("/mine profile set rich air 5");
        host.run("/mine profile set rich cave_air 5");
        host.run("/mine profile set rich stone 0");
        JsonObject distribution = host.json("profiles.json").getAsJsonObject("rich").getAsJsonObject("distribution");
        // Air is kept when named directly, while cave air leaves no entry.
        assertEquals(Set.of("minecraft:diamond_ore", "minecraft:air"), distribution.keySet(), "air only when named, never cave air");
        host.run("/mine profile set rich diamond_ore 0");
        host.run("/mine profile set rich air 0");
        // Zeroing the last two entries empties the base, which then falls back to stone at 100.
        assertEquals("{\"minecraft:stone\":100}", host.json("profiles.json").getAsJsonObject("rich").get("distribution").toString(),
                "an emptied base falls back to stone");
    }

    @Test
    void weightedChoiceFollowsTheFirstMatchingLayerByY() {
        Host host = new Host(world);
        // The box is 10 × 5 × 10 = 500 blocks, and its short one-second warning keeps the reset
        // quick.
        host.fill(0, 60, 0, 9, 64, 9, "stone");
        host.select(0, 60, 0, 9, 64, 9);
        host.run("/mine create big 1h");
        host.run("/mine config warnings big 1");
        host.run("/mine profile create mix");
        host.run("/mine profile set mix dirt 1");
        host.run("/mine profile set mix stone 1");
        host.run("/mine profile layer set mix upper 63-64 iron_ore 1");
        host.run("/mine profile layer set mix hidden 64-64 gold_ore 1");
        host.run("/mine profile layer set mix empty 60-60 gold_ore 0");
        host.run("/mine profile assign big mix");
        host.run("/mine reset big");
        host.tickUntil(() -> host.block(0, 64, 0).equals("minecraft:iron_ore"));
        Map<String, Integer> lower = host.blocks(0, 60, 0, 9, 62, 9);
        assertEquals(Set.of("minecraft:dirt", "minecraft:stone"), lower.keySet());
        // Rows 60 to 62 hold 300 blocks at even dirt and stone weights; more than 60 of each is a
        // loose bound. The zero-weight layer at y 60 leaves that row on the base mix.
        assertTrue(lower.get("minecraft:dirt") > 60 && lower.get("minecraft:stone") > 60, lower.toString());
        // Rows 63 and 64 are 200 blocks of iron ore: upper, added first, wins at y 64 over hidden.
        assertEquals(Map.of("minecraft:iron_ore", 200), host.blocks(0, 63, 0, 9, 64, 9));
    }

    @Test
    void blockStatesKeepTheirPropertiesAndRestoreLeniently() {
        Host host = new Host(world);
        host.fill(0, 60, 0, 2, 60, 0, "stone");
        host.fill(0, 60, 0, 0, 60, 0, "furnace[facing=east,lit=true]");
        host.fill(1, 60, 0, 1, 60, 0, "oak_log[axis=x]");
        host.select(0, 60, 0, 2, 60, 0);
        host.run("/mine create main 1h");
        String saved = host.json("mines.json").getAsJsonObject("main").get("savedBlocks").toString();
        // The snapshot keeps each block's properties in its state string.
        assertTrue(saved.contains("\"state\":\"minecraft:furnace[facing=east,lit=true]\"") && saved.contains("\"minecraft:oak_log[axis=x]\""), saved);

        // The file is edited to give the furnace an invalid facing, an unknown property and a
        // broken pair, and to turn stone into an unknown block.
        host.write("mines.json", host.json("mines.json").toString()
                .replace("minecraft:furnace[facing=east,lit=true]", "minecraft:furnace[facing=up,bogus=1,lit=true,=x]")
                .replace("minecraft:stone", "minecraft:no_such_block"));
        Host restarted = new Host(world);
        restarted.run("/mine config warnings main 1");
        restarted.fill(0, 60, 0, 2, 60, 0, "dirt");
        restarted.run("/mine reset main");
        restarted.tickUntil(() -> !restarted.block(1, 60, 0).equals("minecraft:dirt"));
        // The furnace keeps lit=true while the facing it could not use falls back to north; the
        // unknown block is restored as air.
        assertEquals(List.of("minecraft:furnace[facing=north,lit=true]", "minecraft:oak_log[axis=x]", "minecraft:air"),
                List.of(restarted.block(0, 60, 0), restarted.block(1, 60, 0), restarted.block(2, 60, 0)));
    }

    @Test
    void failedResetIsRetriedAfterAtLeastAMinute() {
        Host host = new Host(world).mine("main", "10");
        // Points the mine at a profile named ghost that does not exist.
        host.write("mines.json", host.json("mines.json").toString().replace("\"savedBlocks\"", "\"generationProfileId\":\"ghost\",\"savedBlocks\""));
        Host restarted = new Host(world);
        restarted.run("/mine config warnings main 1");
        assertTrue(onlyLine(restarted.run("/mine list")).contains("mode ore distribution profile 'ghost'"));
        long requested = System.currentTimeMillis();
        restarted.run("/mine reset main");
        // The interval is only 10 seconds, so a next reset more than 30 seconds after the request
        // can only come from a retry.
        restarted.tickUntil(() -> restarted.json("mines.json").getAsJsonObject("main").get("nextResetEpochMillis").getAsLong() > requested + 30_000L);
        long retry = restarted.json("mines.json").getAsJsonObject("main").get("nextResetEpochMillis").getAsLong() - requested;
        // The retry lands between 60 and 65 seconds after the request, allowing for time spent
        // ticking.
        assertTrue(retry >= 60_000L && retry < 65_000L, "retry in " + retry + " ms");
    }

    @Test
    void unreachableSafeDestinationFallsBackToWorldSpawn() {
        Host host = new Host(world).mine("main", "1h");
        host.run("/mine setspawn main");
        // Moves the saved destination into a dimension the server lacks.
        host.write("mines.json", host.json("mines.json").toString().replace("\"dimensionId\":\"minecraft:overworld\",\"x\"", "\"dimensionId\":\"minecraft:moon\",\"x\""));
        Host restarted = new Host(world);
        restarted.run("/mine config warnings main 1");
        restarted.moveTo(restarted.server.overworld(), 1.5, 61.0, 1.5);
        restarted.run("/mine reset main");
        restarted.tickUntil(() -> restarted.output.stream().anyMatch(line -> line.startsWith("[teleport]")));
        assertTrue(restarted.output.contains("[teleport] minecraft:overworld 0.5 65.0 0.5 0.0 0.0"), restarted.output.toString());
    }

    @Test
    void createRejectsMissingOrMismatchedSelections() {
        Host host = new Host(world);
        assertEquals("[error] Select Position 1 and Position 2 first with /mine wand.", onlyLine(host.run("/mine create main 1h")));
        host.run("/mine wand");
        host.moveTo(host.server.getLevel(Level.NETHER), 0.5, 64.0, 0.5);
        host.use(0, 60, 0, true);
        // In the nether only Position 2 is set, so the selection is incomplete.
        assertEquals("[error] Select both positions first. Right-click for Position 1 and shift-right-click for Position 2.",
                onlyLine(host.run("/mine create main 1h")));
        host.use(2, 62, 2, false);
        host.moveTo(host.server.overworld(), 0.5, 64.0, 0.5);
        // Both corners are now in the nether, but the player stands in the overworld.
        assertEquals("[error] Your selected positions are in minecraft:the_nether, but you are currently in minecraft:overworld.",
                onlyLine(host.run("/mine create main 1h")));
        host.use(0, 60, 0, false);
        host.output.clear();
        assertEquals("[error] Select both positions first. Right-click for Position 1 and shift-right-click for Position 2.",
                onlyLine(host.run("/mine create main 1h")), "a click in another dimension starts a new selection");
        // The console has no player to take a selection from.
        assertEquals("[error] A player is required to run this command here", onlyLine(host.console("mine create main 1h")));
        host.use(1, 61, 1, true);
        host.run("/mine create main 1h");
        // Main is lowercased before the duplicate check, so it clashes with main.
        assertEquals("[error] A mine with id 'main' already exists.", onlyLine(host.run("/mine create Main 2h")));
    }

    @Test
    void unknownMinesAndProfilesAreReported() {
        Host host = new Host(world).mine("main", "1h");
        assertEquals("[error] No mine exists with id 'nope'.", onlyLine(host.run("/mine reset nope")));
        assertEquals("[error] No mine exists with id 'nope'.", onlyLine(host.run("/mine config sound nope true")));
        // Unknown mines are reported from the console as well as from the player.
        assertEquals("[error] No mine exists with id 'nope'.", onlyLine(host.console("mine profile clear nope")));
        assertEquals("[error] No ore distribution profile exists with name 'ghost'.", onlyLine(host.run("/mine profile assign main ghost")));
        assertEquals("[error] No ore distribution profile exists with name 'ghost'.", onlyLine(host.run("/mine profile set ghost stone 1")));
    }
}
