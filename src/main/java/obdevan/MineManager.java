/*
 * Keeps an in-memory registry of rectangular mine regions and ore distribution profiles, and
 * stores both as pretty-printed JSON in a folder under the current world. Each mine is refilled
 * either from the block snapshot taken when it was created or by random generation from its
 * assigned profile. Nearly every public operation first calls ensureLoaded, which binds the
 * storage paths and fills the shared maps, then changes MINES or PROFILES and calls save to
 * rewrite both files. tick drives automatic resets in three phases: start countdowns for mines
 * close to their reset time, send warnings at configured seconds, and finally move players out,
 * reset the mine and reschedule it. Block states travel as strings of the form id[name=value,...];
 * profile entries are parsed strictly, while snapshot strings are parsed leniently.
 */
package obdevan;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;

/**
 * Creates, persists, and automatically resets player-defined rectangular mines.
 */
public final class MineManager {
    /**
     * A single pretty-printing Gson instance serves both loading and saving, so the layout written
     * by save is the same layout ensureLoaded reads back.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * TypeTokens keep the generic map types that erasure would otherwise lose. Using LinkedHashMap
     * keeps file order when reading and writing.
     */
    private static final Type MINE_MAP_TYPE = new TypeToken<LinkedHashMap<String, MineDefinition>>() {}.getType();
    /**
     * The profile map type is built the same way, so profiles.json is read back as an ordered
     * name-to-profile map.
     */
    private static final Type PROFILE_MAP_TYPE = new TypeToken<LinkedHashMap<String, MineDefinition.OreDistributionProfile>>() {}.getType();

    /**
     * Checked only when a mine or profile is created, through normalizeAndValidateId, after
     * trimming and lowercasing. It allows 1 to 64 characters from lowercase letters, digits,
     * underscore and hyphen, so "Quarry_1" is accepted as "quarry_1" while "my mine" is rejected
     * because of the space. Lookups only normalize and do not apply this check.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[a-z0-9_-]{1,64}");
    /**
     * Number of server ticks that must pass between two full scans in tick; all calls in between
     * return right away.
     */
    private static final long AUTO_CHECK_TICKS = 20L;
    /**
     * Flag bits given to every setBlock call made by restoreBlocks and generateBlocks.
     */
    private static final int SET_BLOCK_FLAGS = 2 | 16;
    /**
     * Distributions without any valid positive weight repair to a real block rather than air.
     * Air is still available only when an operator explicitly configures {@code minecraft:air}.
     */
    private static final String DEFAULT_DISTRIBUTION_BLOCK = "minecraft:stone";
    /**
     * Checked against the canonical serialized state, so only this exact id may generate air; any
     * other block whose state reports isAir is rejected during sanitizing and during generation.
     */
    private static final String EXPLICIT_AIR_BLOCK = "minecraft:air";

    /**
     * Mines keyed by normalized id. Insertion order is kept, so listings and mines.json follow
     * creation order.
     */
    private static final Map<String, MineDefinition> MINES = new LinkedHashMap<>();
    /**
     * Profiles keyed by normalized name; after loading, every value has passed through
     * validateProfile.
     */
    private static final Map<String, MineDefinition.OreDistributionProfile> PROFILES = new LinkedHashMap<>();
    /**
     * Countdowns currently running, keyed by mine id. This map lives only in memory: it is never
     * saved, ensureLoaded clears it, and an entry leaves it when resetNow finishes or when an
     * automatic reset fails.
     */
    private static final Map<String, ActiveReset> ACTIVE_RESETS = new LinkedHashMap<>();

    /**
     * Set by ensureLoaded. save writes under this directory, so save may only run after at least
     * one ensureLoaded call.
     */
    private static Path dataDirectory;
    /**
     * mines.json inside dataDirectory; holds every MineDefinition.
     */
    private static Path metadataFile;
    /**
     * profiles.json inside dataDirectory; holds every ore distribution profile.
     */
    private static Path profilesFile;
    /**
     * Server tick count at or after which tick next does work; each scan moves it AUTO_CHECK_TICKS
     * ahead.
     */
    private static long nextAutoCheckTick;
    /**
     * Becomes true only after both files have been read without an IOException. While it is false,
     * every ensureLoaded call reloads from disk.
     */
    private static boolean loaded;

    private MineManager() {
    }

    /**
     * Clears the loaded flag and the tick throttle, so the next ensureLoaded reloads from disk
     * even if the world path has not changed. The maps are not cleared here; ensureLoaded clears
     * them when it reloads.
     */
    public static void initialize() {
        loaded = false;
        nextAutoCheckTick = 0L;
    }

    /**
     * Reloads state from the world's resetforge_mines folder when nothing is loaded yet or when
     * the server's world path has moved. Mines are loaded exactly as stored. Profiles are
     * normalized and validated, and any that change are written back. On an IOException, loaded
     * stays false, so the next call starts over with cleared maps.
     */
    public static synchronized void ensureLoaded(MinecraftServer server) {
        Path worldRoot = server.getWorldPath(LevelResource.ROOT);
        Path newDataDirectory = worldRoot.resolve("resetforge_mines");
        // Fast path used by almost every operation: for the same world the data on disk is not
        // read again.
        if (loaded && newDataDirectory.equals(dataDirectory)) {
            return;
        }

        dataDirectory = newDataDirectory;
        metadataFile = dataDirectory.resolve("mines.json");
        profilesFile = dataDirectory.resolve("profiles.json");
        // All three maps are cleared before reading, so mines, profiles or countdowns from a
        // previous world cannot stay behind after a world switch.
        MINES.clear();
        PROFILES.clear();
        ACTIVE_RESETS.clear();

        try {
            // Creates the folder on first use, so a world that has no mines still gets the
            // directory that save will later write into.
            Files.createDirectories(dataDirectory);
            if (Files.isRegularFile(metadataFile)) {
                try (Reader reader = Files.newBufferedReader(metadataFile)) {
                    // Gson returns null for an empty file, which is handled below by leaving MINES
                    // empty.
                    Map<String, MineDefinition> loadedMines = GSON.fromJson(reader, MINE_MAP_TYPE);
                    if (loadedMines != null) {
                        MINES.putAll(loadedMines);
                    }
                }
            }
            if (Files.isRegularFile(profilesFile)) {
                try (Reader reader = Files.newBufferedReader(profilesFile)) {
                    Map<String, MineDefinition.OreDistributionProfile> loadedProfiles = GSON.fromJson(reader, PROFILE_MAP_TYPE);
                    if (loadedProfiles != null) {
                        boolean repairedProfiles = false;
                        for (Map.Entry<String, MineDefinition.OreDistributionProfile> entry : loadedProfiles.entrySet()) {
                            // The file key is normalized before use. Keys that differ only in case
                            // or surrounding spaces, for example "Deep" and "deep", end up under
                            // the same name, and the later one in the file wins.
                            String profileName = normalizeId(entry.getKey());
                            MineDefinition.OreDistributionProfile rawProfile = entry.getValue();
                            // A null profile value is dropped. It is marked as a repair so the
                            // rewritten file no longer contains it.
                            if (rawProfile == null) {
                                ResetforgeMines.LOGGER.warn(
                                        "Ignoring null ore distribution profile '{}' while loading {}.",
                                        profileName,
                                        profilesFile
                                );
                                repairedProfiles = true;
                                continue;
                            }

                            // The profile is normalized first and the result kept, so the later
                            // equality check only detects changes made by validateProfile and not
                            // changes from normalization alone.
                            MineDefinition.OreDistributionProfile rawNormalized = rawProfile.normalized();
                            MineDefinition.OreDistributionProfile profile = validateProfile(
                                    rawNormalized,
                                    "profile '" + profileName + "'"
                            );
                            // The map key wins over the name stored inside the profile, because
                            // all lookups go through the key.
                            if (!profile.name().equals(profileName)) {
                                ResetforgeMines.LOGGER.warn(
                                        "Ore distribution profile key '{}' contained mismatched internal name '{}'; using the file key.",
                                        profileName,
                                        profile.name()
                                );
                                profile = new MineDefinition.OreDistributionProfile(profileName, profile.distribution(), profile.layers()).normalized();
                                repairedProfiles = true;
                            }
                            // Any change made by sanitizing counts as a repair. For example, an
                            // entry "stone" is stored again as "minecraft:stone", and entries with
                            // weight zero are removed.
                            if (!profile.equals(rawNormalized)) {
                                repairedProfiles = true;
                            }
                            PROFILES.put(profileName, profile);
                        }

                        // Repaired or normalized profiles are written back immediately.
                        if (repairedProfiles) {
                            // save rewrites both files. mines.json was loaded just above, so it is
                            // written back with the same content. A failed save is only logged and
                            // the load still counts as successful.
                            try {
                                save();
                            } catch (MineOperationException exception) {
                                ResetforgeMines.LOGGER.error("Failed to save repaired ore distribution profiles", exception);
                            }
                        }
                    }
                }
            }
            // Set only here, after both files were processed without an IOException.
            loaded = true;
        } catch (IOException exception) {
            // The maps may already be partly filled at this point, but since loaded stays false
            // the next call clears them and tries again.
            ResetforgeMines.LOGGER.error("Failed to load Resetforge Mines metadata", exception);
        }
    }

    /**
     * Returns a read-only copy of the current values, so mines added or changed later are not
     * visible through the returned collection.
     */
    public static synchronized Collection<MineDefinition> all(MinecraftServer server) {
        ensureLoaded(server);
        return Collections.unmodifiableList(new ArrayList<>(MINES.values()));
    }

    /**
     * The id is trimmed and lowercased, so " Quarry " finds "quarry". An id that was never valid
     * simply gives an empty Optional.
     */
    public static synchronized Optional<MineDefinition> get(MinecraftServer server, String id) {
        ensureLoaded(server);
        return Optional.ofNullable(MINES.get(normalizeId(id)));
    }

    /**
     * Read-only copy of all profiles in insertion order, taken at the moment of the call.
     */
    public static synchronized Collection<MineDefinition.OreDistributionProfile> allProfiles(MinecraftServer server) {
        ensureLoaded(server);
        return Collections.unmodifiableList(new ArrayList<>(PROFILES.values()));
    }

    /**
     * Creates a mine from the player's two wand positions. The order of checks is: id format,
     * interval, server, duplicate id, selection exists and is complete, same dimension. Only after
     * all checks pass does it take a block snapshot, store the mine and save.
     */
    public static synchronized MineDefinition createFromSelection(
            ServerPlayer player,
            String rawId,
            long resetIntervalSeconds
    ) throws MineOperationException {
        String id = normalizeAndValidateId(rawId);
        // The interval is checked in seconds; values from parseDurationSeconds are always at least
        // 1 and so pass.
        if (resetIntervalSeconds < 1L) {
            throw new MineOperationException("Reset time must be at least 1 second.");
        }

        MinecraftServer server = player.level().getServer();
        if (server == null) {
            throw new MineOperationException("This command can only run on a server.");
        }
        ensureLoaded(server);
        // Existing mines are never overwritten; a mine has to be deleted before its id can be
        // reused.
        if (MINES.containsKey(id)) {
            throw new MineOperationException("A mine with id '" + id + "' already exists.");
        }

        // The selection must exist and must hold both positions; the second check turns a
        // half-finished selection into a helpful message.
        MineSelectionTool.Selection selection = MineSelectionTool.selectionFor(player)
                .orElseThrow(() -> new MineOperationException("Select Position 1 and Position 2 first with /mine wand."));
        if (!selection.isComplete()) {
            throw new MineOperationException("Select both positions first. Right-click for Position 1 and shift-right-click for Position 2.");
        }

        ServerLevel level = player.level();
        String dimensionId = level.dimension().identifier().toString();
        // Dimensions are compared as identifier strings. A selection made in another dimension is
        // refused instead of scanning blocks in the wrong world.
        if (!dimensionId.equals(selection.dimensionId())) {
            throw new MineOperationException("Your selected positions are in " + selection.dimensionId() + ", but you are currently in " + dimensionId + ".");
        }

        BlockPos first = selection.position1Optional().orElseThrow();
        BlockPos second = selection.position2Optional().orElseThrow();
        // The two corners are turned into an inclusive box. For positions (10,64,-5) and (2,70,3),
        // min is (2,64,-5) and max is (10,70,3), giving 9 by 7 by 9 blocks.
        int minX = Math.min(first.getX(), second.getX());
        int minY = Math.min(first.getY(), second.getY());
        int minZ = Math.min(first.getZ(), second.getZ());
        int maxX = Math.max(first.getX(), second.getX());
        int maxY = Math.max(first.getY(), second.getY());
        int maxZ = Math.max(first.getZ(), second.getZ());

        // One snapshot entry is stored per block in the box (567 entries in the example above), so
        // memory use and the size of mines.json grow with the volume.
        List<MineDefinition.MineBlockSnapshot> savedBlocks = scanBlocks(level, minX, minY, minZ, maxX, maxY, maxZ);
        // The first automatic reset is one interval from now in wall-clock milliseconds; an
        // interval of 300 seconds gives now + 300,000 ms.
        long now = System.currentTimeMillis();
        // The snapshot offsets are relative to the min corner, and restoreBlocks adds originX/Y/Z
        // to each offset. This is why the min corner is given again after the max corner.
        MineDefinition definition = new MineDefinition(
                id,
                dimensionId,
                dimensionId,
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ,
                minX,
                minY,
                minZ,
                resetIntervalSeconds,
                now + resetIntervalSeconds * 1_000L,
                savedBlocks,
                MineDefinition.MineWarningConfig.defaults(),
                null
        );

        // The mine is put in memory before saving. If save throws, the exception reaches the
        // caller, but the mine stays registered until the next reload.
        MINES.put(id, definition);
        save();
        return definition;
    }

    /**
     * Does not reset immediately. It starts a manual countdown that ends the longest configured
     * warning time from now, and tick carries out the reset once that time has passed. The
     * reschedule flag is stored with the countdown and decides whether the reset moves the next
     * automatic reset.
     */
    public static synchronized MineDefinition requestReset(
            MinecraftServer server,
            String rawId,
            boolean reschedule
    ) throws MineOperationException {
        ensureLoaded(server);
        String id = normalizeId(rawId);
        MineDefinition definition = MINES.get(id);
        if (definition == null) {
            throw new MineOperationException("No mine exists with id '" + rawId + "'.");
        }

        // manual=true makes the target now plus the longest warning time, even if the mine's
        // scheduled time is further away.
        beginCountdown(server, id, definition, System.currentTimeMillis(), reschedule, true);
        return definition;
    }

    /**
     * Applies a caller-supplied change to the mine's warning config. The result is normalized
     * before storing, so updaters do not need to produce canonical values themselves.
     */
    public static synchronized MineDefinition updateWarningConfig(
            MinecraftServer server,
            String rawId,
            MineConfigUpdater updater
    ) throws MineOperationException {
        ensureLoaded(server);
        String id = normalizeId(rawId);
        MineDefinition definition = MINES.get(id);
        if (definition == null) {
            throw new MineOperationException("No mine exists with id '" + rawId + "'.");
        }

        MineDefinition updated = definition.withWarningConfig(
                updater.update(definition.warningConfig()).normalized()
        );
        MINES.put(id, updated);
        save();
        return updated;
    }

    /**
     * Creates a profile that is 100% stone with no layers. A new profile is therefore valid at
     * once and generates solid stone until weights are changed.
     */
    public static synchronized MineDefinition.OreDistributionProfile createProfile(
            MinecraftServer server,
            String rawName
    ) throws MineOperationException {
        ensureLoaded(server);
        String name = normalizeAndValidateId(rawName);
        if (PROFILES.containsKey(name)) {
            throw new MineOperationException("An ore distribution profile with name '" + name + "' already exists.");
        }
        LinkedHashMap<String, Integer> defaultDistribution = new LinkedHashMap<>();
        defaultDistribution.put(DEFAULT_DISTRIBUTION_BLOCK, 100);
        MineDefinition.OreDistributionProfile profile = new MineDefinition.OreDistributionProfile(
                name,
                defaultDistribution,
                List.of()
        ).normalized();
        PROFILES.put(name, profile);
        save();
        return profile;
    }

    /**
     * Removes the profile and detaches it from every mine that used it, so those mines fall back
     * to snapshot restore. It returns false without saving when no such profile exists.
     */
    public static synchronized boolean deleteProfile(MinecraftServer server, String rawName) throws MineOperationException {
        ensureLoaded(server);
        String name = normalizeId(rawName);
        MineDefinition.OreDistributionProfile removed = PROFILES.remove(name);
        if (removed == null) {
            return false;
        }
        // Walks a copy of the entries while replacing values in MINES.
        for (Map.Entry<String, MineDefinition> entry : new ArrayList<>(MINES.entrySet())) {
            MineDefinition mine = entry.getValue();
            if (name.equals(mine.generationProfileId())) {
                MINES.put(entry.getKey(), mine.withGenerationProfileId(null));
            }
        }
        save();
        return true;
    }

    /**
     * Both names are normalized and must exist. After assignment, resets of this mine are
     * generated from the profile instead of restored from its snapshot.
     */
    public static synchronized MineDefinition assignProfile(
            MinecraftServer server,
            String rawMineId,
            String rawProfileName
    ) throws MineOperationException {
        ensureLoaded(server);
        String mineId = normalizeId(rawMineId);
        String profileName = normalizeId(rawProfileName);
        MineDefinition mine = MINES.get(mineId);
        if (mine == null) {
            throw new MineOperationException("No mine exists with id '" + rawMineId + "'.");
        }
        if (!PROFILES.containsKey(profileName)) {
            throw new MineOperationException("No ore distribution profile exists with name '" + rawProfileName + "'.");
        }
        MineDefinition updated = mine.withGenerationProfileId(profileName);
        MINES.put(mineId, updated);
        save();
        return updated;
    }

    /**
     * Detaches any profile, so later resets restore the saved snapshot again. A mine that has no
     * profile yields the same state and is still saved.
     */
    public static synchronized MineDefinition clearProfile(MinecraftServer server, String rawMineId) throws MineOperationException {
        ensureLoaded(server);
        String mineId = normalizeId(rawMineId);
        MineDefinition mine = MINES.get(mineId);
        if (mine == null) {
            throw new MineOperationException("No mine exists with id '" + rawMineId + "'.");
        }
        MineDefinition updated = mine.withGenerationProfileId(null);
        MINES.put(mineId, updated);
        save();
        return updated;
    }

    /**
     * Sets one block's weight in the base distribution, then validates the whole profile.
     * validateProfile drops entries whose weight is zero or less, so a weight of 0 ends up
     * removing the block; removing the last base entry brings back 100% stone.
     */
    public static synchronized MineDefinition.OreDistributionProfile setProfileWeight(
            MinecraftServer server,
            String rawProfileName,
            String rawBlock,
            int weight
    ) throws MineOperationException {
        ensureLoaded(server);
        String profileName = normalizeId(rawProfileName);
        // requireProfile normalizes the raw name itself; profileName is computed separately only
        // for the map key and the log context.
        MineDefinition.OreDistributionProfile profile = requireProfile(rawProfileName);
        // Accepts a plain block id with or without namespace: "diamond_ore" becomes
        // "minecraft:diamond_ore". Unknown ids throw before the profile is touched.
        String blockState = canonicalBlockStateId(rawBlock);
        MineDefinition.OreDistributionProfile updated = validateProfile(
                profile.withBaseWeight(blockState, weight),
                "profile '" + profileName + "'"
        );
        PROFILES.put(profileName, updated);
        save();
        return updated;
    }

    /**
     * Sets one block's weight inside a named layer covering a Y range, then validates the profile.
     * A layer that ends up without positive weights is dropped by validateProfile, and its Y
     * values use the base distribution.
     */
    public static synchronized MineDefinition.OreDistributionProfile setProfileLayerWeight(
            MinecraftServer server,
            String rawProfileName,
            String layerName,
            String yRange,
            String rawBlock,
            int weight
    ) throws MineOperationException {
        ensureLoaded(server);
        String profileName = normalizeId(rawProfileName);
        MineDefinition.OreDistributionProfile profile = requireProfile(rawProfileName);
        // parseYRange returns the two bounds already sorted, so "49-20" and "20-49" give the same
        // layer range.
        int[] range = parseYRange(yRange);
        String blockState = canonicalBlockStateId(rawBlock);
        MineDefinition.OreDistributionProfile updated = validateProfile(
                profile.withLayerWeight(layerName, range[0], range[1], blockState, weight),
                "profile '" + profileName + "'"
        );
        PROFILES.put(profileName, updated);
        save();
        return updated;
    }

    /**
     * Performs the actual block change for one mine, either by generating from its profile or by
     * restoring its snapshot. It then clears the mine's countdown and, if asked, moves the next
     * reset to one interval after the time of completion.
     */
    private static synchronized MineDefinition resetNow(
            MinecraftServer server,
            String rawId,
            boolean reschedule
    ) throws MineOperationException {
        ensureLoaded(server);
        String id = normalizeId(rawId);
        MineDefinition definition = MINES.get(id);
        if (definition == null) {
            throw new MineOperationException("No mine exists with id '" + rawId + "'.");
        }
        // A mine without a profile needs snapshot data; with neither, nothing is changed and the
        // caller gets an error.
        if (!definition.usesDistributionProfile() && definition.savedBlocks().isEmpty()) {
            throw new MineOperationException("Mine '" + id + "' has no built-in block snapshot. Recreate it with the v2 selection tool.");
        }
        // levelFor throws when the mine's dimension is not loaded, so no blocks are written in
        // that case.
        ServerLevel level = levelFor(server, definition);
        if (definition.usesDistributionProfile()) {
            MineDefinition.OreDistributionProfile profile = PROFILES.get(definition.generationProfileId());
            if (profile == null) {
                throw new MineOperationException("Mine '" + id + "' is assigned missing ore distribution profile '" + definition.generationProfileId() + "'.");
            }
            // The stored profile is validated again right before generation, so an empty base is
            // repaired to stone instead of failing.
            generateBlocks(level, definition, validateProfile(profile, "profile '" + profile.name() + "'"));
        } else {
            restoreBlocks(level, definition);
        }

        // The reschedule is based on the time of completion, not on the previous schedule. With a
        // 600-second interval and completion at time T, the next reset is due at T + 600,000 ms.
        MineDefinition updated = reschedule
                ? definition.withNextReset(System.currentTimeMillis() + definition.resetIntervalSeconds() * 1_000L)
                : definition;
        // Removing the countdown lets shouldStartCountdown start a new one when the next reset
        // draws near.
        ACTIVE_RESETS.remove(id);
        // Without reschedule the stored definition is not changed and nothing is saved, so the
        // automatic cycle keeps its earlier due time.
        if (reschedule) {
            MINES.put(id, updated);
            save();
        }
        return updated;
    }

    /**
     * Removes only the stored record and saves. The mine's blocks in the world are left as they
     * are. It returns false when no mine has that id.
     */
    public static synchronized boolean delete(MinecraftServer server, String rawId) throws MineOperationException {
        ensureLoaded(server);
        String id = normalizeId(rawId);
        MineDefinition removed = MINES.remove(id);
        if (removed == null) {
            return false;
        }
        save();
        return true;
    }

    /**
     * Meant to be called on every server tick; it does work only once every AUTO_CHECK_TICKS
     * ticks. Phase one starts countdowns, phase two sends warnings or collects countdowns whose
     * time has passed, and phase three resets those collected mines.
     */
    public static synchronized void tick(MinecraftServer server) {
        // Throttle check. If a scan runs at tick 100, nextAutoCheckTick becomes 120, and calls for
        // ticks 101 to 119 return here.
        long tick = server.getTickCount();
        if (tick < nextAutoCheckTick) {
            return;
        }
        nextAutoCheckTick = tick + AUTO_CHECK_TICKS;
        // Loading happens after the throttle, so the disk is not checked on every tick.
        ensureLoaded(server);

        if (MINES.isEmpty()) {
            return;
        }

        // Schedules use wall-clock milliseconds rather than ticks, so due times carry over server
        // restarts and do not drift with tick lag.
        long now = System.currentTimeMillis();
        ArrayList<String> due = new ArrayList<>();
        // Phase one: any mine whose next reset lies within its longest warning time and that has
        // no countdown yet gets one. A failure for one mine is logged and does not stop the
        // others.
        for (MineDefinition mine : MINES.values()) {
            if (shouldStartCountdown(mine, now)) {
                try {
                    beginCountdown(server, mine.id(), mine, now, true, false);
                } catch (MineOperationException exception) {
                    ResetforgeMines.LOGGER.error("Failed to start reset warning countdown for mine '{}'", mine.id(), exception);
                }
            }
        }

        // Phase two only collects ids whose time has passed. resetNow removes entries from
        // ACTIVE_RESETS, which would break this iteration if it were called inside the loop.
        for (Map.Entry<String, ActiveReset> entry : ACTIVE_RESETS.entrySet()) {
            if (entry.getValue().targetEpochMillis() <= now) {
                due.add(entry.getKey());
            } else {
                try {
                    sendCountdownWarnings(server, entry.getKey(), entry.getValue(), now);
                } catch (MineOperationException exception) {
                    ResetforgeMines.LOGGER.error("Failed to send reset warning countdown for mine '{}'", entry.getKey(), exception);
                }
            }
        }

        // Phase three: players are moved out before the blocks change, then the mine is reset.
        for (String id : due) {
            try {
                ActiveReset activeReset = ACTIVE_RESETS.get(id);
                MineDefinition definition = MINES.get(id);
                if (definition != null) {
                    movePlayersToSafety(server, definition);
                }
                // A missing countdown entry defaults to rescheduling, so an automatic reset always
                // moves the due time forward.
                MineDefinition reset = resetNow(server, id, activeReset == null || activeReset.reschedule());
                ResetforgeMines.LOGGER.info("Automatically reset mine '{}' ({} blocks).", reset.id(), reset.volume());
            } catch (MineOperationException exception) {
                // On failure the countdown is dropped and the next attempt is pushed back by at
                // least 60 seconds. An interval of 10 s waits 60 s, while an interval of 300 s
                // waits 300 s. This avoids retrying a broken mine on every scan.
                ACTIVE_RESETS.remove(id);
                MineDefinition failed = MINES.get(id);
                if (failed != null) {
                    MINES.put(id, failed.withNextReset(now + Math.max(60L, failed.resetIntervalSeconds()) * 1_000L));
                    try {
                        save();
                    } catch (MineOperationException saveException) {
                        ResetforgeMines.LOGGER.error("Failed to save delayed reset time for mine '{}'", id, saveException);
                    }
                }
                ResetforgeMines.LOGGER.error("Automatic mine reset failed for '{}'", id, exception);
            }
        }
    }

    /**
     * Parses a positive duration with an optional unit suffix. "90" gives 90, "5m" gives 300, "2h"
     * gives 7,200. Zero, negative numbers, decimals such as "1.5h", and results that overflow a
     * long are all rejected with the same message.
     */
    public static long parseDurationSeconds(String input) throws MineOperationException {
        String trimmed = input.trim().toLowerCase();
        if (trimmed.isEmpty()) {
            throw new MineOperationException("Reset time cannot be empty.");
        }

        long multiplier = 1L;
        char last = trimmed.charAt(trimmed.length() - 1);
        if (last == 's' || last == 'm' || last == 'h') {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
            // A trailing 's' keeps the multiplier of 1; only 'm' and 'h' change it.
            multiplier = switch (last) {
                case 'm' -> 60L;
                case 'h' -> 3_600L;
                default -> 1L;
            };
        }

        try {
            long amount = Long.parseLong(trimmed);
            if (amount < 1L) {
                throw new NumberFormatException("duration must be positive");
            }
            // multiplyExact throws ArithmeticException on overflow, which the catch below turns
            // into the normal invalid-input error.
            return Math.multiplyExact(amount, multiplier);
        } catch (ArithmeticException | NumberFormatException exception) {
            throw new MineOperationException("Invalid reset time '" + input + "'. Use seconds, or suffix with s, m, or h.", exception);
        }
    }

    /**
     * Parses comma-separated positive seconds, keeping their order and any duplicates: "15,10,5"
     * gives [15,10,5]. An empty item such as in "15,,5" fails. A trailing comma is accepted,
     * because String.split drops trailing empty strings, so "15,10," gives [15,10].
     */
    public static List<Integer> parseWarningTimes(String input) throws MineOperationException {
        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            throw new MineOperationException("Warning times cannot be empty. Example: 15,10,5,4,3,2,1");
        }

        ArrayList<Integer> times = new ArrayList<>();
        for (String part : trimmed.split(",")) {
            try {
                int value = Integer.parseInt(part.trim());
                if (value <= 0) {
                    throw new NumberFormatException("warning time must be positive");
                }
                times.add(value);
            } catch (NumberFormatException exception) {
                throw new MineOperationException(
                        "Invalid warning time '" + part + "'. Use comma-separated positive seconds, such as 15,10,5,4,3,2,1.",
                        exception
                );
            }
        }
        return times;
    }

    /**
     * Rounds the remaining time up to whole seconds and never shows less than zero. For 3,725,400
     * ms left, (3,725,400 + 999) / 1000 = 3,726 s, which is shown as "1h 2m 6s". An overdue mine
     * shows "0s".
     */
    public static String formatRemaining(MineDefinition definition) {
        long remaining = Math.max(0L, (definition.nextResetEpochMillis() - System.currentTimeMillis() + 999L) / 1_000L);
        long hours = remaining / 3_600L;
        long minutes = (remaining % 3_600L) / 60L;
        long seconds = remaining % 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m " + seconds + "s";
        }
        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    /**
     * Records every block in the inclusive box with offsets from the min corner, so the snapshot
     * can be placed again from an origin. Each state is turned into its canonical string right
     * away.
     */
    private static List<MineDefinition.MineBlockSnapshot> scanBlocks(
            ServerLevel level,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ
    ) {
        ArrayList<MineDefinition.MineBlockSnapshot> blocks = new ArrayList<>();
        for (BlockPos position : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            BlockState state = level.getBlockState(position);
            blocks.add(new MineDefinition.MineBlockSnapshot(
                    position.getX() - minX,
                    position.getY() - minY,
                    position.getZ() - minZ,
                    serializeBlockState(state)
            ));
        }
        return blocks;
    }

    /**
     * Places each snapshot entry at origin plus offset. Strings are parsed leniently by
     * deserializeBlockState, so bad property parts fall back to the block's defaults.
     */
    private static void restoreBlocks(ServerLevel level, MineDefinition definition) {
        for (MineDefinition.MineBlockSnapshot snapshot : definition.savedBlocks()) {
            BlockPos position = new BlockPos(
                    definition.originX() + snapshot.x(),
                    definition.originY() + snapshot.y(),
                    definition.originZ() + snapshot.z()
            );
            level.setBlock(position, deserializeBlockState(snapshot.state()), SET_BLOCK_FLAGS);
        }
    }

    /**
     * Fills the mine box layer by layer with blocks drawn at random from the profile. The
     * distribution is resolved once per Y, so every block in one horizontal slice uses the same
     * layer or base weights.
     */
    private static void generateBlocks(
            ServerLevel level,
            MineDefinition definition,
            MineDefinition.OreDistributionProfile profile
    ) throws MineOperationException {
        // The seed combines nano time, game time and the id hash, so two mines reset in the same
        // tick get different patterns.
        Random random = new Random(System.nanoTime() ^ level.getGameTime() ^ definition.id().hashCode());
        for (int y = definition.minY(); y <= definition.maxY(); y++) {
            // Throws when a Y has no usable weights. Blocks in lower slices have already been
            // written by then, so the mine can be left partly regenerated.
            WeightedDistribution distribution = normalizedDistributionForY(profile, y);
            for (int x = definition.minX(); x <= definition.maxX(); x++) {
                for (int z = definition.minZ(); z <= definition.maxZ(); z++) {
                    BlockState state = distribution.choose(random);
                    level.setBlock(new BlockPos(x, y, z), state, SET_BLOCK_FLAGS);
                }
            }
        }
    }

    /**
     * Resolves the effective distribution for the supplied absolute world Y coordinate.
     * Layers are evaluated in saved order; the first usable matching layer wins.
     */
    private static WeightedDistribution normalizedDistributionForY(
            MineDefinition.OreDistributionProfile profile,
            int y
    ) throws MineOperationException {
        // Picks the weight map that applies at this Y, then turns it into cumulative thresholds.
        Map<String, Integer> distribution = distributionForY(profile, y);
        WeightedDistribution weightedDistribution = WeightedDistribution.from(distribution, profile.name(), y);
        // An empty entry list means a total of zero, which Random.nextInt cannot accept, so this
        // is reported as an error instead of drawing.
        if (weightedDistribution.entries().isEmpty()) {
            throw new MineOperationException(
                    "Ore distribution profile '" + profile.name() + "' has no valid positive weights for Y=" + y
                            + ". Add a base distribution or a matching layer."
            );
        }
        return weightedDistribution;
    }

    /**
     * The first layer, in saved order, that contains this Y and has a positive total wins;
     * otherwise the base distribution applies. With layers deep 0-20 and mid 10-40, Y=15 uses
     * deep, Y=30 uses mid, and Y=50 uses the base.
     */
    private static Map<String, Integer> distributionForY(MineDefinition.OreDistributionProfile profile, int y) {
        for (MineDefinition.OreLayer layer : profile.layers()) {
            if (layer.includesY(y) && positiveWeightTotal(layer.distribution()) > 0) {
                return layer.distribution();
            }
        }
        return profile.distribution();
    }

    /**
     * Sums only weights that are non-null and positive, so a layer made only of zero weights
     * counts as unusable.
     */
    private static int positiveWeightTotal(Map<String, Integer> distribution) {
        int total = 0;
        for (Integer weight : distribution.values()) {
            if (weight != null && weight > 0) {
                total += weight;
            }
        }
        return total;
    }

    /**
     * Builds a fresh profile with sanitized weights. The base is always repaired to be non-empty,
     * while layers without any valid weight are dropped with a warning. The result equals its
     * input when nothing needed fixing, which ensureLoaded relies on to detect repairs.
     */
    private static MineDefinition.OreDistributionProfile validateProfile(
            MineDefinition.OreDistributionProfile profile,
            String context
    ) {
        LinkedHashMap<String, Integer> baseDistribution = sanitizeDistribution(
                profile.distribution(),
                context + " base distribution",
                true
        );
        ArrayList<MineDefinition.OreLayer> layers = new ArrayList<>();
        for (MineDefinition.OreLayer rawLayer : profile.layers()) {
            // Each layer is normalized before its weights are read, so the name and bounds used
            // here are the normalized ones.
            MineDefinition.OreLayer layer = rawLayer.normalized();
            LinkedHashMap<String, Integer> layerDistribution = sanitizeDistribution(
                    layer.distribution(),
                    context + " layer '" + layer.name() + "'",
                    false
            );
            if (layerDistribution.isEmpty()) {
                ResetforgeMines.LOGGER.warn(
                        "Ignoring ore distribution {} layer '{}' because it has no valid positive block weights; uncovered Y values will use the base distribution.",
                        context,
                        layer.name()
                );
                continue;
            }
            // The kept layer is rebuilt with its sanitized map and normalized again, like the
            // profile returned below.
            layers.add(new MineDefinition.OreLayer(layer.name(), layer.minY(), layer.maxY(), layerDistribution).normalized());
        }
        return new MineDefinition.OreDistributionProfile(profile.name(), baseDistribution, layers).normalized();
    }

    /**
     * Removes malformed entries one at a time, canonicalizes accepted states, and repairs an
     * empty base distribution with stone so corrupt or hand-edited JSON can never silently
     * generate mostly-air mines.
     */
    private static LinkedHashMap<String, Integer> sanitizeDistribution(
            Map<String, Integer> distribution,
            String context,
            boolean requireFallback
    ) {
        // Order is kept so logged and saved profiles list blocks in the order they were entered.
        LinkedHashMap<String, Integer> sanitized = new LinkedHashMap<>();
        if (distribution != null) {
            for (Map.Entry<String, Integer> entry : distribution.entrySet()) {
                String rawState = entry.getKey();
                Integer weight = entry.getValue();
                // Blank keys are skipped before parsing, so they never reach the block registry.
                if (rawState == null || rawState.isBlank()) {
                    ResetforgeMines.LOGGER.warn("Ignoring blank block id in {}.", context);
                    continue;
                }
                // Weights of zero or below, and missing weights, are dropped instead of being
                // clamped.
                if (weight == null || weight <= 0) {
                    ResetforgeMines.LOGGER.warn("Ignoring non-positive weight '{}' for '{}' in {}.", weight, rawState, context);
                    continue;
                }
                // A block id or property that cannot be parsed drops only this entry; the other
                // entries are still processed.
                Optional<BlockState> stateOptional = parseProfileBlockState(rawState, context);
                if (stateOptional.isEmpty()) {
                    continue;
                }
                BlockState state = stateOptional.get();
                // The key becomes the canonical string with namespace and sorted properties, so
                // different spellings of the same state share one key.
                String canonicalState = serializeBlockState(state);
                // Air-like states are rejected unless they serialize exactly to minecraft:air.
                if (state.isAir() && !canonicalState.equals(EXPLICIT_AIR_BLOCK)) {
                    ResetforgeMines.LOGGER.warn(
                            "Ignoring air-like block '{}' in {}. Mine profiles only generate air when '{}' is explicitly configured.",
                            rawState,
                            context,
                            EXPLICIT_AIR_BLOCK
                    );
                    continue;
                }
                // Spellings that collapse to the same state have their weights added. "stone" at
                // 30 and "minecraft:stone" at 30 become a single entry minecraft:stone at 60.
                sanitized.merge(canonicalState, weight, Integer::sum);
            }
        }

        // Only the base distribution asks for a fallback, so a base left empty becomes 100% stone,
        // while an empty layer stays empty and is dropped by validateProfile.
        int total = positiveWeightTotal(sanitized);
        if (total <= 0 && requireFallback) {
            ResetforgeMines.LOGGER.warn(
                    "{} has no valid positive block weights; repairing it with 100% {} so mine generation never creates accidental air.",
                    context,
                    DEFAULT_DISTRIBUTION_BLOCK
            );
            sanitized.put(DEFAULT_DISTRIBUTION_BLOCK, 100);
            total = 100;
        }
        // Only a warning: weights are not rescaled. Drawing uses the raw total, so weights of 30
        // and 30 already give a 50/50 split.
        if (total > 0 && total != 100) {
            ResetforgeMines.LOGGER.warn(
                    "{} weights total {} instead of 100; values will be normalized across the full 100% generation range.",
                    context,
                    total
            );
        }
        return sanitized;
    }

    /**
     * Strict parser for profile entries. The text is lowercased, a bare id gets the minecraft
     * namespace, and any malformed, unknown or invalid property causes the whole entry to be
     * rejected.
     */
    private static Optional<BlockState> parseProfileBlockState(String serialized, String context) {
        String trimmed = serialized.trim().toLowerCase();
        if (trimmed.isEmpty()) {
            ResetforgeMines.LOGGER.warn("Ignoring empty block state entry in {}.", context);
            return Optional.empty();
        }
        int propertyStart = trimmed.indexOf('[');
        // The id is the part before '['. "oak_log[axis=y]" becomes "minecraft:oak_log[axis=y]",
        // with the property part kept unchanged.
        String id = propertyStart >= 0 ? trimmed.substring(0, propertyStart) : trimmed;
        if (!id.contains(":")) {
            id = "minecraft:" + id;
            trimmed = propertyStart >= 0 ? id + trimmed.substring(propertyStart) : id;
        }
        try {
            Identifier identifier = Identifier.parse(id);
            Block block = BuiltInRegistries.BLOCK.getValue(identifier);
            // The reverse lookup rejects the case where the registry returned a block other than
            // the one named, which a registry with a default entry can do.
            if (block == null || !BuiltInRegistries.BLOCK.getKey(block).equals(identifier)) {
                ResetforgeMines.LOGGER.warn("Ignoring unknown block id '{}' in {}.", id, context);
                return Optional.empty();
            }
            BlockState state = block.defaultBlockState();
            if (propertyStart < 0) {
                return Optional.of(state);
            }
            // Text that has an opening '[' but does not end with ']' is rejected instead of being
            // partly applied.
            if (!trimmed.endsWith("]")) {
                ResetforgeMines.LOGGER.warn("Ignoring malformed block state '{}' in {}.", serialized, context);
                return Optional.empty();
            }
            // '[' is looked up again in trimmed because adding the namespace above moved it, so
            // propertyStart may no longer point to it.
            String propertiesText = trimmed.substring(trimmed.indexOf('[') + 1, trimmed.length() - 1);
            if (propertiesText.isBlank()) {
                return Optional.of(state);
            }
            for (String propertyEntry : propertiesText.split(",")) {
                int separator = propertyEntry.indexOf('=');
                // Both a name and a value are required: "=y" and "axis=" are rejected.
                if (separator <= 0 || separator >= propertyEntry.length() - 1) {
                    ResetforgeMines.LOGGER.warn(
                            "Ignoring malformed property '{}' in block state '{}' for {}.",
                            propertyEntry,
                            serialized,
                            context
                    );
                    return Optional.empty();
                }
                String propertyName = propertyEntry.substring(0, separator);
                String propertyValue = propertyEntry.substring(separator + 1);
                boolean matched = false;
                // Only properties that exist on this block can match, so a property name from
                // another block counts as unknown.
                for (Property<?> property : state.getProperties()) {
                    if (!property.getName().equals(propertyName)) {
                        continue;
                    }
                    Optional<? extends Comparable<?>> value = property.getValue(propertyValue);
                    if (value.isEmpty()) {
                        ResetforgeMines.LOGGER.warn(
                                "Ignoring invalid value '{}' for property '{}' in block state '{}' for {}.",
                                propertyValue,
                                propertyName,
                                serialized,
                                context
                        );
                        return Optional.empty();
                    }
                    state = setPropertyValue(state, property, value.get());
                    matched = true;
                    break;
                }
                if (!matched) {
                    ResetforgeMines.LOGGER.warn(
                            "Ignoring unknown property '{}' in block state '{}' for {}.",
                            propertyName,
                            serialized,
                            context
                    );
                    return Optional.empty();
                }
            }
            return Optional.of(state);
        } catch (IllegalArgumentException exception) {
            ResetforgeMines.LOGGER.warn("Ignoring invalid block state '{}' in {}.", serialized, context);
            return Optional.empty();
        }
    }

    /**
     * A countdown starts once the time left is no more than the longest warning time. With
     * warnings up to 15 s, a mine due in 14 s starts now; a mine due in 20 s waits. A mine that
     * already has a countdown is skipped.
     */
    private static boolean shouldStartCountdown(MineDefinition mine, long now) {
        if (ACTIVE_RESETS.containsKey(mine.id())) {
            return false;
        }
        long maxWarningMillis = maxWarningSeconds(mine) * 1_000L;
        return mine.nextResetEpochMillis() - now <= maxWarningMillis;
    }

    /**
     * Registers a countdown for the mine and sends the warning for the current second straight
     * away. Because put replaces any existing entry, a manual request during a running countdown
     * restarts it with an empty set of seconds already warned.
     */
    private static void beginCountdown(
            MinecraftServer server,
            String id,
            MineDefinition definition,
            long now,
            boolean reschedule,
            boolean manual
    ) throws MineOperationException {
        // Manual and overdue resets get the full warning window, so a mine that became overdue
        // while the server was down still counts down from its longest warning. Otherwise the
        // stored due time is used as the target.
        long target = manual || definition.nextResetEpochMillis() <= now
                ? now + maxWarningSeconds(definition) * 1_000L
                : definition.nextResetEpochMillis();
        ActiveReset activeReset = new ActiveReset(target, reschedule, new HashSet<>());
        ACTIVE_RESETS.put(id, activeReset);
        // Sent immediately so the second that the countdown starts in is not missed when it
        // matches a configured warning time.
        sendCountdownWarnings(server, id, activeReset, now);
    }

    /**
     * The longest configured warning time in seconds. It is 15 when the list is empty, so a
     * countdown window always exists.
     */
    private static int maxWarningSeconds(MineDefinition definition) {
        return definition.warningConfig().warningTimesSeconds().stream()
                .max(Integer::compareTo)
                .orElse(15);
    }

    /**
     * Sends a warning only when the remaining time, rounded up, equals one of the configured
     * seconds and that second has not been warned yet. If 4,200 ms are left, (4,200 + 999) / 1000
     * = 5, so the warning for 5 fires once and uses the countdown message.
     */
    private static void sendCountdownWarnings(
            MinecraftServer server,
            String id,
            ActiveReset activeReset,
            long now
    ) throws MineOperationException {
        MineDefinition definition = MINES.get(id);
        if (definition == null) {
            return;
        }

        long remainingMillis = activeReset.targetEpochMillis() - now;
        // Rounding up together with the floor of 1 means a target less than a second away still
        // counts as 1, never 0.
        int remainingSeconds = (int) Math.max(1L, (remainingMillis + 999L) / 1_000L);
        if (!definition.warningConfig().warningTimesSeconds().contains(remainingSeconds)
                || activeReset.warnedSeconds().contains(remainingSeconds)) {
            return;
        }

        // The second is recorded before messages go out, so repeated scans within the same rounded
        // second do not send duplicates.
        activeReset.warnedSeconds().add(remainingSeconds);
        ServerLevel level = levelFor(server, definition);
        List<ServerPlayer> players = playersInside(level, definition);
        // At 5 seconds or fewer the countdown template and a higher pitch are used; earlier
        // warnings use the general warning template.
        String template = remainingSeconds <= 5
                ? definition.warningConfig().countdownMessage()
                : definition.warningConfig().warningMessage();
        String message = applyTemplate(template, definition.id(), remainingSeconds);
        for (ServerPlayer player : players) {
            sendConfiguredMessage(player, definition.warningConfig(), message);
            if (definition.warningConfig().soundEnabled()) {
                player.playSound(
                        SoundEvents.NOTE_BLOCK_PLING.value(),
                        1.0F,
                        remainingSeconds <= 5 ? 1.6F : 1.0F
                );
            }
        }
    }

    /**
     * Selects players in the mine's level whose block position lies inside the inclusive box.
     * Players in other dimensions are never included.
     */
    private static List<ServerPlayer> playersInside(ServerLevel level, MineDefinition definition) {
        ArrayList<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            BlockPos position = player.blockPosition();
            if (position.getX() < definition.minX() || position.getX() > definition.maxX()
                    || position.getY() < definition.minY() || position.getY() > definition.maxY()
                    || position.getZ() < definition.minZ() || position.getZ() > definition.maxZ()) {
                continue;
            }
            players.add(player);
        }
        return players;
    }

    /**
     * Runs just before a reset. Players inside the box are teleported to the safe target with the
     * configured message, or only told about the reset when teleporting is turned off for this
     * mine.
     */
    private static void movePlayersToSafety(MinecraftServer server, MineDefinition definition)
            throws MineOperationException {
        ServerLevel mineLevel = levelFor(server, definition);
        List<ServerPlayer> players = playersInside(mineLevel, definition);
        if (players.isEmpty()) {
            return;
        }

        if (!definition.warningConfig().teleportEnabled()) {
            for (ServerPlayer player : players) {
                sendConfiguredMessage(player, definition.warningConfig(), "Mine " + definition.id() + " is resetting now. Teleport safety is disabled for this mine.");
            }
            return;
        }

        // The target is resolved once and shared by every player moved in this call.
        SafeTarget target = safeTarget(server, definition);
        // The <seconds> placeholder is replaced with 0 because the reset is happening now.
        String message = applyTemplate(definition.warningConfig().teleportedMessage(), definition.id(), 0);
        for (ServerPlayer player : players) {
            // The empty set of relative flags makes every coordinate and rotation absolute.
            player.teleportTo(
                    target.level(),
                    target.x(),
                    target.y(),
                    target.z(),
                    Set.of(),
                    target.yaw(),
                    target.pitch(),
                    true
            );
            sendConfiguredMessage(player, definition.warningConfig(), message);
        }
    }

    /**
     * Uses the configured destination when its dimension is loaded. Otherwise it falls back to the
     * overworld respawn point, offset by half a block to the block centre and one block up.
     */
    private static SafeTarget safeTarget(MinecraftServer server, MineDefinition definition)
            throws MineOperationException {
        MineDefinition.SafeDestination destination = definition.warningConfig().safeDestination();
        if (destination != null) {
            Identifier identifier = Identifier.parse(destination.dimensionId());
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, identifier));
            if (level != null) {
                return new SafeTarget(level, destination.x(), destination.y(), destination.z(), destination.yaw(), destination.pitch());
            }
        }

        ServerLevel level = server.overworld();
        BlockPos spawn = BlockPos.ZERO;
        // When the world data is not PrimaryLevelData the spawn stays at the origin, giving a
        // target of (0.5, 1.0, 0.5).
        if (server.getWorldData() instanceof PrimaryLevelData primaryLevelData) {
            spawn = primaryLevelData.getRespawnData().pos();
        }
        return new SafeTarget(level, spawn.getX() + 0.5D, spawn.getY() + 1.0D, spawn.getZ() + 0.5D, 0.0F, 0.0F);
    }

    /**
     * Sends the message to chat, the action bar, or both, depending on the config's channel. The
     * channel is compared exactly, so any other value sends nothing.
     */
    private static void sendConfiguredMessage(
            ServerPlayer player,
            MineDefinition.MineWarningConfig config,
            String message
    ) {
        Component component = Component.literal(message);
        if (config.messageChannel().equals("chat") || config.messageChannel().equals("both")) {
            player.sendSystemMessage(component);
        }
        if (config.messageChannel().equals("actionbar") || config.messageChannel().equals("both")) {
            // The second argument set to true shows the message above the hotbar instead of in
            // chat.
            player.sendSystemMessage(component, true);
        }
    }

    /**
     * Replaces every <id> and <seconds> placeholder: "<id> resets in <seconds>s" with quarry and 5
     * gives "quarry resets in 5s".
     */
    private static String applyTemplate(String template, String id, int seconds) {
        return template.replace("<id>", id).replace("<seconds>", Integer.toString(seconds));
    }

    /**
     * Uses the block registry rather than the display name, preserving modded blocks and
     * namespaces. States are serialized as id[key=value,key=value] with property names sorted.
     */
    private static String serializeBlockState(BlockState state) {
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        StringBuilder builder = new StringBuilder(blockId.toString());
        // Properties are sorted by name so the same state always gives the same string. The
        // sanitizer's merge and profile equality checks depend on that.
        List<Property<?>> properties = state.getProperties().stream()
                .sorted(Comparator.comparing(Property::getName))
                .toList();
        if (!properties.isEmpty()) {
            builder.append('[');
            for (int index = 0; index < properties.size(); index++) {
                if (index > 0) {
                    builder.append(',');
                }
                Property<?> property = properties.get(index);
                builder.append(property.getName())
                        .append('=')
                        .append(propertyValueName(state, property));
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * Lenient parser for snapshot strings. An unregistered id gives air when the lookup returns
     * null, text without a closing ']' keeps the default state, and malformed or unknown
     * properties are skipped one by one instead of rejecting the whole string.
     */
    private static BlockState deserializeBlockState(String serialized) {
        int propertyStart = serialized.indexOf('[');
        String id = propertyStart >= 0 ? serialized.substring(0, propertyStart) : serialized;
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
        if (block == null) {
            return Blocks.AIR.defaultBlockState();
        }

        BlockState state = block.defaultBlockState();
        if (propertyStart < 0 || !serialized.endsWith("]")) {
            return state;
        }

        String propertiesText = serialized.substring(propertyStart + 1, serialized.length() - 1);
        if (propertiesText.isBlank()) {
            return state;
        }
        for (String entry : propertiesText.split(",")) {
            int separator = entry.indexOf('=');
            if (separator <= 0 || separator >= entry.length() - 1) {
                continue;
            }
            String name = entry.substring(0, separator);
            String value = entry.substring(separator + 1);
            for (Property<?> property : state.getProperties()) {
                if (property.getName().equals(name)) {
                    state = setProperty(state, property, value);
                    break;
                }
            }
        }
        return state;
    }

    /**
     * Raw Property types let a value be read and named without matching the wildcard's generic
     * type.
     */
    private static String propertyValueName(BlockState state, Property property) {
        return property.getName(state.getValue(property));
    }

    /**
     * An unknown value name leaves the state as it was, which matches the lenient snapshot
     * restore.
     */
    private static BlockState setProperty(BlockState state, Property property, String valueName) {
        Optional value = property.getValue(valueName);
        if (value.isEmpty()) {
            return state;
        }
        return (BlockState) state.setValue(property, (Comparable) value.get());
    }

    /**
     * Raw types let a value parsed through a wildcard property be set back on the state.
     */
    private static BlockState setPropertyValue(BlockState state, Property property, Comparable value) {
        return (BlockState) state.setValue(property, value);
    }

    /**
     * Resolves the mine's dimension id to a loaded level and throws when that dimension is not
     * loaded.
     */
    private static ServerLevel levelFor(MinecraftServer server, MineDefinition definition)
            throws MineOperationException {
        Identifier identifier = Identifier.parse(definition.dimensionId());
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, identifier);
        ServerLevel level = server.getLevel(key);
        if (level == null) {
            throw new MineOperationException("World '" + definition.dimensionId() + "' is not loaded.");
        }
        return level;
    }

    /**
     * Rewrites both JSON files in full from the current maps, first mines then profiles. An
     * IOException from either write becomes a MineOperationException. dataDirectory must already
     * be set by ensureLoaded.
     */
    private static void save() throws MineOperationException {
        try {
            Files.createDirectories(dataDirectory);
            try (Writer writer = Files.newBufferedWriter(metadataFile)) {
                GSON.toJson(MINES, MINE_MAP_TYPE, writer);
            }
            try (Writer writer = Files.newBufferedWriter(profilesFile)) {
                GSON.toJson(PROFILES, PROFILE_MAP_TYPE, writer);
            }
        } catch (IOException exception) {
            throw new MineOperationException("Failed to save mine metadata: " + exception.getMessage(), exception);
        }
    }

    /**
     * Looks up a profile by normalized name and throws when it does not exist. The error message
     * shows the name as the caller typed it.
     */
    private static MineDefinition.OreDistributionProfile requireProfile(String rawName)
            throws MineOperationException {
        String name = normalizeId(rawName);
        MineDefinition.OreDistributionProfile profile = PROFILES.get(name);
        if (profile == null) {
            throw new MineOperationException("No ore distribution profile exists with name '" + rawName + "'.");
        }
        return profile;
    }

    /**
     * Turns a typed block id into its registry key string, adding the minecraft namespace when
     * none is given. Unknown ids and ids that cannot be parsed both end as MineOperationException.
     */
    private static String canonicalBlockStateId(String rawBlock) throws MineOperationException {
        String id = rawBlock.trim().toLowerCase();
        if (id.isEmpty()) {
            throw new MineOperationException("Block id cannot be empty.");
        }
        if (!id.contains(":")) {
            id = "minecraft:" + id;
        }
        try {
            Identifier identifier = Identifier.parse(id);
            Block block = BuiltInRegistries.BLOCK.getValue(identifier);
            if (block == null || !BuiltInRegistries.BLOCK.getKey(block).equals(identifier)) {
                throw new MineOperationException("Unknown block id '" + rawBlock + "'.");
            }
            return BuiltInRegistries.BLOCK.getKey(block).toString();
        } catch (IllegalArgumentException exception) {
            throw new MineOperationException("Invalid block id '" + rawBlock + "'. Use names like stone, minecraft:diamond_ore, or another loaded mod block id.", exception);
        }
    }

    /**
     * Splits on the first '-' after index 0, so a negative first number keeps its sign. "20-49"
     * gives [20,49], "-64--10" gives [-64,-10], "10--5" gives [-5,10], while "5-" and "20" are
     * rejected.
     */
    private static int[] parseYRange(String rawRange) throws MineOperationException {
        String text = rawRange.trim();
        int separator = text.indexOf('-', 1);
        if (separator < 0) {
            // This fallback can only find a dash at index 0 or none at all, and the check below
            // rejects both.
            separator = text.indexOf('-');
        }
        if (separator <= 0 || separator >= text.length() - 1) {
            throw new MineOperationException("Invalid y_range '" + rawRange + "'. Use min-max, such as 20-49.");
        }
        try {
            int first = Integer.parseInt(text.substring(0, separator).trim());
            int second = Integer.parseInt(text.substring(separator + 1).trim());
            return new int[]{Math.min(first, second), Math.max(first, second)};
        } catch (NumberFormatException exception) {
            throw new MineOperationException("Invalid y_range '" + rawRange + "'. Use min-max, such as 20-49.", exception);
        }
    }

    /**
     * Normalizes first, so surrounding spaces and upper-case letters are accepted before the
     * pattern check. Used for both mine ids and profile names.
     */
    private static String normalizeAndValidateId(String rawId) throws MineOperationException {
        String id = normalizeId(rawId);
        if (!SAFE_ID.matcher(id).matches()) {
            throw new MineOperationException("Mine IDs may only contain lowercase letters, numbers, underscores, and hyphens.");
        }
        return id;
    }

    /**
     * Trims and lowercases without any validation; used by every lookup so typed ids match stored
     * keys.
     */
    private static String normalizeId(String rawId) {
        return rawId.trim().toLowerCase();
    }

    /**
     * Callback that receives the mine's current warning config and returns the new one.
     * updateWarningConfig normalizes and saves whatever it returns.
     */
    @FunctionalInterface
    public interface MineConfigUpdater {
        MineDefinition.MineWarningConfig update(MineDefinition.MineWarningConfig config);
    }

    /**
     * State of one running countdown: the epoch time of the reset, whether completing it moves the
     * schedule, and a mutable set of seconds already warned, so each second is announced at most
     * once.
     */
    private record ActiveReset(
            long targetEpochMillis,
            boolean reschedule,
            Set<Integer> warnedSeconds
    ) {
    }

    /**
     * Where players are sent before a reset: a level, a block-centred position and a rotation.
     */
    private record SafeTarget(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
    }

    /** Cumulative representation of positive integer weights. */
    private record WeightedDistribution(List<WeightedEntry> entries, int totalWeight) {
        /**
         * Builds cumulative thresholds in map order, parsing each entry again and skipping
         * non-positive, unparseable and air-like ones. {stone:70, coal:20, iron:10} gives bounds
         * 70, 90, 100 with a total of 100. If the running sum would overflow int, the remaining
         * entries are skipped.
         */
        private static WeightedDistribution from(Map<String, Integer> distribution, String profileName, int y) {
            ArrayList<WeightedEntry> entries = new ArrayList<>();
            int cursor = 0;
            for (Map.Entry<String, Integer> entry : distribution.entrySet()) {
                Integer weight = entry.getValue();
                if (weight == null || weight <= 0) {
                    continue;
                }
                var stateOptional = parseProfileBlockState(
                        entry.getKey(),
                        "profile '" + profileName + "' runtime distribution for Y=" + y
                );
                if (stateOptional.isEmpty()) {
                    continue;
                }
                BlockState state = stateOptional.get();
                String canonicalState = serializeBlockState(state);
                if (state.isAir() && !canonicalState.equals(EXPLICIT_AIR_BLOCK)) {
                    ResetforgeMines.LOGGER.warn(
                            "Skipping air-like block '{}' while generating profile '{}' at Y={}; only '{}' can intentionally generate air.",
                            entry.getKey(),
                            profileName,
                            y,
                            EXPLICIT_AIR_BLOCK
                    );
                    continue;
                }
                try {
                    cursor = Math.addExact(cursor, weight);
                } catch (ArithmeticException exception) {
                    ResetforgeMines.LOGGER.warn(
                            "Weight total overflowed while generating profile '{}' at Y={}; skipping remaining entries after '{}'.",
                            profileName,
                            y,
                            entry.getKey()
                    );
                    break;
                }
                entries.add(new WeightedEntry(state, cursor));
            }
            // The entry list is copied into an unmodifiable list, and the total equals the last
            // bound, or 0 when nothing was usable.
            return new WeightedDistribution(List.copyOf(entries), cursor);
        }

        /** Compares a single roll in [0, totalWeight) against cumulative thresholds. */
        private BlockState choose(Random random) {
            // Requires a total above zero; normalizedDistributionForY ensures this by rejecting an
            // empty entry list first. With bounds 70, 90, 100, a roll of 85 is below 90 but not
            // below 70, so coal is chosen.
            int roll = random.nextInt(totalWeight);
            for (WeightedEntry entry : entries) {
                if (roll < entry.upperBound()) {
                    return entry.state();
                }
            }
            return entries.getLast().state();
        }
    }

    /** Upper bound is exclusive: entries cover [previous upperBound, upperBound), summing to totalWeight. */
    private record WeightedEntry(BlockState state, int upperBound) {
    }
}
