/*
 * Defines an immutable mine region: its inclusive block bounds, origin, reset schedule, saved
 * block states, warning settings and an optional generation profile id. Compact constructors
 * normalise input, so nested lists and maps are copied, names are trimmed and lowercased, and
 * missing settings fall back to defaults. Each with-method builds a whole new record rather than
 * changing one, and the warning-config methods also re-run normalized(). Ore distribution profiles
 * pair base block weights with Y-bounded layers, edited through withBaseWeight and
 * withLayerWeight.
 */
package obdevan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record MineDefinition(
	String id,
	String worldName,
	String dimensionId,
	int minX,
	int minY,
	int minZ,
	int maxX,
	int maxY,
	int maxZ,
	int originX,
	int originY,
	int originZ,
	long resetIntervalSeconds,
	long nextResetEpochMillis,
	List<MineBlockSnapshot> savedBlocks,
	MineWarningConfig warningConfig,
	String generationProfileId
) {
	/**
	 * A null block list becomes an empty immutable list, and a null warning config becomes the
	 * defaults. A blank profile id becomes null, so usesDistributionProfile() can rely on that.
	 */
	public MineDefinition {
		savedBlocks = savedBlocks == null ? List.of() : List.copyOf(savedBlocks);
		warningConfig = warningConfig == null ? MineWarningConfig.defaults() : warningConfig.normalized();
		generationProfileId = generationProfileId == null || generationProfileId.isBlank() ? null : generationProfileId.trim().toLowerCase();
	}

	/**
	 * Only the reset time changes, but the constructor still runs again and re-applies its
	 * normalisation.
	 */
	public MineDefinition withNextReset(long nextResetEpochMillis) {
		return new MineDefinition(
			id,
			worldName,
			dimensionId,
			minX,
			minY,
			minZ,
			maxX,
			maxY,
			maxZ,
			originX,
			originY,
			originZ,
			resetIntervalSeconds,
			nextResetEpochMillis,
			savedBlocks,
			warningConfig,
			generationProfileId
		);
	}

	/**
	 * The argument still goes through the compact constructor, so a null config here yields the
	 * defaults.
	 */
	public MineDefinition withWarningConfig(MineWarningConfig warningConfig) {
		return new MineDefinition(
			id,
			worldName,
			dimensionId,
			minX,
			minY,
			minZ,
			maxX,
			maxY,
			maxZ,
			originX,
			originY,
			originZ,
			resetIntervalSeconds,
			nextResetEpochMillis,
			savedBlocks,
			warningConfig,
			generationProfileId
		);
	}

	/**
	 * The constructor trims and lowercases the id, so " Deep " is stored as "deep" and "  " as
	 * null.
	 */
	public MineDefinition withGenerationProfileId(String generationProfileId) {
		return new MineDefinition(
			id,
			worldName,
			dimensionId,
			minX,
			minY,
			minZ,
			maxX,
			maxY,
			maxZ,
			originX,
			originY,
			originZ,
			resetIntervalSeconds,
			nextResetEpochMillis,
			savedBlocks,
			warningConfig,
			generationProfileId
		);
	}

	/**
	 * This is true only when an id survived the constructor, so a blank input such as "   " gives
	 * false.
	 */
	public boolean usesDistributionProfile() {
		return generationProfileId != null && !generationProfileId.isBlank();
	}

	/**
	 * Each span is widened to long before subtracting, so extreme int bounds cannot overflow. For
	 * example, bounds 0..9 on every axis give 10*10*10 = 1000. Larger results are clamped to
	 * Integer.MAX_VALUE.
	 */
	public int volume() {
		long x = ((long) maxX - minX) + 1L;
		long y = ((long) maxY - minY) + 1L;
		long z = ((long) maxZ - minZ) + 1L;
		long volume = x * y * z;
		return volume > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) volume;
	}

	public record MineBlockSnapshot(int x, int y, int z, String state) {
	}

	/**
	 * Maps each block state string to an integer weight, plus optional layers that apply over a Y
	 * range.
	 */
	public record OreDistributionProfile(
		String name,
		Map<String, Integer> distribution,
		List<OreLayer> layers
	) {
		/**
		 * Map.copyOf and List.copyOf make the fields unmodifiable, and the map copy does not keep
		 * insertion order.
		 */
		public OreDistributionProfile {
			name = name == null ? "" : name.trim().toLowerCase();
			distribution = distribution == null ? Map.of() : Map.copyOf(distribution);
			layers = layers == null ? List.of() : List.copyOf(layers);
		}

		/**
		 * Only the layers change: each one gets its Y bounds ordered low to high.
		 */
		public OreDistributionProfile normalized() {
			return new OreDistributionProfile(
				name,
				distribution,
				layers.stream().map(OreLayer::normalized).toList()
			);
		}

		/**
		 * A weight of zero or less removes the state; for example, withBaseWeight("stone", 0)
		 * drops stone. Any other weight adds or replaces the entry.
		 */
		public OreDistributionProfile withBaseWeight(String blockState, int weight) {
			LinkedHashMap<String, Integer> updated = new LinkedHashMap<>(distribution);
			if (weight <= 0) {
				updated.remove(blockState);
			} else {
				updated.put(blockState, weight);
			}

			return new OreDistributionProfile(name, updated, layers).normalized();
		}

		/**
		 * The layer name is trimmed and lowercased, and a null or blank name becomes "layer".
		 * Every layer with that name has its entry set or removed and its Y range replaced by the
		 * given bounds, while other layers keep their order. With no match, a positive weight
		 * appends a new layer. For example, (" Deep ", 20, -10, "diamond", 5) adds layer deep at
		 * -10..20 with {diamond=5}. A zero weight changes nothing.
		 */
		public OreDistributionProfile withLayerWeight(String layerName, int minY, int maxY, String blockState, int weight) {
			String normalizedLayerName = layerName == null || layerName.isBlank() ? "layer" : layerName.trim().toLowerCase();
			ArrayList<OreLayer> updated = new ArrayList<>();
			boolean found = false;

			for (OreLayer layer : layers) {
				if (layer.name().equals(normalizedLayerName)) {
					LinkedHashMap<String, Integer> layerDistribution = new LinkedHashMap<>(layer.distribution());
					if (weight <= 0) {
						layerDistribution.remove(blockState);
					} else {
						layerDistribution.put(blockState, weight);
					}

					updated.add(new OreLayer(normalizedLayerName, minY, maxY, layerDistribution).normalized());
					found = true;
					continue;
				}

				updated.add(layer);
			}

			if (!found && weight > 0) {
				updated.add(new OreLayer(normalizedLayerName, minY, maxY, Map.of(blockState, weight)).normalized());
			}

			return new OreDistributionProfile(name, distribution, updated).normalized();
		}
	}

	public record OreLayer(
		String name,
		int minY,
		int maxY,
		Map<String, Integer> distribution
	) {
		/**
		 * Only a null name falls back to "layer"; a blank name trims to an empty string.
		 */
		public OreLayer {
			name = name == null ? "layer" : name.trim().toLowerCase();
			distribution = distribution == null ? Map.of() : Map.copyOf(distribution);
		}

		/**
		 * Swaps reversed bounds, so minY 20 and maxY -10 become -10..20.
		 */
		public OreLayer normalized() {
			int lower = Math.min(minY, maxY);
			int upper = Math.max(minY, maxY);
			return new OreLayer(name, lower, upper, distribution);
		}

		/**
		 * Both ends are inclusive. A layer that was never normalised and has minY > maxY matches
		 * no y.
		 */
		public boolean includesY(int y) {
			return y >= minY && y <= maxY;
		}
	}

	public record MineWarningConfig(
		boolean teleportEnabled,
		List<Integer> warningTimesSeconds,
		String warningMessage,
		String countdownMessage,
		String teleportedMessage,
		String messageChannel,
		boolean soundEnabled,
		SafeDestination safeDestination
	) {
		/**
		 * Builds a fresh config on each call, with countdown times in descending order, channel
		 * "both" and no safe destination.
		 */
		public static MineWarningConfig defaults() {
			return new MineWarningConfig(
				true,
				List.of(15, 10, 5, 4, 3, 2, 1),
				"WARNING: Mine <id> will reset in <seconds> seconds. Please leave the mine area.",
				"Mine <id> resets in <seconds>...",
				"Mine <id> reset started; you were moved to safety.",
				"both",
				true,
				null
			);
		}

		/**
		 * The times list drops null and non-positive values, removes duplicates and sorts
		 * descending, so [5, 0, 10, 5, -3] becomes [10, 5]. If the list is null, empty or fully
		 * filtered out, the default times are used.
		 */
		public MineWarningConfig normalized() {
			List<Integer> times = warningTimesSeconds == null || warningTimesSeconds.isEmpty()
				? defaults().warningTimesSeconds()
				: warningTimesSeconds.stream()
					.filter(value -> value != null && value > 0)
					.distinct()
					.sorted((left, right) -> Integer.compare(right, left))
					.toList();
			if (times.isEmpty()) {
				times = defaults().warningTimesSeconds();
			}

			// The channel is trimmed and lowercased, and any value other than chat, actionbar or
			// both falls back to "both".
			String channel = messageChannel == null || messageChannel.isBlank() ? "both" : messageChannel.trim().toLowerCase();
			if (!channel.equals("chat") && !channel.equals("actionbar") && !channel.equals("both")) {
				channel = "both";
			}

			// Blank messages fall back to the defaults, and non-blank messages are kept untrimmed.
			// The safe destination may stay null.
			MineWarningConfig defaults = defaults();
			return new MineWarningConfig(
				teleportEnabled,
				times,
				warningMessage == null || warningMessage.isBlank() ? defaults.warningMessage() : warningMessage,
				countdownMessage == null || countdownMessage.isBlank() ? defaults.countdownMessage() : countdownMessage,
				teleportedMessage == null || teleportedMessage.isBlank() ? defaults.teleportedMessage() : teleportedMessage,
				channel,
				soundEnabled,
				safeDestination
			);
		}

		/**
		 * Like the other with-methods, this normalises the result, so a bad setting cannot survive
		 * an unrelated edit.
		 */
		public MineWarningConfig withTeleportEnabled(boolean enabled) {
			return new MineWarningConfig(
				enabled,
				warningTimesSeconds,
				warningMessage,
				countdownMessage,
				teleportedMessage,
				messageChannel,
				soundEnabled,
				safeDestination
			).normalized();
		}

		public MineWarningConfig withSoundEnabled(boolean enabled) {
			return new MineWarningConfig(
				teleportEnabled,
				warningTimesSeconds,
				warningMessage,
				countdownMessage,
				teleportedMessage,
				messageChannel,
				enabled,
				safeDestination
			).normalized();
		}

		/**
		 * Passing List.of(0) filters to empty, so the result uses the default times.
		 */
		public MineWarningConfig withWarningTimesSeconds(List<Integer> warningTimesSeconds) {
			return new MineWarningConfig(
				teleportEnabled,
				warningTimesSeconds,
				warningMessage,
				countdownMessage,
				teleportedMessage,
				messageChannel,
				soundEnabled,
				safeDestination
			).normalized();
		}

		public MineWarningConfig withWarningMessage(String message) {
			return new MineWarningConfig(
				teleportEnabled,
				warningTimesSeconds,
				message,
				countdownMessage,
				teleportedMessage,
				messageChannel,
				soundEnabled,
				safeDestination
			).normalized();
		}

		public MineWarningConfig withCountdownMessage(String message) {
			return new MineWarningConfig(
				teleportEnabled,
				warningTimesSeconds,
				warningMessage,
				message,
				teleportedMessage,
				messageChannel,
				soundEnabled,
				safeDestination
			).normalized();
		}

		public MineWarningConfig withTeleportedMessage(String message) {
			return new MineWarningConfig(
				teleportEnabled,
				warningTimesSeconds,
				warningMessage,
				countdownMessage,
				message,
				messageChannel,
				soundEnabled,
				safeDestination
			).normalized();
		}

		/**
		 * "ActionBar " is stored as "actionbar", and an unknown value such as "title" becomes
		 * "both".
		 */
		public MineWarningConfig withMessageChannel(String channel) {
			return new MineWarningConfig(
				teleportEnabled,
				warningTimesSeconds,
				warningMessage,
				countdownMessage,
				teleportedMessage,
				channel,
				soundEnabled,
				safeDestination
			).normalized();
		}

		public MineWarningConfig withSafeDestination(SafeDestination destination) {
			return new MineWarningConfig(
				teleportEnabled,
				warningTimesSeconds,
				warningMessage,
				countdownMessage,
				teleportedMessage,
				messageChannel,
				soundEnabled,
				destination
			).normalized();
		}
	}

	/**
	 * Holds a dimension id, a position and a facing, with no checks on any value.
	 */
	public record SafeDestination(
		String dimensionId,
		double x,
		double y,
		double z,
		float yaw,
		float pitch
	) {
	}
}
