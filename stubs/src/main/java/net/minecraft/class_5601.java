// Stand-in for Minecraft's EntityModelLayer: names one baked model.
package net.minecraft;

public record class_5601(class_2960 id, String name) {
}
