// Stand-in for Minecraft's IronGolemEntityRenderState: what a frame knows of an iron golem.
package net.minecraft;

public class class_10037 {
}
