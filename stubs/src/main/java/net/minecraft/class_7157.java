// Stand-in for Minecraft's CommandRegistryAccess (Mojang: CommandBuildContext): handed to command registration; no member is used.
package net.minecraft;

public interface class_7157 {
}
