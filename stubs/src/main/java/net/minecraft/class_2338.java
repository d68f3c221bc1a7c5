// Stand-in for Minecraft's BlockPos: the integer position of a block.
package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class class_2338 extends class_2382 {
	public static final class_2338 field_10980 = new class_2338(0, 0, 0);
	/**
	 * Minecraft encodes a position as one packed long, but this stub writes three varints, so the
	 * bytes differ.
	 */
	public static final class_9139<class_2540, class_2338> STREAM_CODEC = class_9139.ofMember(
			(pos, buf) -> buf.writeVarInt(pos.method_10263()).writeVarInt(pos.method_10264()).writeVarInt(pos.method_10260()),
			buf -> new class_2338(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
	/**
	 * Minecraft's codec checks for exactly three ints and reports an error otherwise; here a
	 * shorter list throws IndexOutOfBoundsException and extra entries are dropped.
	 */
	public static final Codec<class_2338> field_25064 = Codec.INT.listOf().xmap(list -> new class_2338(list.get(0), list.get(1), list.get(2)), pos -> List.of(pos.method_10263(), pos.method_10264(), pos.method_10260()));

	public class_2338(int x, int y, int z) {
		super(x, y, z);
	}

	public class_2338(class_2382 pos) {
		this(pos.method_10263(), pos.method_10264(), pos.method_10260());
	}

	/** Packs x and z in 26 bits each and y in 12 bits, as Minecraft does. */
	public static long method_10064(int x, int y, int z) {
		return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
	}

	public static class_2338 method_10092(long packed) {
		return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
	}

	public static class_2338 of(long packed) {
		return method_10092(packed);
	}

	public static class_2338 method_49637(double x, double y, double z) {
		return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	/** Every position of the box between the two corners, x fastest, then y, then z. */
	public static Iterable<class_2338> method_10097(class_2338 a, class_2338 b) {
		return method_10094(Math.min(a.method_10263(), b.method_10263()), Math.min(a.method_10264(), b.method_10264()), Math.min(a.method_10260(), b.method_10260()),
				Math.max(a.method_10263(), b.method_10263()), Math.max(a.method_10264(), b.method_10264()), Math.max(a.method_10260(), b.method_10260()));
	}

	public static Iterable<class_2338> method_10094(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		return box(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/**
	 * Minecraft's box iterables are lazy and hand out one reused mutable position. This builds a
	 * full list of new immutable positions, so callers may keep them.
	 */
	private static List<class_2338> box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		List<class_2338> all = new ArrayList<>();
		for (int z = minZ; z <= maxZ; z++) {
			for (int y = minY; y <= maxY; y++) {
				for (int x = minX; x <= maxX; x++) {
					all.add(new class_2338(x, y, z));
				}
			}
		}
		return all;
	}

	/** The positions of the box around the center, nearest first (Manhattan distance). */
	public static Iterable<class_2338> method_25996(class_2338 center, int rx, int ry, int rz) {
		// Unlike Minecraft, the whole sorted box is cached for each radius triple for the life of
		// the program.
		List<class_2338> offsets = SORTED_OFFSETS.computeIfAbsent(List.of(rx, ry, rz), key -> {
			List<class_2338> all = box(-rx, -ry, -rz, rx, ry, rz);
			all.sort(Comparator.comparingInt(pos -> Math.abs(pos.method_10263()) + Math.abs(pos.method_10264()) + Math.abs(pos.method_10260())));
			return all;
		});
		List<class_2338> all = new ArrayList<>(offsets.size());
		offsets.forEach(offset -> all.add(center.method_10081(offset)));
		return all;
	}

	/** The offsets of each box size, nearest first, sorted once. */
	private static final java.util.Map<List<Integer>, List<class_2338>> SORTED_OFFSETS = new java.util.concurrent.ConcurrentHashMap<>();

	public static Iterable<class_2338> withinManhattan(class_2338 center, int rx, int ry, int rz) {
		return method_25996(center, rx, ry, rz);
	}

	public static Stream<class_2338> method_25998(class_2338 center, int rx, int ry, int rz) {
		return StreamSupport.stream(method_25996(center, rx, ry, rz).spliterator(), false);
	}

	public long method_10063() {
		return method_10064(method_10263(), method_10264(), method_10260());
	}

	public long asLong() {
		return method_10063();
	}

	public class_2338 method_10069(int dx, int dy, int dz) {
		return new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
	}

	public class_2338 method_10081(class_2382 offset) {
		return method_10069(offset.method_10263(), offset.method_10264(), offset.method_10260());
	}

	public class_2338 method_10084() {
		return method_10069(0, 1, 0);
	}

	public class_2338 above() {
		return method_10084();
	}

	public class_2338 method_10086(int distance) {
		return method_10069(0, distance, 0);
	}

	public class_2338 method_10074() {
		return method_10069(0, -1, 0);
	}

	public class_2338 method_10095() {
		return method_10093(class_2350.field_11043);
	}

	public class_2338 method_10072() {
		return method_10093(class_2350.field_11035);
	}

	public class_2338 method_10067() {
		return method_10093(class_2350.field_11039);
	}

	public class_2338 method_10078() {
		return method_10093(class_2350.field_11034);
	}

	public class_2338 method_10093(class_2350 direction) {
		return method_10079(direction, 1);
	}

	public class_2338 method_10079(class_2350 direction, int distance) {
		return method_10069(direction.method_10148() * distance, direction.method_10164() * distance, direction.method_10165() * distance);
	}

	public class_2338 method_33096(int y) {
		return new class_2338(method_10263(), y, method_10260());
	}

	public class_2338 method_10062() {
		return this;
	}

	public class_2339 method_25503() {
		return new class_2339(method_10263(), method_10264(), method_10260());
	}

	public String method_23854() {
		return method_10263() + ", " + method_10264() + ", " + method_10260();
	}

	public double distSqr(class_2382 other) {
		return method_10262(other);
	}

	/** Stand-in for BlockPos.Mutable: a position that can be moved in place. */
	public static class class_2339 extends class_2338 {
		public class_2339(int x, int y, int z) {
			super(x, y, z);
		}

		public class_2339 method_10100(int dx, int dy, int dz) {
			set(method_10263() + dx, method_10264() + dy, method_10260() + dz);
			return this;
		}

		@Override
		public class_2338 method_10062() {
			return new class_2338(this);
		}
	}
}
