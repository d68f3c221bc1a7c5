// Stand-in for Minecraft's FeatureSet: the experimental features a world enables; every item is enabled here.
package net.minecraft;

public final class class_7699 {
}
