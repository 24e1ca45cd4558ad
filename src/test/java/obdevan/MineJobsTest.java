/*
 * Runs end-to-end tests of each player-facing job on a fresh Host built on a JUnit temporary
 * world. The tests issue /mine commands, wand clicks and wall-clock ticks, then check the captured
 * output lines, tagged by channel such as [chat], [actionbar], [sound] and [teleport], and the
 * JSON files the mod writes under resetforge_mines. Several tests start from startedMine and use a
 * one-second warning, so a manual reset finishes after about a second of ticking.
 */
package obdevan;

import com.google.gson.JsonObject;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test for each job, driven through the commands, clicks and ticks the host hands the mod. */
class MineJobsTest {
    /**
     * This is the first warning line when the warning times are just [1].
     */
    private static final String WARNING_1 = "Mine main resets in 1...";

    /**
     * Each test gets its own world folder, so mines.json and profiles.json never carry over
     * between tests.
     */
    @TempDir
    Path world;

    /**
     * The one-hour interval keeps a scheduled reset from firing during a test. The warning time of
     * 1 lets a manual reset complete quickly.
     */
    private Host startedMine() {
        Host host = new Host(world).mine("main", "1h");
        host.run("/mine config warnings main 1");
        return host;
    }

    /**
     * Returns the profile's raw JSON text, so callers compare both field order and content.
     */
    private static String profile(Host host, String name) {
        return host.json("profiles.json").get(name).toString();
    }

    @Test
    void j1ModLoadsThroughItsEntrypoint() {
        // A reply to /mine list shows that the command tree was registered through the entrypoint.
        assertEquals(List.of("[chat] No mines have been created yet."), new Host(world).run("/mine list"));
    }

    @Test
    void j2WandIsGiven() {
        Host host = new Host(world);
        assertEquals(List.of(
                "[inventory] minecraft:blaze_rod{minecraft:item_name=Mine Selection Tool}",
                "[chat] Given mine selection tool. Right-click a block for Position 1; shift-right-click for Position 2."
        ), host.run("/mine wand"));
    }

    @Test
    void j3WandClicksSelectBothPositions() {
        Host host = new Host(world);
        // Without the wand the click passes silently, so nothing is printed.
        host.use(1, 2, 3, false);
        assertEquals(List.of(), host.output);
        host.run("/mine wand");
        // Clears the wand-giving lines so that only the click messages are compared.
        host.output.clear();
        host.use(1, 2, 3, false);
        host.use(-4, 5, 6, true);
        assertEquals(List.of(
                "[chat] Position 1 set to 1, 2, 3 in minecraft:overworld.",
                "[chat] Position 2 set to -4, 5, 6 in minecraft:overworld."
        ), host.output);
    }

    @Test
    void j4CreateSnapshotsTheSelection() {
        Host host = new Host(world);
        host.fill(0, 60, 0, 2, 62, 2, "stone");
        // The corners are clicked in reverse order, yet create reports 27 blocks and stores origin
        // x 0 and minY 60, so the box is normalised to its minimum and maximum. The id Main
        // becomes main, and 5m becomes 300 seconds.
        host.select(2, 62, 2, 0, 60, 0);
        assertEquals(List.of("[chat] Created mine 'main' from your selection (27 blocks). Resets every 300 seconds."),
                host.run("/mine create Main 5m"));
        JsonObject mine = host.json("mines.json").getAsJsonObject("main");
        assertEquals(27, mine.getAsJsonArray("savedBlocks").size());
        // Saved blocks hold offsets from the origin: the first entry at 0,0,0 is world block
        // 0,60,0.
        assertEquals("{\"x\":0,\"y\":0,\"z\":0,\"state\":\"minecraft:stone\"}", mine.getAsJsonArray("savedBlocks").get(0).toString());
        assertEquals(0, mine.get("originX").getAsInt());
        assertEquals(60, mine.get("minY").getAsInt());
        assertEquals("minecraft:overworld", mine.get("dimensionId").getAsString());
    }

    @Test
    void j5ManualResetWarnsMovesPlayersOutAndRestores() {
        Host host = startedMine();
        // Overwriting the box with dirt stands in for mining, so the restore is visible.
        host.fill(0, 60, 0, 2, 62, 2, "dirt");
        // With warnings [1], the reset command sends the one-second warning to chat and the action
        // bar, plays a pling at volume 1.0 and pitch 1.6, then confirms the countdown.
        assertEquals(List.of(
                "[chat] " + WARNING_1,
                "[actionbar] " + WARNING_1,
                "[sound] minecraft:block.note_block.pling 1.0 1.6",
                "[chat] Started reset warning countdown for mine 'main'. Reset begins in 1 seconds."
        ), host.run("/mine reset main"));
        host.output.clear();
        host.tickUntil(() -> host.block(1, 61, 1).equals("minecraft:stone"));
        // The player standing at 1.5, 61, 1.5 is inside the box and is moved to world spawn before
        // being told about the reset.
        assertEquals(List.of(
                "[teleport] minecraft:overworld 0.5 65.0 0.5 0.0 0.0",
                "[chat] Mine main reset started; you were moved to safety.",
                "[actionbar] Mine main reset started; you were moved to safety."
        ), host.output);
        assertEquals(Map.of("minecraft:stone", 27), host.blocks(0, 60, 0, 2, 62, 2));
    }

    @Test
    void j6ResetsOnTheScheduleAndReschedules() {
        // An interval of "1" means one second, so the scheduled reset fires during the test. At
        // 0.5, 64, 0.5 the player's x and z lie inside 0..2, but y 64 is above the top block row
        // at 62, so the player counts as outside. moveTo also clears the creation messages.
        Host host = new Host(world).mine("main", "1");
        host.moveTo(host.server.overworld(), 0.5, 64.0, 0.5);
        long firstReset = host.json("mines.json").getAsJsonObject("main").get("nextResetEpochMillis").getAsLong();
        host.fill(0, 60, 0, 2, 62, 2, "dirt");
        host.tickUntil(() -> host.block(1, 61, 1).equals("minecraft:stone"));
        long nextReset = host.json("mines.json").getAsJsonObject("main").get("nextResetEpochMillis").getAsLong();
        // After the reset, the next time has moved forward by at least the one-second interval.
        assertTrue(nextReset >= firstReset + 1_000L, "rescheduled by the interval");
        assertEquals(List.of(), host.output, "a player outside the mine is neither warned nor moved");
    }

    @Test
    void j7CustomSafeDestinationAndBackToSpawn() {
        Host host = startedMine();
        // The player goes to the nether with yaw 90 and pitch 30, so setspawn records the
        // dimension, the position and the rotation.
        host.player.teleportTo(host.server.getLevel(net.minecraft.world.level.Level.NETHER), 10.5, 70.0, -3.5, java.util.Set.of(), 90.0F, 30.0F, true);
        assertEquals(List.of("[chat] Set safe reset destination for mine 'main' to your current location."), host.run("/mine setspawn main"));
        host.moveTo(host.server.overworld(), 1.5, 61.0, 1.5);
        host.run("/mine reset main");
        // Leaving the overworld is the sign that the custom destination was used.
        host.tickUntil(() -> host.player.level() != host.server.overworld());
        assertTrue(host.output.contains("[teleport] minecraft:the_nether 10.5 70.0 -3.5 90.0 30.0"), host.output.toString());
        assertEquals(List.of("[chat] Cleared custom safe reset destination for mine 'main'. Players will use world spawn."),
                host.run("/mine clearspawn main"));
        // Clearing removes the safeDestination key from the saved warning config entirely.
        assertFalse(host.json("mines.json").getAsJsonObject("main").getAsJsonObject("warningConfig").has("safeDestination"));
    }

    @Test
    void j8TeleportSafetyOff() {
        Host host = startedMine();
        assertEquals(List.of("[chat] Updated mine 'main': Teleport safety is now disabled."), host.run("/mine config teleport main false"));
        host.run("/mine reset main");
        host.output.clear();
        // Waits for the first line after the countdown; with safety off, this notice replaces the
        // teleport.
        host.tickUntil(() -> !host.output.isEmpty());
        assertEquals(List.of(
                "[chat] Mine main is resetting now. Teleport safety is disabled for this mine.",
                "[actionbar] Mine main is resetting now. Teleport safety is disabled for this mine."
        ), host.output);
    }

    @Test
    void j9WarningSoundOff() {
        Host host = startedMine();
        assertEquals(List.of("[chat] Updated mine 'main': Warning sound is now disabled."), host.run("/mine config sound main false"));
        assertEquals(List.of("[chat] " + WARNING_1, "[actionbar] " + WARNING_1),
                host.run("/mine reset main").subList(0, 2));
        // Checks everything printed in the test, not just the reset reply, for a sound line.
        assertFalse(host.output.stream().anyMatch(line -> line.startsWith("[sound]")));
    }

    @Test
    void j10WarningTimes() {
        Host host = startedMine();
        // The spaced list "3, 1" is accepted. The countdown starts at the highest time, so both
        // the first warning and the confirmation name 3 seconds.
        assertEquals(List.of("[chat] Updated mine 'main': Warning times set to [3, 1]."), host.run("/mine config warnings main 3, 1"));
        List<String> reset = host.run("/mine reset main");
        assertEquals("[chat] Mine main resets in 3...", reset.getFirst());
        assertEquals("[chat] Started reset warning countdown for mine 'main'. Reset begins in 3 seconds.", reset.getLast());
    }

    @Test
    void j11MessageChannel() {
        Host host = startedMine();
        // The channel argument is matched regardless of case. With actionbar, the warning appears
        // only there, followed by the sound.
        assertEquals(List.of("[chat] Updated mine 'main': Warning channel set to actionbar."), host.run("/mine config channel main ActionBar"));
        assertEquals(List.of("[actionbar] " + WARNING_1, "[sound] minecraft:block.note_block.pling 1.0 1.6"),
                host.run("/mine reset main").subList(0, 2));
        assertEquals(List.of("[error] Message channel must be chat, actionbar, or both."), host.run("/mine config channel main loud"));
    }

    @Test
    void j12MessageTemplates() {
        Host host = startedMine();
        // The chat channel gives one line per warning, so the checks below can index the lines.
        host.run("/mine config channel main chat");
        host.run("/mine config warningMessage main Leave <id> within <seconds>s");
        host.run("/mine config countdownMessage main <id>: <seconds>");
        assertEquals(List.of("[chat] Updated mine 'main': Teleport safety message updated. Use <id> and <seconds> placeholders as needed."),
                host.run("/mine config teleportedMessage main Moved out of <id>"));
        host.run("/mine config warnings main 6");
        // At 6 seconds the warningMessage template is used with <id> and <seconds> filled in, and
        // the pling pitch is 1.0, not the 1.6 seen at 1 second.
        assertEquals(List.of("[chat] Leave main within 6s", "[sound] minecraft:block.note_block.pling 1.0 1.0"),
                host.run("/mine reset main").subList(0, 2));
        host.run("/mine config warnings main 1");
        // At 1 second the countdownMessage template is used instead.
        assertEquals("[chat] main: 1", host.run("/mine reset main").getFirst());
        // The teleport notice uses teleportedMessage once the player is moved.
        host.tickUntil(() -> host.output.contains("[chat] Moved out of main"));
    }

    @Test
    void j13CreateProfile() {
        Host host = new Host(world);
        // The name Rich is stored as rich, and a new profile starts with stone at weight 100 and
        // no layers.
        assertEquals(List.of("[chat] Created ore distribution profile 'rich' with default 100% stone. Use /mine profile set rich <block> <weight>"
                + " and /mine profile layer set rich <layer> <y_range> <block> <weight> to customize it."), host.run("/mine profile create Rich"));
        assertEquals("{\"name\":\"rich\",\"distribution\":{\"minecraft:stone\":100},\"layers\":[]}", profile(host, "rich"));
        // The duplicate check uses the lowercased name.
        assertEquals(List.of("[error] An ore distribution profile with name 'rich' already exists."), host.run("/mine profile create rich"));
    }

    @Test
    void j14BaseWeights() {
        Host host = new Host(world);
        host.run("/mine profile create rich");
        host.run("/mine profile set rich diamond_ore 10");
        assertEquals(List.of("[chat] Updated base distribution for profile 'rich': {minecraft:diamond_ore=10}."
                + " Values are treated as weights and normalized automatically during generation."), host.run("/mine profile set rich stone 0"));
        assertEquals("{\"minecraft:diamond_ore\":10}", host.json("profiles.json").getAsJsonObject("rich").get("distribution").toString());
    }

    @Test
    void j15LayerWeights() {
        Host host = new Host(world);
        host.run("/mine profile create rich");
        // The reply echoes the range as typed, 61-60, but the saved layer has minY 60 and maxY 61.
        assertEquals(List.of("[chat] Updated layer 'deep' (61-60) for profile 'rich'. Layer weights override the base distribution"
                + " inside their Y range and normalize automatically."), host.run("/mine profile layer set rich deep 61-60 iron_ore 5"));
        assertEquals("[{\"name\":\"deep\",\"minY\":60,\"maxY\":61,\"distribution\":{\"minecraft:iron_ore\":5}}]",
                host.json("profiles.json").getAsJsonObject("rich").get("layers").toString());
    }

    @Test
    void j16ListProfiles() {
        Host host = new Host(world);
        assertEquals(List.of("[chat] No ore distribution profiles exist yet. Create one with /mine profile create <name>."), host.run("/mine profile list"));
        host.run("/mine profile create rich");
        host.run("/mine profile create poor");
        host.run("/mine profile layer set poor top 1-2 dirt 3");
        // Profiles are listed in creation order, rich before poor, and the layers part appears
        // only when a profile has layers.
        assertEquals(List.of("[chat] Ore distribution profiles:\n- rich base={minecraft:stone=100}"
                + "\n- poor base={minecraft:stone=100} layers= [top 1-2 {minecraft:dirt=3}]"), host.run("/mine profile list"));
    }

    @Test
    void j17AssignedProfileGeneratesByWeightAndLayer() {
        Host host = startedMine();
        host.run("/mine profile create ores");
        host.run("/mine profile set ores dirt 1");
        host.run("/mine profile set ores stone 0");
        // Base weights give dirt everywhere; the layer gives iron ore from y 62 to 70. The mine
        // spans y 60 to 62, so only its top row falls inside the layer.
        host.run("/mine profile layer set ores top 62-70 iron_ore 1");
        assertEquals(List.of("[chat] Assigned ore distribution profile 'ores' to mine 'main'. Future resets will generate fresh weighted"
                + " blocks instead of restoring the saved snapshot."), host.run("/mine profile assign main Ores"));
        host.run("/mine reset main");
        host.tickUntil(() -> host.block(0, 62, 0).equals("minecraft:iron_ore"));
        // Rows 60 and 61 are 2 × 9 = 18 dirt blocks, and row 62 is 9 iron ore blocks.
        assertEquals(Map.of("minecraft:dirt", 18), host.blocks(0, 60, 0, 2, 61, 2));
        assertEquals(Map.of("minecraft:iron_ore", 9), host.blocks(0, 62, 0, 2, 62, 2));
    }

    @Test
    void j18ClearProfileRestoresTheSnapshotAgain() {
        Host host = startedMine();
        host.run("/mine profile create ores");
        host.run("/mine profile assign main ores");
        host.fill(0, 60, 0, 2, 62, 2, "dirt");
        assertEquals(List.of("[chat] Mine 'main' returned to saved region mode."), host.run("/mine profile clear main"));
        host.run("/mine reset main");
        // Waiting for the dirt to change shows that the reset ran; all 27 blocks then match the
        // stone snapshot.
        host.tickUntil(() -> !host.block(1, 61, 1).equals("minecraft:dirt"));
        assertEquals(Map.of("minecraft:stone", 27), host.blocks(0, 60, 0, 2, 62, 2));
    }

    @Test
    void j19DeleteProfileReturnsItsMinesToSnapshots() {
        Host host = startedMine();
        host.run("/mine profile create ores");
        host.run("/mine profile assign main ores");
        assertEquals(List.of("[chat] Deleted ore distribution profile 'ores'. Mines that used it were returned to saved region mode."),
                host.run("/mine profile delete ores"));
        // Deleting the profile also removes generationProfileId from every mine that used it.
        assertFalse(host.json("mines.json").getAsJsonObject("main").has("generationProfileId"));
        assertEquals("{}", host.json("profiles.json").toString());
        assertEquals(List.of("[error] No ore distribution profile exists with name 'ores'."), host.run("/mine profile delete ores"));
    }

    @Test
    void j20ListMines() {
        Host host = new Host(world).mine("main", "1h");
        host.run("/mine profile create ores");
        host.run("/mine profile assign main ores");
        // The list is read straight after creation, so the remaining time still prints as the full
        // 1h 0m 0s. Warnings show the default times, and the safe destination is world spawn.
        assertEquals(List.of("[chat] Active mines:\n- main in minecraft:overworld [0,60,0 -> 2,62,2], next reset in 1h 0m 0s,"
                + " mode ore distribution profile 'ores', warnings [15, 10, 5, 4, 3, 2, 1], teleport enabled, safe destination world spawn"),
                host.run("/mine list"));
    }

    @Test
    void j21DeleteMine() {
        Host host = new Host(world).mine("main", "1h");
        // The visitor has permission level 0, while the host's player has 4.
        ServerPlayer visitor = new ServerPlayer(host.server, host.server.overworld(), 0.5, 64.0, 0.5, 0);
        host.server.getCommands().performPrefixedCommand(visitor.createCommandSourceStack(), "/mine delete main");
        // The rejected command leaves the mine saved and ends with an error line.
        assertTrue(host.json("mines.json").has("main"), "only operators may use /mine");
        assertTrue(host.output.getLast().startsWith("[error] "));
        assertEquals(List.of("[chat] Deleted mine 'main'."), host.run("/mine delete main"));
        assertEquals("{}", host.json("mines.json").toString());
        // Deleting the same id again reports that the mine is missing.
        assertEquals(List.of("[error] No mine exists with id 'main'."), host.run("/mine delete main"));
    }

    @Test
    void j22TabCompletion() {
        Host host = new Host(world).mine("main", "1h");
        host.run("/mine profile create rich");
        assertEquals(List.of("main"), host.suggest("mine reset "));
        assertEquals(List.of("rich"), host.suggest("mine profile assign main "));
        assertEquals(List.of("chat", "actionbar", "both"), host.suggest("mine config channel main "));
        // Channel suggestions are filtered by the typed prefix.
        assertEquals(List.of("actionbar"), host.suggest("mine config channel main a"));
    }

    @Test
    void j23DataSurvivesARestartAndHandEditedProfilesAreRepaired() {
        Host host = new Host(world).mine("main", "1h");
        // The hand-written file mixes valid and invalid entries: a capitalised key, a mismatched
        // name field, duplicate ids with and without a namespace, an unknown block, a negative
        // weight, a bad property value, an unclosed state, a layer with a reversed range holding
        // only cave air, a null profile and a profile whose only block is unknown.
        host.write("profiles.json", """
                {
                  "Rich": {"name": "other", "distribution": {"stone": 60, "minecraft:stone": 40, "bogus_block": 5,
                    "iron_ore": -3, "oak_log[axis=z]": 7, "oak_log[axis=q]": 1, "furnace[lit=true": 1},
                    "layers": [{"name": "air", "minY": 5, "maxY": 1, "distribution": {"cave_air": 5}}]},
                  "broken": null,
                  "hollow": {"name": "hollow", "distribution": {"nothing": 1}, "layers": []}
                }
                """);
        // A new Host on the same folder reloads the data as if after a restart.
        Host restarted = new Host(world);
        String list = restarted.run("/mine profile list").getFirst();
        assertTrue(list.matches("(?s).*- rich base=\\{[^}]*minecraft:oak_log\\[axis=z]=7.*\n- hollow base=\\{minecraft:stone=100}"), list);
        JsonObject rich = restarted.json("profiles.json").getAsJsonObject("rich");
        JsonObject distribution = rich.getAsJsonObject("distribution");
        // stone and minecraft:stone are merged, 60 + 40 = 100; oak_log[axis=z] keeps 7. Every
        // other entry is dropped, leaving 2 entries.
        assertEquals(List.of(100, 7, 2), List.of(distribution.get("minecraft:stone").getAsInt(),
                distribution.get("minecraft:oak_log[axis=z]").getAsInt(), distribution.size()));
        assertEquals("rich", rich.get("name").getAsString());
        // The key rich replaces the name field, and the layer is dropped.
        assertEquals(0, rich.getAsJsonArray("layers").size());
        // The null profile is removed, and the surviving keys keep their file order. hollow
        // survives with the stone fallback.
        assertEquals(List.of("rich", "hollow"), List.copyOf(restarted.json("profiles.json").keySet()));
        // The mine created before the restart is still listed.
        assertTrue(restarted.run("/mine list").getFirst().contains("- main in minecraft:overworld [0,60,0 -> 2,62,2]"));
    }
}
