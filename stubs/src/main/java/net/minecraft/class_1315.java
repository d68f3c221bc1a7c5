// Stand-in for Minecraft's EntityData (Mojang: SpawnGroupData): data shared by mobs spawned together.
package net.minecraft;

public interface class_1315 {
}
