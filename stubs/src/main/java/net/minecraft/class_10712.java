// Stand-in for Minecraft's TooltipDisplayComponent: which tooltip parts an item shows; nothing is rendered here.
package net.minecraft;

public final class class_10712 {
}
