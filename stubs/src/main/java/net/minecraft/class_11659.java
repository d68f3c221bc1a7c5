// Stand-in for Minecraft's OrderedRenderCommandQueue: where draw commands would go; nothing is drawn here.
package net.minecraft;

public interface class_11659 {
}
