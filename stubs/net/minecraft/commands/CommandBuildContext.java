// Stand-in for Minecraft (the host, not served): registry access handed to command registration.
package net.minecraft.commands;

public interface CommandBuildContext {
}
