// Stand-in for Minecraft (the host, not served): teleport components taken as relative.
package net.minecraft.world.entity;

public enum Relative {
}
