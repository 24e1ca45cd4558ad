/*
 * Turns clicks with a specially named blaze rod into a two-corner region selection for each
 * player. giveWand hands out the rod. useBlock runs on every block use; when the clicking player
 * holds the rod, it records Position 1 or, while sneaking, Position 2, stores a new immutable
 * Selection under the player's UUID and reports the position in chat. selectionFor reads the
 * stored selection back for the commands. The static map lives only in memory, and the shown code
 * replaces entries but never removes them.
 */
package obdevan;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The mine selection tool: a named blaze rod that marks Position 1 (right-click) and Position 2
 * (shift-right-click). Selections are kept in memory per player.
 */
public final class MineSelectionTool {
    /**
     * Wands are recognised by this exact item-name text together with the blaze rod type, so
     * changing the constant stops existing wands from working.
     */
    private static final String WAND_NAME = "Mine Selection Tool";
    /**
     * Keyed by UUID rather than by the player object, so a lookup depends only on which player it
     * is.
     */
    private static final Map<UUID, Selection> SELECTIONS = new ConcurrentHashMap<>();

    private MineSelectionTool() {
    }

    public static void giveWand(ServerPlayer player) {
        ItemStack wand = new ItemStack(Items.BLAZE_ROD);
        // The item name, unlike a custom name, cannot be given by an anvil.
        wand.set(DataComponents.ITEM_NAME, Component.literal(WAND_NAME));
        player.getInventory().placeItemBackInInventory(wand);
    }

    public static Optional<Selection> selectionFor(ServerPlayer player) {
        return Optional.ofNullable(SELECTIONS.get(player.getUUID()));
    }

    /**
     * PASS leaves any other click unhandled, so other callbacks and normal block use still run;
     * SUCCESS consumes the wand click.
     */
    public static InteractionResult useBlock(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        if (!(player instanceof ServerPlayer serverPlayer) || !isWand(serverPlayer.getItemInHand(hand))) {
            return InteractionResult.PASS;
        }

        String dimensionId = level.dimension().identifier().toString();
        BlockPos position = hit.getBlockPos();
        boolean second = serverPlayer.isShiftKeyDown();
        // A position in another dimension starts a new selection.
        Selection previous = SELECTIONS.get(serverPlayer.getUUID());
        // The previous selection is kept only if it belongs to the same dimension. For example,
        // with Position 1 set in the nether, a click in the overworld starts an empty selection,
        // and that click then fills in one corner.
        Selection selection = previous == null || !previous.dimensionId().equals(dimensionId)
                ? new Selection(dimensionId, null, null)
                : previous;
        // Only the clicked corner is replaced; the other is carried over. Corners are stored as
        // clicked and not ordered, so position1 may be the larger corner.
        selection = second
                ? new Selection(dimensionId, selection.position1(), position)
                : new Selection(dimensionId, position, selection.position2());
        SELECTIONS.put(serverPlayer.getUUID(), selection);
        serverPlayer.sendSystemMessage(Component.literal(
                "Position " + (second ? 2 : 1) + " set to " + position.getX() + ", " + position.getY() + ", "
                        + position.getZ() + " in " + dimensionId + "."
        ));
        return InteractionResult.SUCCESS;
    }

    private static boolean isWand(ItemStack stack) {
        Component name = stack.get(DataComponents.ITEM_NAME);
        // Both the item type and the exact name text must match, so another item carrying the same
        // name is rejected.
        return stack.is(Items.BLAZE_ROD) && name != null && WAND_NAME.equals(name.getString());
    }

    /**
     * Either corner may be null until it has been clicked; isComplete is true only when both are
     * set.
     */
    public record Selection(String dimensionId, BlockPos position1, BlockPos position2) {
        public boolean isComplete() {
            return position1 != null && position2 != null;
        }

        public Optional<BlockPos> position1Optional() {
            return Optional.ofNullable(position1);
        }

        public Optional<BlockPos> position2Optional() {
            return Optional.ofNullable(position2);
        }
    }
}
