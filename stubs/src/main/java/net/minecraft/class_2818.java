// Stand-in for Minecraft's WorldChunk (Mojang: LevelChunk): a 16 x 16 column of a level; a view onto the level's own maps.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2818 {
	private final class_1937 world;
	private final class_1923 pos;

	class_2818(class_1937 world, class_1923 pos) {
		this.world = world;
		this.pos = pos;
	}

	/** The block entities inside this chunk, by position. */
	public Map<class_2338, class_2586> method_12214() {
		Map<class_2338, class_2586> inside = new LinkedHashMap<>();
		world.blockEntities().forEach((at, blockEntity) -> {
			if (at.method_10263() >> 4 == pos.field_9181 && at.method_10260() >> 4 == pos.field_9180) {
				inside.put(at, blockEntity);
			}
		});
		return inside;
	}

	/** The structure starts touching this chunk: none, the flat world places no structure. */
	public Map<class_3195, class_3449> method_12016() {
		return Map.of();
	}
}
