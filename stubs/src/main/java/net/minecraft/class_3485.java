// Stand-in for Minecraft's StructureTemplateManager: loads data/<namespace>/structure/<path>.nbt from the classpath.
package net.minecraft;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

public class class_3485 {
	private final Map<class_2960, Optional<class_3499>> templates = new HashMap<>();

	/** The template with this id; a vanilla id with no file (the host's world data) gets one plain placeholder building. */
	public Optional<class_3499> method_15094(class_2960 id) {
		return templates.computeIfAbsent(id, key -> {
			String path = "data/" + key.method_12836() + "/structure/" + key.method_12832() + ".nbt";
			// Reads only from the classpath; Minecraft also looks in the world's generated folder
			// and data packs.
			try (InputStream in = class_3485.class.getClassLoader().getResourceAsStream(path)) {
				if (in != null) {
					return Optional.of(new class_3499(read(in)));
				}
			} catch (IOException e) {
				// Read errors throw unchecked here; Minecraft logs the failure and treats the
				// template as absent.
				throw new UncheckedIOException(path, e);
			}
			return key.method_12836().equals("minecraft") ? Optional.of(new class_3499(placeholder())) : Optional.empty();
		});
	}

	/** Reads gzipped binary NBT; numbers become int, byte or long tags, and float, double and array tags are skipped. */
	private static class_2487 read(InputStream raw) throws IOException {
		// No data fixing is applied, unlike Minecraft, which upgrades old templates by their
		// stored data version.
		DataInputStream in = new DataInputStream(new GZIPInputStream(raw));
		if (in.readByte() != 10) {
			throw new IOException("Root tag is not a compound");
		}
		in.readUTF();
		return (class_2487) payload(in, 10);
	}

	private static class_2520 payload(DataInputStream in, int type) throws IOException {
		switch (type) {
			case 1:
				return new class_2481(in.readByte());
			case 2:
				return new class_2497(in.readShort());
			case 3:
				return new class_2497(in.readInt());
			case 4:
				return new class_2503(in.readLong());
			case 5:
				in.readFloat();
				return null;
			case 6:
				in.readDouble();
				return null;
			case 7:
				in.skipNBytes(in.readInt());
				return null;
			case 8:
				return new class_2519(in.readUTF());
			case 9: {
				int elementType = in.readByte();
				int length = in.readInt();
				class_2499 list = new class_2499();
				for (int i = 0; i < length; i++) {
					class_2520 element = payload(in, elementType);
					if (element != null) {
						list.add(element);
					}
				}
				return list;
			}
			case 10: {
				class_2487 compound = new class_2487();
				for (int tagType = in.readByte(); tagType != 0; tagType = in.readByte()) {
					String name = in.readUTF();
					class_2520 element = payload(in, tagType);
					if (element != null) {
						compound.method_10566(name, element);
					}
				}
				return compound;
			}
			case 11:
				in.skipNBytes(4L * in.readInt());
				return null;
			case 12:
				in.skipNBytes(8L * in.readInt());
				return null;
			default:
				throw new IOException("Unknown NBT tag type " + type);
		}
	}

	/** A 7 x 5 x 7 hut: cobblestone floor, oak plank walls and roof, a doorway on the north side. */
	private static class_2487 placeholder() {
		class_2487 data = new class_2487();
		data.method_10566("size", ints(7, 5, 7));
		class_2499 palette = new class_2499();
		for (String name : new String[] {"minecraft:air", "minecraft:cobblestone", "minecraft:oak_planks"}) {
			class_2487 state = new class_2487();
			state.method_10582("Name", name);
			palette.add(state);
		}
		data.method_10566("palette", palette);
		class_2499 blocks = new class_2499();
		for (int y = 0; y < 5; y++) {
			for (int z = 0; z < 7; z++) {
				for (int x = 0; x < 7; x++) {
					boolean wall = x == 0 || x == 6 || z == 0 || z == 6;
					boolean doorway = z == 0 && x == 3 && (y == 1 || y == 2);
					int state = y == 0 ? 1 : y == 4 || wall && !doorway ? 2 : 0;
					class_2487 block = new class_2487();
					block.method_10566("pos", ints(x, y, z));
					block.method_10569("state", state);
					blocks.add(block);
				}
			}
		}
		data.method_10566("blocks", blocks);
		data.method_10566("entities", new class_2499());
		return data;
	}

	private static class_2499 ints(int... values) {
		class_2499 list = new class_2499();
		for (int value : values) {
			list.add(new class_2497(value));
		}
		return list;
	}
}
