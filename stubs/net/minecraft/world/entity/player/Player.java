// Stand-in for Minecraft (the host, not served): a player on either side; the server's is ServerPlayer.
package net.minecraft.world.entity.player;

public abstract class Player {
}
