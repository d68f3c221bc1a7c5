// Stand-in for Minecraft's World (Mojang: Level): flat ground, the blocks and block entities set on it, and its entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;

/**
 * Blocks are a map over a generated flat ground and entities are a plain list, with no chunks at
 * all, and any position inside the border counts as loaded, where Minecraft loads chunks.
 */
public abstract class class_1937 {
	public static final class_5321<class_1937> field_25179 = dimension("overworld");
	public static final class_5321<class_1937> field_25180 = dimension("the_nether");
	public static final class_5321<class_1937> field_25181 = dimension("the_end");
	private static final int BOTTOM_Y = -64;
	private static final int TOP_Y = 319;
	/** The flat ground: bedrock at the bottom, stone, three layers of dirt, grass at this height, air above. */
	private static final int GROUND_Y = 64;
	private static final class_5455 REGISTRIES = new class_5455();
	private final class_5321<class_1937> key;
	private final Map<class_2338, class_2680> blocks = new HashMap<>();
	private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
	private final List<class_1297> entities = new ArrayList<>();
	private final class_5819 random = class_5819.method_43047();
	private final class_2784 border = new class_2784();
	protected long time;
	/** The one biome of this flat level (plains unless a caller sets another). */
	public class_5321<class_1959> biome = class_1972.field_9451;

	protected class_1937(class_5321<class_1937> key) {
		this.key = key;
	}

	private static class_5321<class_1937> dimension(String id) {
		return class_5321.method_29179(class_5321.method_29180(class_2960.method_60655("minecraft", "dimension")), class_2960.method_60655("minecraft", id));
	}

	private static class_2680 ground(int y) {
		return (y == BOTTOM_Y ? class_2246.field_9987 : y < GROUND_Y - 3 ? class_2246.field_10340 : y < GROUND_Y ? class_2246.field_10566
				: y == GROUND_Y ? class_2246.field_10219 : class_2246.field_10124).method_9564();
	}

	/**
	 * Always false here, whereas Minecraft's world answers whether it is a client world.
	 */
	public boolean method_8608() {
		return false;
	}

	public class_5321<class_1937> method_27983() {
		return key;
	}

	public class_5455 method_30349() {
		return REGISTRIES;
	}

	public class_5819 method_8409() {
		return random;
	}

	public class_5819 getRandom() {
		return method_8409();
	}

	public long method_8510() {
		return time;
	}

	public long getGameTime() {
		return method_8510();
	}

	/** Night from dusk (13000) to dawn (23000) of each 24000-tick day. */
	public boolean method_23886() {
		long dayTime = time % 24000L;
		return dayTime >= 13000L && dayTime < 23000L;
	}

	public int method_31607() {
		return BOTTOM_Y;
	}

	public int method_31600() {
		return TOP_Y;
	}

	public int method_8615() {
		return GROUND_Y - 1;
	}

	public class_2874 method_8597() {
		return new class_2874(TOP_Y - BOTTOM_Y + 1);
	}

	public class_2784 method_8621() {
		return border;
	}

	public boolean method_22340(class_2338 pos) {
		return border.method_11952(pos);
	}

	public boolean method_37118(class_2338 pos) {
		return method_22340(pos);
	}

	public boolean hasChunkAt(class_2338 pos) {
		return method_22340(pos);
	}

	/**
	 * Only the border decides whether a chunk counts as loaded, whereas Minecraft asks its chunk
	 * manager.
	 */
	public boolean method_8393(int chunkX, int chunkZ) {
		return border.method_11952(new class_2338(chunkX << 4, 0, chunkZ << 4));
	}

	public class_2818 method_8500(class_2338 pos) {
		return new class_2818(this, new class_1923(pos.method_10263() >> 4, pos.method_10260() >> 4));
	}

	/** The light at the position: full daylight, dim at night. */
	public int method_22339(class_2338 pos) {
		return method_23886() ? 4 : 15;
	}

	public class_6880<class_1959> method_23753(class_2338 pos) {
		return new class_6880.class_6883<>(biome, new class_1959());
	}

	public class_2680 method_8320(class_2338 pos) {
		class_2680 state = blocks.get(pos);
		return state != null ? state : ground(pos.method_10264());
	}

	public class_2680 getBlockState(class_2338 pos) {
		return method_8320(pos);
	}

	public class_3610 method_8316(class_2338 pos) {
		return method_8320(pos).method_26227();
	}

	/** Sets the state (neighbour updates are not modelled, whatever the flags); a block that carries a block entity gets a new one. */
	public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
		if (pos.method_10264() < BOTTOM_Y || pos.method_10264() > TOP_Y || !border.method_11952(pos)) {
			return false;
		}
		class_2338 at = pos.method_10062();
		class_2680 previous = method_8320(at);
		if (previous == state) {
			return false;
		}
		blocks.put(at, state);
		class_2586 blockEntity = blockEntities.get(at);
		if (blockEntity != null && previous.method_26204() == state.method_26204()) {
			blockEntity.method_31664(state);
		} else {
			blockEntities.remove(at);
			if (state.method_26204() instanceof class_2343 provider) {
				blockEntity = provider.method_10123(at, state);
				if (blockEntity != null) {
					blockEntity.method_31662(this);
					blockEntities.put(at, blockEntity);
				}
			}
		}
		return true;
	}

	public boolean setBlock(class_2338 pos, class_2680 state, int flags) {
		return method_8652(pos, state, flags);
	}

	public boolean method_8501(class_2338 pos, class_2680 state) {
		return method_8652(pos, state, 3);
	}

	/** Breaks the block, dropping its items when asked; false when there was only air. */
	public boolean method_8651(class_2338 pos, boolean drop, class_1297 breaker) {
		class_2680 state = method_8320(pos);
		if (state.method_26215()) {
			return false;
		}
		if (drop && this instanceof class_3218 world) {
			class_2248.method_9609(state, world, pos, method_8321(pos), breaker, class_1799.field_8037).forEach(stack -> class_2248.method_9577(this, pos, stack));
		}
		return method_8652(pos, class_2246.field_10124.method_9564(), 3);
	}

	public boolean method_22352(class_2338 pos, boolean drop) {
		return method_8651(pos, drop, null);
	}

	public class_2586 method_8321(class_2338 pos) {
		return blockEntities.get(pos);
	}

	public class_2586 getBlockEntity(class_2338 pos) {
		return method_8321(pos);
	}

	Map<class_2338, class_2586> blockEntities() {
		return blockEntities;
	}

	/** The column's top: one above its highest non-air block. */
	public int method_8624(class_2902.class_2903 type, int x, int z) {
		// The heightmap type is ignored and any non-air block counts, whereas each of Minecraft's
		// heightmaps counts only its own kind of block.
		class_2338.class_2339 cursor = new class_2338.class_2339(x, TOP_Y, z);
		while (cursor.method_10264() >= BOTTOM_Y && method_8320(cursor).method_26215()) {
			cursor.method_10100(0, -1, 0);
		}
		return cursor.method_10264() + 1;
	}

	public class_2338 method_8598(class_2902.class_2903 type, class_2338 pos) {
		return new class_2338(pos.method_10263(), method_8624(type, pos.method_10263(), pos.method_10260()), pos.method_10260());
	}

	/** The first non-air block along the ray (its start block excluded), or a miss at its end. */
	public class_3965 method_17742(class_3959 context) {
		class_243 start = context.start();
		class_243 end = context.end();
		class_2338 from = class_2338.method_49637(start.field_1352, start.field_1351, start.field_1350);
		// Samples eight points per block of length and ignores the context's shape and fluid
		// settings, unlike Minecraft, which traces block by block against collision shapes.
		int steps = (int) Math.ceil(Math.sqrt(start.method_1025(end)) * 8);
		for (int i = 1; i <= steps; i++) {
			double t = (double) i / steps;
			class_2338 at = class_2338.method_49637(start.field_1352 + (end.field_1352 - start.field_1352) * t, start.field_1351 + (end.field_1351 - start.field_1351) * t,
					start.field_1350 + (end.field_1350 - start.field_1350) * t);
			if (!at.equals(from) && !method_8320(at).method_26215()) {
				return new class_3965(class_239.class_240.field_1332, at);
			}
		}
		return new class_3965(class_239.class_240.field_1333, class_2338.method_49637(end.field_1352, end.field_1351, end.field_1350));
	}

	/** Adds the entity to the level; false when it was already removed. */
	public boolean method_8649(class_1297 entity) {
		if (entity.method_31481() || entities.contains(entity)) {
			return false;
		}
		entities.add(entity);
		if (this instanceof class_3218 world) {
			ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, world);
		}
		return true;
	}

	public boolean addFreshEntity(class_1297 entity) {
		return method_8649(entity);
	}

	/** The entities still in the level, in the order they were added. */
	public List<class_1297> entities() {
		entities.removeIf(class_1297::method_31481);
		return List.copyOf(entities);
	}

	public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
		List<T> found = new ArrayList<>();
		for (class_1297 entity : entities()) {
			if (type.isInstance(entity) && entity.method_5829().method_994(box) && predicate.test(type.cast(entity))) {
				found.add(type.cast(entity));
			}
		}
		return found;
	}

	public <T extends class_1297> List<T> getEntitiesOfClass(Class<T> type, class_238 box, Predicate<? super T> predicate) {
		return method_8390(type, box, predicate);
	}

	public class_1297 method_66347(UUID uuid) {
		return entities().stream().filter(entity -> entity.method_5667().equals(uuid)).findFirst().orElse(null);
	}

	public List<? extends class_1657> method_18456() {
		return method_8390(class_1657.class, new class_238(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7), player -> true);
	}

	public class_1657 method_18470(UUID uuid) {
		return method_66347(uuid) instanceof class_1657 player ? player : null;
	}

	/** The nearest player within the distance of the entity, or null. */
	public class_1657 method_18460(class_1297 entity, double distance) {
		class_1657 nearest = null;
		for (class_1657 player : method_18456()) {
			double squared = player.method_5858(entity);
			// A negative distance is squared into a limit here, whereas Minecraft treats it as no
			// limit.
			if (squared <= distance * distance && (nearest == null || squared < nearest.method_5858(entity))) {
				nearest = player;
			}
		}
		return nearest;
	}

	/**
	 * This method and the two below do nothing here, whereas Minecraft plays the sound, sends the
	 * world event and shows block-breaking progress.
	 */
	public void method_8396(class_1657 player, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
	}

	public void method_20290(int event, class_2338 pos, int data) {
	}

	public void method_8517(int entityId, class_2338 pos, int progress) {
	}
}
