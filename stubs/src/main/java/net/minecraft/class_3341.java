// Stand-in for Minecraft's BlockBox (Mojang: BoundingBox): an integer box, both corners inclusive.
package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Optional;

public class class_3341 {
	/**
	 * Encodes as a list of six ints and throws on a shorter list, whereas Minecraft encodes an int
	 * array and reports a decode error for the wrong length.
	 */
	public static final Codec<class_3341> field_29325 = Codec.INT.listOf().xmap(list -> new class_3341(list.get(0), list.get(1), list.get(2), list.get(3), list.get(4), list.get(5)),
			box -> List.of(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
	private final int minX;
	private final int minY;
	private final int minZ;
	private final int maxX;
	private final int maxY;
	private final int maxZ;

	public class_3341(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		this.minX = Math.min(minX, maxX);
		this.minY = Math.min(minY, maxY);
		this.minZ = Math.min(minZ, maxZ);
		this.maxX = Math.max(minX, maxX);
		this.maxY = Math.max(minY, maxY);
		this.maxZ = Math.max(minZ, maxZ);
	}

	/** The smallest box holding every position, or empty when there is none. */
	public static Optional<class_3341> method_35411(Iterable<class_2338> positions) {
		class_3341 box = null;
		for (class_2338 pos : positions) {
			box = box == null ? new class_3341(pos.method_10263(), pos.method_10264(), pos.method_10260(), pos.method_10263(), pos.method_10264(), pos.method_10260())
					: new class_3341(Math.min(box.minX, pos.method_10263()), Math.min(box.minY, pos.method_10264()), Math.min(box.minZ, pos.method_10260()),
							Math.max(box.maxX, pos.method_10263()), Math.max(box.maxY, pos.method_10264()), Math.max(box.maxZ, pos.method_10260()));
		}
		return Optional.ofNullable(box);
	}

	public boolean method_14662(class_2382 pos) {
		return pos.method_10263() >= minX && pos.method_10263() <= maxX && pos.method_10264() >= minY && pos.method_10264() <= maxY
				&& pos.method_10260() >= minZ && pos.method_10260() <= maxZ;
	}

	public int method_35415() {
		return minX;
	}

	public int method_35416() {
		return minY;
	}

	public int method_35417() {
		return minZ;
	}

	public int method_35418() {
		return maxX;
	}

	public int method_35419() {
		return maxY;
	}

	public int method_35420() {
		return maxZ;
	}

	public int method_35414() {
		return maxX - minX + 1;
	}

	public int method_14660() {
		return maxY - minY + 1;
	}

	public int method_14663() {
		return maxZ - minZ + 1;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_3341 box && minX == box.minX && minY == box.minY && minZ == box.minZ && maxX == box.maxX && maxY == box.maxY && maxZ == box.maxZ;
	}

	@Override
	public int hashCode() {
		return List.of(minX, minY, minZ, maxX, maxY, maxZ).hashCode();
	}

	@Override
	public String toString() {
		return "BlockBox[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
	}
}
