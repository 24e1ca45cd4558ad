// Stand-in for Minecraft (the host, not served): a reference to a registered value.
package net.minecraft.core;

public record Holder<T>(T value) {
}
