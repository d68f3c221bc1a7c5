// Stand-in for Minecraft's TooltipType: whether a tooltip is basic or advanced; nothing is rendered here.
package net.minecraft;

public interface class_1836 {
}
