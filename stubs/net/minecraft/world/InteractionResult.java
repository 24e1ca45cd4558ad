// Stand-in for Minecraft (the host, not served): whether a use was handled.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    PASS
}
