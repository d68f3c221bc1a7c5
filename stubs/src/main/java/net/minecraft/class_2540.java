// Stand-in for Minecraft's PacketByteBuf (FriendlyByteBuf): a growable byte array with a read index, no netty.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class class_2540 {
	private byte[] bytes = new byte[64];
	private int writeIndex;
	private int readIndex;

	private void put(int value) {
		if (writeIndex == bytes.length) {
			bytes = Arrays.copyOf(bytes, bytes.length * 2);
		}
		bytes[writeIndex++] = (byte) value;
	}

	private int take() {
		if (readIndex >= writeIndex) {
			throw new IndexOutOfBoundsException("read past end of buffer");
		}
		return bytes[readIndex++] & 0xFF;
	}

	public class_2540 writeBoolean(boolean value) {
		put(value ? 1 : 0);
		return this;
	}

	public boolean readBoolean() {
		return take() != 0;
	}

	public class_2540 writeVarInt(int value) {
		while ((value & ~0x7F) != 0) {
			put((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		put(value);
		return this;
	}

	public int readVarInt() {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			if (shift > 28) {
				throw new IllegalStateException("VarInt too big");
			}
			int b = take();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
	}

	/**
	 * Takes a string of any length; Minecraft's writeString refuses one over 32767 characters, and
	 * its reading checks that limit too.
	 */
	public class_2540 writeUtf(String value) {
		byte[] utf = value.getBytes(StandardCharsets.UTF_8);
		writeVarInt(utf.length);
		for (byte b : utf) {
			put(b);
		}
		return this;
	}

	public String readUtf() {
		int length = readVarInt();
		if (length < 0 || length > writeIndex - readIndex) {
			throw new IllegalStateException("bad string length " + length);
		}
		String value = new String(bytes, readIndex, length, StandardCharsets.UTF_8);
		readIndex += length;
		return value;
	}
}
