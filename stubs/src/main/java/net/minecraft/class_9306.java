// Stand-in for Minecraft's TradedItem: an item and count a trade offer asks for.
package net.minecraft;

/**
 * No component predicate, unlike Minecraft's TradedItem.
 */
public record class_9306(class_1935 item, int count) {
}
