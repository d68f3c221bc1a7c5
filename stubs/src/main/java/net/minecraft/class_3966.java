// Stand-in for Minecraft's EntityHitResult: only handed (as null) to the entity use/attack callbacks.
package net.minecraft;

public class class_3966 {
}
