// Stand-in for Minecraft's ServerWorld (Mojang: ServerLevel): a level on the server, its saved data, and its tick.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

public class class_3218 extends class_1937 implements class_5425 {
	private final MinecraftServer server;
	private final Map<String, class_2487> savedData = new HashMap<>();
	private class_26 dataStorage = new class_26(savedData);
	private final class_3485 templates;
	private final class_1928 gameRules = new class_1928();
	private final class_5138 structures = new class_5138();
	private final class_3215 chunks = new class_3215(this);

	public class_3218(MinecraftServer server, class_5321<class_1937> key) {
		super(key);
		this.server = server;
		this.templates = server != null ? server.templates() : new class_3485();
	}

	/** An overworld with no server, for tests of saved data alone. */
	public class_3218() {
		this(null, class_1937.field_25179);
	}

	public MinecraftServer method_8503() {
		return server;
	}

	public MinecraftServer getServer() {
		return method_8503();
	}

	@Override
	public class_3218 method_8410() {
		return this;
	}

	public class_3218 getLevel() {
		return this;
	}

	public class_26 method_17983() {
		return dataStorage;
	}

	/**
	 * Writes the level's saved data out and reads it back into a fresh storage, as on a restart; each entity but the players
	 * is written out too, unloaded, and read back as a new entity of its type with its UUID, tags and place.
	 */
	public void reloadSavedData() {
		dataStorage.method_125();
		dataStorage = new class_26(savedData);
		for (class_1297 entity : entities()) {
			if (entity instanceof class_1657) {
				continue;
			}
			class_11362 saved = class_11362.method_71459(class_8942.field_60348, method_30349());
			entity.method_5652(saved);
			entity.method_5650(class_1297.class_5529.UNLOADED_TO_CHUNK);
			class_1297 loaded = entity.method_5864().method_5883(this, class_3730.field_16459);
			loaded.uuid = entity.method_5667();
			loaded.method_5752().addAll(entity.method_5752());
			loaded.method_5808(entity.method_23317(), entity.method_23318(), entity.method_23321(), entity.method_36454(), entity.method_36455());
			loaded.method_5749(class_11352.method_71417(class_8942.field_60348, method_30349(), saved.method_71475()));
			method_8649(loaded);
		}
	}

	@Override
	public List<class_3222> method_18456() {
		return method_8390(class_3222.class, new class_238(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7), player -> true);
	}

	/** The entity of the class in the box, accepted by the predicate for the tester, nearest to the point; null when there is none. */
	public <T extends class_1309> T method_64391(Class<? extends T> type, class_4051 predicate, class_1309 tester, double x, double y, double z, class_238 box) {
		T nearest = null;
		for (T entity : method_8390(type, box, entity -> predicate.method_18419(this, tester, entity))) {
			if (nearest == null || entity.method_5649(x, y, z) < nearest.method_5649(x, y, z)) {
				nearest = entity;
			}
		}
		return nearest;
	}

	public class_1297 method_14190(UUID uuid) {
		return method_66347(uuid);
	}

	public class_3485 method_14183() {
		return templates;
	}

	public class_5138 method_27056() {
		return structures;
	}

	public class_3215 method_14178() {
		return chunks;
	}

	public class_1928 method_64395() {
		return gameRules;
	}

	public class_1928 getGameRules() {
		return method_64395();
	}

	public class_1863 method_64577() {
		return server.method_3772();
	}

	public class_9895 method_61269() {
		return new class_9895();
	}

	/**
	 * Ignores the position; Minecraft's local difficulty depends on it.
	 */
	public class_1266 method_8404(class_2338 pos) {
		return new class_1266();
	}

	public class_7699 method_45162() {
		return new class_7699();
	}

	public class_8109 method_48963() {
		return new class_8109();
	}

	/** Whether the entity's box holds only air. */
	public boolean method_17892(class_1297 entity) {
		class_238 box = entity.method_5829();
		for (class_2338 pos : class_2338.method_10094((int) Math.floor(box.field_1323), (int) Math.floor(box.field_1322), (int) Math.floor(box.field_1321),
				(int) Math.ceil(box.field_1320) - 1, (int) Math.ceil(box.field_1325) - 1, (int) Math.ceil(box.field_1324) - 1)) {
			// Any non-air block fails here; Minecraft tests collision shapes instead.
			if (!method_8320(pos).method_26215()) {
				return false;
			}
		}
		return true;
	}

	/** Particles are not shown; returns how many would have been sent. */
	public int method_65096(class_2394 particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
		// Returns count, where Minecraft returns how many players were sent the particles.
		return count;
	}

	/** The host's natural spawning at the position: a weighted pick among the group's added spawns, initialized as a natural spawn, then added. */
	public class_1297 spawnNaturally(class_1311 group, class_2338 pos) {
		List<BiomeModifications.Spawn> spawns = BiomeModifications.spawns(group, new BiomeSelectionContext() {
		});
		int roll = method_8409().method_43048(Math.max(1, spawns.stream().mapToInt(BiomeModifications.Spawn::weight).sum()));
		for (BiomeModifications.Spawn spawn : spawns) {
			if ((roll -= spawn.weight()) < 0) {
				class_1297 entity = spawn.type().method_5883(this, class_3730.field_16459);
				entity.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, 0.0F, 0.0F);
				if (entity instanceof class_1308 mob) {
					mob.method_5943(this, method_8404(pos), class_3730.field_16459, null);
				}
				method_8649(entity);
				return entity;
			}
		}
		return null;
	}

	/** Moves the level's clock on, as a long wait would, without ticking what lies between. */
	public void skipTo(long time) {
		this.time = time;
	}

	/** One game tick: the clock advances and every entity in the level ticks once. */
	public void tick() {
		time++;
		for (class_1297 entity : entities()) {
			if (!entity.method_31481()) {
				entity.method_5773();
			}
		}
		ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(this);
	}
}
