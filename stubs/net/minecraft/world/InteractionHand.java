// Stand-in for Minecraft (the host, not served): which hand a player uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
