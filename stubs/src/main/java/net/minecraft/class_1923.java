// Stand-in for Minecraft's ChunkPos: the column of 16 x 16 blocks a position lies in.
package net.minecraft;

public class class_1923 {
	public final int field_9181;
	public final int field_9180;

	public class_1923(int x, int z) {
		this.field_9181 = x;
		this.field_9180 = z;
	}

	public static long method_8331(int x, int z) {
		return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_1923 pos && field_9181 == pos.field_9181 && field_9180 == pos.field_9180;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(method_8331(field_9181, field_9180));
	}
}
