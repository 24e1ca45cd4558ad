// Stand-in for Minecraft (the host, not served): a player on the server. What it receives is
// printed as [chat], [actionbar], [sound] and [teleport] lines.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import java.util.Set;
import java.util.UUID;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final UUID uuid = UUID.randomUUID();
    private final Inventory inventory;
    private ServerLevel level;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private boolean shiftKeyDown;
    private final int permissionLevel;

    /** The permission level is the one the server's operator list gives the player: 0 for none, 4 at most. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, double x, double y, double z, int permissionLevel) {
        this.server = server;
        this.inventory = new Inventory(server);
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.permissionLevel = permissionLevel;
        // The player joins the server's list as soon as it is built; in Minecraft a player is
        // added through the player list when it logs in.
        server.getPlayerList().add(this);
    }

    public ServerLevel level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** The hand holds the first item in the inventory. */
    public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getSelectedItem();
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /**
     * Every coordinate and angle is set exactly as given: the relatives set and setCamera are
     * ignored, while Minecraft adds each component named in relatives to the player's current
     * value.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yaw, float pitch, boolean setCamera) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        server.print("[teleport] " + level.dimension().identifier() + " " + x + " " + y + " " + z + " " + yaw + " " + pitch);
        return true;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        server.print((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        server.print("[sound] " + sound.location() + " " + volume + " " + pitch);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, level, new Vec3(x, y, z), new Vec2(pitch, yaw), permissionLevel);
    }
}
