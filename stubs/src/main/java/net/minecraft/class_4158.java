// Stand-in for Minecraft's PointOfInterestType: the blocks that make a point of interest and its ticket count.
package net.minecraft;

import java.util.Set;

public record class_4158(Set<class_2248> blocks, int ticketCount, int searchDistance) {
}
