/*
 * Registers the operator-only /mine command tree and turns each parsed subcommand into a call on
 * MineManager, MineSelectionTool or a local parser, then reports the outcome back to the command
 * source. Arguments travel from Brigadier's context into one private handler per subcommand, and
 * the handlers that change a mine's warning settings share updateConfig, which hands an updater
 * function to MineManager.updateWarningConfig. Handlers return 1 after sending success feedback
 * and 0 after sending a failure message, except the two listing handlers, which always return 1.
 * Mine and profile arguments get tab completions built from MineManager's current mines and
 * profiles. register has to run before the server fires its command registration event, or the
 * tree is never added.
 */
package obdevan;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class MineCommands {
    private MineCommands() {
    }

    /**
     * Adds a listener to Fabric's command registration event, so the tree is rebuilt on the
     * dispatcher each time that event fires rather than once at call time.
     */
    public static void register() {
        // The requires check applies to the root literal, so every subcommand below needs
        // gamemaster permission level. word() arguments take one unquoted token, so ids, names,
        // reset times, layers and Y ranges cannot contain spaces. greedyString() arguments
        // (warning times, messages, block_and_weight) consume the rest of the line, which is why
        // each one is the last node of its branch.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(Commands.literal("mine")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("create")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .then(Commands.argument("reset_time", StringArgumentType.word())
                                        .executes(context -> create(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "reset_time")
                                        ))
                                )
                        )
                )
                .then(Commands.literal("wand")
                        .executes(context -> wand(context.getSource()))
                )
                .then(Commands.literal("reset")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(MineCommands::suggestMines)
                                .executes(context -> reset(context.getSource(), StringArgumentType.getString(context, "id")))
                        )
                )
                .then(Commands.literal("setspawn")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(MineCommands::suggestMines)
                                .executes(context -> setSpawn(context.getSource(), StringArgumentType.getString(context, "id")))
                        )
                )
                .then(Commands.literal("clearspawn")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(MineCommands::suggestMines)
                                .executes(context -> clearSpawn(context.getSource(), StringArgumentType.getString(context, "id")))
                        )
                )
                .then(Commands.literal("config")
                        .then(Commands.literal("teleport")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(MineCommands::suggestMines)
                                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                                .executes(context -> configureTeleport(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        BoolArgumentType.getBool(context, "enabled")
                                                ))
                                        )
                                )
                        )
                        .then(Commands.literal("sound")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(MineCommands::suggestMines)
                                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                                .executes(context -> configureSound(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        BoolArgumentType.getBool(context, "enabled")
                                                ))
                                        )
                                )
                        )
                        .then(Commands.literal("warnings")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(MineCommands::suggestMines)
                                        .then(Commands.argument("times", StringArgumentType.greedyString())
                                                .executes(context -> configureWarnings(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        StringArgumentType.getString(context, "times")
                                                ))
                                        )
                                )
                        )
                        .then(Commands.literal("channel")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(MineCommands::suggestMines)
                                        .then(Commands.argument("channel", StringArgumentType.word())
                                                .suggests((context, builder) -> {
                                                    // These three suggestions match the values
                                                    // configureChannel accepts, but suggestions do not
                                                    // restrict what a player may type, so
                                                    // configureChannel checks the value again.
                                                    builder.suggest("chat");
                                                    builder.suggest("actionbar");
                                                    builder.suggest("both");
                                                    return builder.buildFuture();
                                                })
                                                .executes(context -> configureChannel(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        StringArgumentType.getString(context, "channel")
                                                ))
                                        )
                                )
                        )
                        .then(Commands.literal("warningMessage")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(MineCommands::suggestMines)
                                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                                .executes(context -> configureWarningMessage(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        StringArgumentType.getString(context, "message")
                                                ))
                                        )
                                )
                        )
                        .then(Commands.literal("countdownMessage")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(MineCommands::suggestMines)
                                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                                .executes(context -> configureCountdownMessage(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        StringArgumentType.getString(context, "message")
                                                ))
                                        )
                                )
                        )
                        .then(Commands.literal("teleportedMessage")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(MineCommands::suggestMines)
                                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                                .executes(context -> configureTeleportedMessage(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        StringArgumentType.getString(context, "message")
                                                ))
                                        )
                                )
                        )
                )
                .then(Commands.literal("profile")
                        .then(Commands.literal("create")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(context -> createProfile(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "name")
                                        ))
                                )
                        )
                        .then(Commands.literal("delete")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .suggests(MineCommands::suggestProfiles)
                                        .executes(context -> deleteProfile(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "name")
                                        ))
                                )
                        )
                        .then(Commands.literal("list")
                                .executes(context -> listProfiles(context.getSource()))
                        )
                        .then(Commands.literal("assign")
                                .then(Commands.argument("mine", StringArgumentType.word())
                                        .suggests(MineCommands::suggestMines)
                                        .then(Commands.argument("profile", StringArgumentType.word())
                                                .suggests(MineCommands::suggestProfiles)
                                                .executes(context -> assignProfile(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "mine"),
                                                        StringArgumentType.getString(context, "profile")
                                                ))
                                        )
                                )
                        )
                        .then(Commands.literal("clear")
                                .then(Commands.argument("mine", StringArgumentType.word())
                                        .suggests(MineCommands::suggestMines)
                                        .executes(context -> clearProfile(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "mine")
                                        ))
                                )
                        )
                        .then(Commands.literal("set")
                                .then(Commands.argument("profile", StringArgumentType.word())
                                        .suggests(MineCommands::suggestProfiles)
                                        .then(Commands.argument("block_and_weight", StringArgumentType.greedyString())
                                                .executes(context -> setProfileWeightEntry(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "profile"),
                                                        StringArgumentType.getString(context, "block_and_weight")
                                                ))
                                        )
                                )
                        )
                        .then(Commands.literal("layer")
                                .then(Commands.literal("set")
                                        .then(Commands.argument("profile", StringArgumentType.word())
                                                .suggests(MineCommands::suggestProfiles)
                                                .then(Commands.argument("layer", StringArgumentType.word())
                                                        .then(Commands.argument("y_range", StringArgumentType.word())
                                                                .then(Commands.argument("block_and_weight", StringArgumentType.greedyString())
                                                                        .executes(context -> setProfileLayerWeightEntry(
                                                                                context.getSource(),
                                                                                StringArgumentType.getString(context, "profile"),
                                                                                StringArgumentType.getString(context, "layer"),
                                                                                StringArgumentType.getString(context, "y_range"),
                                                                                StringArgumentType.getString(context, "block_and_weight")
                                                                        ))
                                                                )
                                                        )
                                                )
                                        )
                                )
                        )
                )
                .then(Commands.literal("delete")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(MineCommands::suggestMines)
                                .executes(context -> delete(context.getSource(), StringArgumentType.getString(context, "id")))
                        )
                )
                .then(Commands.literal("list")
                        .executes(context -> list(context.getSource()))
                )
        ));
    }

    /**
     * Creates a mine from the caller's saved selection and reports its id, block volume and reset
     * interval.
     */
    private static int create(CommandSourceStack source, String id, String resetTime) {
        try {
            // Throws when the source is not a player, for example the server console, since the
            // selection used below belongs to a player.
            ServerPlayer player = source.getPlayerOrException();
            // The reset time is parsed before the mine is built, so the interval is known when
            // createFromSelection runs; anything thrown here goes to the catch below.
            long intervalSeconds = MineManager.parseDurationSeconds(resetTime);
            MineDefinition mine = MineManager.createFromSelection(player, id, intervalSeconds);
            // Passing true to sendSuccess also relays the feedback to other operators and the
            // server log, unlike the false used for purely personal replies.
            source.sendSuccess(
                    () -> Component.literal(
                            "Created mine '" + mine.id() + "' from your selection (" + mine.volume() + " blocks). Resets every " + mine.resetIntervalSeconds() + " seconds."
                    ),
                    true
            );
            return 1;
        } catch (Exception exception) {
            source.sendFailure(Component.literal(errorMessage(exception)));
            return 0;
        }
    }

    /**
     * Hands the caller the selection item; the reply describes how positions 1 and 2 are set with
     * it.
     */
    private static int wand(CommandSourceStack source) {
        try {
            // Needs a player because the item goes into that player's inventory; a console source
            // fails here and is reported through errorMessage.
            ServerPlayer player = source.getPlayerOrException();
            MineSelectionTool.giveWand(player);
            // Not broadcast (false), since giving oneself a tool is only of interest to the
            // caller.
            source.sendSuccess(
                    () -> Component.literal(
                            "Given mine selection tool. Right-click a block for Position 1; shift-right-click for Position 2."
                    ),
                    false
            );
            return 1;
        } catch (Exception exception) {
            source.sendFailure(Component.literal(errorMessage(exception)));
            return 0;
        }
    }

    /**
     * Starts a warned reset for one mine and tells the caller how long until the reset begins.
     */
    private static int reset(CommandSourceStack source, String id) {
        try {
            MineDefinition mine = MineManager.requestReset(source.getServer(), id, true);
            // The longest configured warning time is used as the delay shown to the caller; with
            // times [15, 10, 5] this gives 15, and an empty list falls back to 15 as well.
            int longestWarnSeconds = mine.warningConfig().warningTimesSeconds().stream()
                    .max(Integer::compareTo)
                    .orElse(15);
            source.sendSuccess(
                    () -> Component.literal(
                            "Started reset warning countdown for mine '" + mine.id() + "'. Reset begins in " + longestWarnSeconds + " seconds."
                    ),
                    true
            );
            return 1;
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Stores the source's current position, facing and dimension as the mine's safe destination.
     */
    private static int setSpawn(CommandSourceStack source, String id) {
        try {
            // Reads the source's position rather than requiring a player, so any source that has a
            // location can set the destination.
            Vec3 position = source.getPosition();
            Vec2 rotation = source.getRotation();
            // The dimension is saved as its identifier string so the destination can name a level
            // other than the mine's.
            String dimensionId = source.getLevel().dimension().identifier().toString();
            // Minecraft's command source rotation keeps pitch in x and yaw in y, so y is passed
            // ahead of x here.
            MineDefinition.SafeDestination destination = new MineDefinition.SafeDestination(
                    dimensionId,
                    position.x,
                    position.y,
                    position.z,
                    rotation.y,
                    rotation.x
            );
            // The destination lives inside the warning config, so it is changed through the same
            // updater path as the other config settings.
            MineDefinition updated = MineManager.updateWarningConfig(
                    source.getServer(),
                    id,
                    config -> config.withSafeDestination(destination)
            );
            source.sendSuccess(
                    () -> Component.literal(
                            "Set safe reset destination for mine '" + updated.id() + "' to your current location."
                    ),
                    true
            );
            return 1;
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Removes the custom safe destination; the reply tells the caller that players will use world
     * spawn instead.
     */
    private static int clearSpawn(CommandSourceStack source, String id) {
        try {
            // Setting the destination to null is what list later reports as "safe destination
            // world spawn".
            MineDefinition updated = MineManager.updateWarningConfig(
                    source.getServer(),
                    id,
                    config -> config.withSafeDestination(null)
            );
            source.sendSuccess(
                    () -> Component.literal(
                            "Cleared custom safe reset destination for mine '" + updated.id() + "'. Players will use world spawn."
                    ),
                    true
            );
            return 1;
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }
    /**
     * Toggles whether players are moved to safety; the detail text is built before updateConfig
     * runs, so it reflects the argument, not the stored value.
     */
    private static int configureTeleport(CommandSourceStack source, String id, boolean enabled) {
        return updateConfig(source, id, config -> config.withTeleportEnabled(enabled),
                "Teleport safety is now " + onOff(enabled));
    }

    /**
     * Toggles the warning sound through the shared updateConfig path.
     */
    private static int configureSound(CommandSourceStack source, String id, boolean enabled) {
        return updateConfig(source, id, config -> config.withSoundEnabled(enabled),
                "Warning sound is now " + onOff(enabled));
    }

    /**
     * Replaces a mine's warning times with the parsed greedy argument.
     */
    private static int configureWarnings(CommandSourceStack source, String id, String timesArgument) {
        try {
            // Parsing happens before any mine lookup, so malformed times fail without touching the
            // mine; a parse failure is reported here, while lookup failures are handled inside
            // updateConfig.
            List<Integer> warningTimes = MineManager.parseWarningTimes(timesArgument);
            // The parsed list is captured by the updater lambda, and its toString forms the reply,
            // for example "Warning times set to [15, 10, 5]".
            return updateConfig(source, id, config -> config.withWarningTimesSeconds(warningTimes),
                    "Warning times set to " + warningTimes);
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Sets where warning messages are shown, after checking the value against the three allowed
     * channels.
     */
    private static int configureChannel(CommandSourceStack source, String id, String rawChannel) {
        // Lowercasing lets "Chat" or "BOTH" pass the check, and the normalized form is what gets
        // stored.
        String channel = rawChannel.trim().toLowerCase();
        // Any other value is rejected before the mine is looked up, so an unknown mine id with a
        // bad channel reports the channel error.
        if (!channel.equals("chat") && !channel.equals("actionbar") && !channel.equals("both")) {
            source.sendFailure(Component.literal("Message channel must be chat, actionbar, or both."));
            return 0;
        }

        return updateConfig(source, id, config -> config.withMessageChannel(channel),
                "Warning channel set to " + channel);
    }

    /**
     * Stores the text as given; the reply says it may use <id> and <seconds> placeholders, which
     * this method does not check.
     */
    private static int configureWarningMessage(CommandSourceStack source, String id, String message) {
        return updateConfig(source, id, config -> config.withWarningMessage(message),
                "15/10-second warning message updated. Use <id> and <seconds> placeholders as needed");
    }

    /**
     * Same flow as configureWarningMessage, but for the countdown message field.
     */
    private static int configureCountdownMessage(CommandSourceStack source, String id, String message) {
        return updateConfig(source, id, config -> config.withCountdownMessage(message),
                "5-second countdown message updated. Use <id> and <seconds> placeholders as needed");
    }

    /**
     * Same flow as configureWarningMessage, but for the message linked to teleport safety.
     */
    private static int configureTeleportedMessage(CommandSourceStack source, String id, String message) {
        return updateConfig(source, id, config -> config.withTeleportedMessage(message),
                "Teleport safety message updated. Use <id> and <seconds> placeholders as needed");
    }

    /**
     * Shared tail for the config handlers: applies the updater through MineManager and reports
     * success with the given detail, or the MineOperationException message on failure.
     */
    private static int updateConfig(CommandSourceStack source, String id,
                                    MineManager.MineConfigUpdater updater, String successDetail) {
        try {
            // The updated mine returned here supplies the id in the reply, so the reply shows the
            // stored id rather than the raw argument.
            MineDefinition updated = MineManager.updateWarningConfig(source.getServer(), id, updater);
            // The detail is followed by a period, giving for example "Updated mine 'a': Warning
            // sound is now enabled.".
            source.sendSuccess(
                    () -> Component.literal("Updated mine '" + updated.id() + "': " + successDetail + "."),
                    true
            );
            return 1;
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Turns a flag into the wording used in replies, true giving "enabled" and false "disabled".
     */
    private static String onOff(boolean value) {
        return value ? "enabled" : "disabled";
    }

    /**
     * Creates a named ore distribution profile and replies with the commands that fill in its base
     * and layer weights.
     */
    private static int createProfile(CommandSourceStack source, String name) {
        try {
            // The profile returned by MineManager supplies the name in the reply, so the reply
            // shows the stored name.
            MineDefinition.OreDistributionProfile profile = MineManager.createProfile(source.getServer(), name);
            source.sendSuccess(
                    () -> Component.literal(
                            "Created ore distribution profile '" + profile.name()
                                    + "' with default 100% stone. Use /mine profile set "
                                    + profile.name() + " <block> <weight> and /mine profile layer set "
                                    + profile.name() + " <layer> <y_range> <block> <weight> to customize it."
                    ),
                    true
            );
            return 1;
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Deletes a profile; a false return and a thrown MineOperationException are reported as
     * separate failures.
     */
    private static int deleteProfile(CommandSourceStack source, String name) {
        try {
            // False means no profile had that name; the success reply states that mines using the
            // profile went back to saved region mode.
            boolean deleted = MineManager.deleteProfile(source.getServer(), name);
            if (deleted) {
                source.sendSuccess(
                        () -> Component.literal(
                                "Deleted ore distribution profile '" + name
                                        + "'. Mines that used it were returned to saved region mode."
                        ),
                        true
                );
                return 1;
            }
            // Reached only when nothing was deleted, so the command returns 0 without a broadcast.
            source.sendFailure(Component.literal("No ore distribution profile exists with name '" + name + "'."));
            return 0;
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Links a mine to a profile; the reply says future resets generate weighted blocks instead of
     * restoring the snapshot.
     */
    private static int assignProfile(CommandSourceStack source, String mineId, String profileName) {
        try {
            MineDefinition updated = MineManager.assignProfile(source.getServer(), mineId, profileName);
            source.sendSuccess(
                    () -> Component.literal(
                            "Assigned ore distribution profile '" + updated.generationProfileId()
                                    + "' to mine '" + updated.id() + "'. Future resets will generate fresh weighted blocks instead of restoring the saved snapshot."
                    ),
                    true
            );
            return 1;
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Detaches a mine's profile so it uses its saved region again.
     */
    private static int clearProfile(CommandSourceStack source, String mineId) {
        try {
            MineDefinition updated = MineManager.clearProfile(source.getServer(), mineId);
            source.sendSuccess(
                    () -> Component.literal(
                            "Mine '" + updated.id() + "' returned to saved region mode."
                    ),
                    true
            );
            return 1;
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Splits the greedy "<block> <weight>" argument and passes both parts to setProfileWeight.
     */
    private static int setProfileWeightEntry(CommandSourceStack source, String profileName,
                                             String blockAndWeight) {
        try {
            // A malformed argument throws before any profile lookup, and the catch below reports
            // its message.
            WeightedBlockEntry entry = parseWeightedBlockEntry(blockAndWeight);
            // setProfileWeight has its own catch, so errors from MineManager never reach this
            // method's catch.
            return setProfileWeight(source, profileName, entry.block(), entry.weight());
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Sets one block's weight in a profile's base distribution and echoes the whole resulting
     * distribution.
     */
    private static int setProfileWeight(CommandSourceStack source, String profileName, String block, int weight) {
        try {
            MineDefinition.OreDistributionProfile profile =
                    MineManager.setProfileWeight(source.getServer(), profileName, block, weight);
            source.sendSuccess(
                    () -> Component.literal(
                            "Updated base distribution for profile '" + profile.name()
                                    + "': " + profile.distribution()
                                    + ". Values are treated as weights and normalized automatically during generation."
                    ),
                    true
            );
            return 1;
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Same split as setProfileWeightEntry, but for a named layer with a Y range.
     */
    private static int setProfileLayerWeightEntry(CommandSourceStack source, String profileName,
                                                  String layerName, String yRange,
                                                  String blockAndWeight) {
        try {
            WeightedBlockEntry entry = parseWeightedBlockEntry(blockAndWeight);
            // The layer name and Y range are passed on as raw text; parsing them is left to
            // MineManager.
            return setProfileLayerWeight(source, profileName, layerName, yRange, entry.block(), entry.weight());
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Sets one block's weight inside a profile layer and reports the layer name and range as
     * typed.
     */
    private static int setProfileLayerWeight(CommandSourceStack source, String profileName, String layerName,
                                             String yRange, String block, int weight) {
        try {
            // Returns the updated profile, though the reply uses only its name.
            MineDefinition.OreDistributionProfile profile =
                    MineManager.setProfileLayerWeight(source.getServer(), profileName, layerName, yRange, block, weight);
            source.sendSuccess(
                    () -> Component.literal(
                            "Updated layer '" + layerName + "' (" + yRange + ") for profile '"
                                    + profile.name() + "'. Layer weights override the base distribution inside their Y range"
                                    + " and normalize automatically."
                    ),
                    true
            );
            return 1;
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Lists every profile on one line each, with base weights and any layers, as feedback to the
     * caller only.
     */
    private static int listProfiles(CommandSourceStack source) {
        StringBuilder message = new StringBuilder();
        for (MineDefinition.OreDistributionProfile profile : MineManager.allProfiles(source.getServer())) {
            // A newline is added only before the second and later entries, so the text has no
            // leading or trailing blank line.
            if (!message.isEmpty()) {
                message.append("\n");
            }
            // Every profile appends at least "- ", which is what makes the emptiness check below
            // mean "no profiles".
            message.append("- ").append(profile.name()).append(" base=").append(profile.distribution());
            // Profiles without layers omit the "layers=" part entirely.
            if (!profile.layers().isEmpty()) {
                message.append(" layers=");
                for (MineDefinition.OreLayer layer : profile.layers()) {
                    // Each layer is written as " [name minY-maxY distribution]", for example "
                    // [deep 0-20 {...}]".
                    message.append(" [").append(layer.name()).append(' ')
                            .append(layer.minY()).append('-').append(layer.maxY())
                            .append(' ').append(layer.distribution()).append(']');
                }
            }
        }

        // An empty builder means MineManager returned no profiles, so a creation hint is shown
        // instead of an empty header.
        if (message.isEmpty()) {
            source.sendSuccess(
                    () -> Component.literal("No ore distribution profiles exist yet. Create one with /mine profile create <name>."),
                    false
            );
        } else {
            String output = "Ore distribution profiles:\n" + message;
            source.sendSuccess(() -> Component.literal(output), false);
        }
        // Listing counts as success whether or not profiles exist.
        return 1;
    }

    /**
     * Splits "<block> <weight>" at the last space, so the block part may itself contain spaces and
     * only the final token is the weight.
     */
    private static WeightedBlockEntry parseWeightedBlockEntry(String raw)
            throws MineOperationException {
        // Trimming first means the last space, if any, lies strictly inside the text.
        String value = raw.trim();
        // For "stone 40" the separator is 5, giving block "stone" and weight text "40".
        int separator = value.lastIndexOf(' ');
        // A value with no space gives -1 here, for example "stone", and is rejected with the usage
        // hint.
        if (separator <= 0 || separator >= value.length() - 1) {
            throw new MineOperationException(
                    "Use <block> <weight>, such as stone 40 or modid:custom_ore 5."
            );
        }

        // Trimming the block part handles repeated spaces: "stone   40" splits at the final space
        // and the block trims to "stone".
        String block = value.substring(0, separator).trim();
        String weightText = value.substring(separator + 1).trim();

        try {
            // Text that is not a whole number, or that overflows int such as "99999999999", throws
            // NumberFormatException.
            int weight = Integer.parseInt(weightText);
            // Negative weights are sent down the same NumberFormatException path, so "-5" gets the
            // same "non-negative whole number" message as "abc".
            if (weight < 0) {
                throw new NumberFormatException("weight must be non-negative");
            }
            return new WeightedBlockEntry(block, weight);
        } catch (NumberFormatException exception) {
            throw new MineOperationException(
                    "Invalid weight '" + weightText + "'. Use a non-negative whole number.",
                    exception
            );
        }
    }

    /**
     * Carries the block text and weight from the parser to the set handlers.
     */
    private record WeightedBlockEntry(String block, int weight) {}

    /**
     * Deletes a mine; as with deleteProfile, a false result is a failure separate from a thrown
     * exception.
     */
    private static int delete(CommandSourceStack source, String id) {
        try {
            // False means no mine had that id; the id in both replies is the argument as typed.
            boolean deleted = MineManager.delete(source.getServer(), id);
            if (deleted) {
                source.sendSuccess(() -> Component.literal("Deleted mine '" + id + "'."), true);
                return 1;
            }
            source.sendFailure(Component.literal("No mine exists with id '" + id + "'."));
            return 0;
        } catch (MineOperationException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Lists every mine with its bounds, time to next reset, generation mode, warning times and
     * teleport settings.
     */
    private static int list(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        StringBuilder message = new StringBuilder();
        for (MineDefinition mine : MineManager.all(server)) {
            if (!message.isEmpty()) {
                message.append("\n");
            }
            // Each line looks like "- a in minecraft:overworld [0,10,0 -> 20,30,20], next reset in
            // ..." followed by the mode, warnings, teleport flag and destination.
            message.append("- ")
                    .append(mine.id())
                    .append(" in ")
                    .append(mine.dimensionId())
                    .append(" [")
                    .append(mine.minX()).append(',').append(mine.minY()).append(',').append(mine.minZ())
                    .append(" -> ")
                    .append(mine.maxX()).append(',').append(mine.maxY()).append(',').append(mine.maxZ())
                    .append("], next reset in ")
                    .append(MineManager.formatRemaining(mine))
                    .append(", mode ")
                    .append(mine.usesDistributionProfile()
                            ? "ore distribution profile '" + mine.generationProfileId() + "'"
                            : "saved region")
                    .append(", warnings ")
                    .append(mine.warningConfig().warningTimesSeconds())
                    .append(", teleport ")
                    .append(mine.warningConfig().teleportEnabled() ? "enabled" : "disabled")
                    .append(mine.warningConfig().safeDestination() == null
                            ? ", safe destination world spawn"
                            : ", custom safe destination set");
        }

        // As in listProfiles, every mine appends text, so an empty builder means there are no
        // mines.
        if (message.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No mines have been created yet."), false);
        } else {
            String output = "Active mines:\n" + message;
            source.sendSuccess(() -> Component.literal(output), false);
        }
        // Listing always returns 1, even when there are no mines.
        return 1;
    }

    /**
     * Offers every current mine id, read from MineManager each time suggestions are requested.
     */
    private static CompletableFuture<Suggestions> suggestMines(CommandContext<CommandSourceStack> context,
                                                               SuggestionsBuilder builder) {
        // Every id is suggested without filtering against what has been typed so far.
        for (MineDefinition mine : MineManager.all(context.getSource().getServer())) {
            builder.suggest(mine.id());
        }
        return builder.buildFuture();
    }

    /**
     * Offers every current profile name in the same way as suggestMines.
     */
    private static CompletableFuture<Suggestions> suggestProfiles(CommandContext<CommandSourceStack> context,
                                                                  SuggestionsBuilder builder) {
        for (MineDefinition.OreDistributionProfile profile : MineManager.allProfiles(context.getSource().getServer())) {
            builder.suggest(profile.name());
        }
        return builder.buildFuture();
    }

    /**
     * Walks the cause chain and returns the first message it finds, so a wrapped failure still
     * shows a useful text.
     */
    private static String errorMessage(Exception exception) {
        Throwable current = exception;
        while (current != null) {
            // The first link that is either a MineOperationException or has any message wins, so a
            // wrapper with its own message hides a MineOperationException cause below it.
            if (current instanceof MineOperationException || current.getMessage() != null) {
                return current.getMessage();
            }
            // Moves down one cause; the chain ends when getCause returns null.
            current = current.getCause();
        }
        // Used only when no link in the chain had a message.
        return "Mine command failed.";
    }
}
