// Stand-in for Minecraft's LoreComponent: the lore lines shown under an item's name.
package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.List;

public record class_9290(List<class_2561> comp_2400) {
	/** Texts are saved as their shown string and read back as literals. */
	static final Codec<class_2561> TEXT = Codec.STRING.xmap(class_2561::method_43470, class_2561::getString);
}
