// Stand-in for Minecraft's Monster: marks entities that count as monsters.
package net.minecraft;

public interface class_1569 {
}
