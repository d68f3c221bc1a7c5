// Stand-in for Minecraft's Entity: type, level, UUID, position and rotation, velocity, command tags, custom name, age.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;

public class class_1297 {
	private static final AtomicInteger NEXT_ID = new AtomicInteger();
	private final class_1299<?> type;
	private final class_1937 world;
	private final int id = NEXT_ID.incrementAndGet();
	UUID uuid = UUID.randomUUID();
	private double x;
	private double y;
	private double z;
	private float yaw;
	private float pitch;
	private class_243 velocity = new class_243(0.0, 0.0, 0.0);
	public boolean field_6037;
	public int field_6012;
	protected final class_5819 field_5974 = class_5819.method_43047();
	private final Set<String> commandTags = new HashSet<>();
	private class_2561 customName;
	private boolean customNameVisible;
	private boolean glowing;
	private boolean sneaking;
	private int fireTicks;
	private class_5529 removalReason;

	public class_1297(class_1299<?> type, class_1937 world) {
		this.type = type;
		this.world = world;
	}

	/** One tick of the entity; the level calls it each tick. */
	public void method_5773() {
		// Only the age and the fire countdown advance here, and burning deals no damage. In
		// Minecraft's entity tick, fire hurts the entity while it burns.
		field_6012++;
		if (fireTicks > 0) {
			fireTicks--;
		}
	}

	public class_1299<?> method_5864() {
		return type;
	}

	public class_1937 method_73183() {
		return world;
	}

	public class_1937 method_37908() {
		return world;
	}

	public class_1937 level() {
		return world;
	}

	public class_5455 method_56673() {
		return world.method_30349();
	}

	public class_5819 method_59922() {
		return field_5974;
	}

	public class_8109 method_48923() {
		return new class_8109();
	}

	public int method_5628() {
		return id;
	}

	public UUID method_5667() {
		return uuid;
	}

	public UUID getUUID() {
		return method_5667();
	}

	public String method_5845() {
		return uuid.toString();
	}

	public double method_23317() {
		return x;
	}

	public double method_23318() {
		return y;
	}

	public double method_23321() {
		return z;
	}

	public double method_23323(double heightScale) {
		return y + type.method_17686() * heightScale;
	}

	public class_243 method_19538() {
		return new class_243(x, y, z);
	}

	public float method_5751() {
		return type.method_17686() * 0.85F;
	}

	public class_243 method_33571() {
		return new class_243(x, y + method_5751(), z);
	}

	public class_2338 method_24515() {
		return new class_2338(method_31477(), (int) Math.floor(y), method_31479());
	}

	public class_2338 blockPosition() {
		return method_24515();
	}

	public int method_31477() {
		return (int) Math.floor(x);
	}

	public int method_31479() {
		return (int) Math.floor(z);
	}

	public float method_36454() {
		return yaw;
	}

	public float method_36455() {
		return pitch;
	}

	public void method_5814(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void method_5808(double x, double y, double z, float yaw, float pitch) {
		method_5814(x, y, z);
		this.yaw = yaw;
		this.pitch = pitch;
	}

	public void method_5725(class_2338 pos, float yaw, float pitch) {
		method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, yaw, pitch);
	}

	public void method_60949(class_243 pos, float yaw, float pitch) {
		method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, pitch);
	}

	public void snapTo(class_243 pos, float yaw, float pitch) {
		method_60949(pos, yaw, pitch);
	}

	public class_238 method_5829() {
		double half = type.method_17685() / 2.0;
		return new class_238(x - half, y, z - half, x + half, y + type.method_17686(), z + half);
	}

	public class_238 getBoundingBox() {
		return method_5829();
	}

	public class_243 method_18798() {
		return velocity;
	}

	public void method_18800(double x, double y, double z) {
		velocity = new class_243(x, y, z);
	}

	/** Marks the velocity as changed. */
	public void method_38785() {
		field_6037 = true;
	}

	/** Applies the velocity to the position once, then lets it fall to rest. */
	protected void applyVelocity() {
		if (velocity.field_1352 != 0.0 || velocity.field_1351 != 0.0 || velocity.field_1350 != 0.0) {
			method_5814(x + velocity.field_1352, y + velocity.field_1351, z + velocity.field_1350);
			velocity = new class_243(0.0, 0.0, 0.0);
		}
	}

	public double method_5649(double x, double y, double z) {
		double dx = this.x - x;
		double dy = this.y - y;
		double dz = this.z - z;
		return dx * dx + dy * dy + dz * dz;
	}

	public double distanceToSqr(double x, double y, double z) {
		return method_5649(x, y, z);
	}

	public double method_5858(class_1297 other) {
		return method_5649(other.x, other.y, other.z);
	}

	public double distanceToSqr(class_1297 other) {
		return method_5858(other);
	}

	public double method_5707(class_243 pos) {
		return method_5649(pos.field_1352, pos.field_1351, pos.field_1350);
	}

	public Set<String> method_5752() {
		return commandTags;
	}

	public Set<String> entityTags() {
		return method_5752();
	}

	public boolean method_5780(String tag) {
		// There is no cap on tags in this stub. Minecraft refuses a new command tag once an entity
		// already holds 1024.
		return commandTags.add(tag);
	}

	public boolean addTag(String tag) {
		return method_5780(tag);
	}

	public class_2561 method_5797() {
		return customName;
	}

	public boolean method_16914() {
		return customName != null;
	}

	public void method_5665(class_2561 name) {
		this.customName = name;
	}

	public void setCustomName(class_2561 name) {
		method_5665(name);
	}

	public boolean method_5807() {
		return customNameVisible;
	}

	public void method_5880(boolean visible) {
		this.customNameVisible = visible;
	}

	public void setCustomNameVisible(boolean visible) {
		method_5880(visible);
	}

	public void setGlowingTag(boolean glowing) {
		this.glowing = glowing;
	}

	public boolean method_5715() {
		return sneaking;
	}

	public void method_5660(boolean sneaking) {
		this.sneaking = sneaking;
	}

	public boolean method_5809() {
		return fireTicks > 0;
	}

	public void method_5639(float seconds) {
		fireTicks = Math.max(fireTicks, (int) (seconds * 20.0F));
	}

	/** The flat ground has no water or lava of its own. */
	public boolean method_5799() {
		// Minecraft instead reports whether the entity is actually touching water.
		return false;
	}

	public boolean method_5771() {
		return false;
	}

	/** Nothing rides here. */
	public boolean method_5765() {
		// Minecraft returns true whenever the entity has a vehicle.
		return false;
	}

	public int method_5669() {
		return 300;
	}

	/**
	 * This stub plays nothing. Minecraft plays the sound at the entity unless it is silent.
	 */
	public void method_5783(class_3414 sound, float volume, float pitch) {
	}

	public class_1542 method_5775(class_3218 world, class_1799 stack) {
		if (stack.method_7960()) {
			return null;
		}
		class_1542 item = new class_1542(world, x, y, z, stack);
		item.method_6988();
		world.method_8649(item);
		return item;
	}

	public boolean method_64397(class_3218 world, class_1282 source, float amount) {
		return false;
	}

	/** Damage from either side, as attacks deal it: only a server level applies it. */
	public boolean method_5643(class_1282 source, float amount) {
		return world instanceof class_3218 serverWorld && method_64397(serverWorld, source, amount);
	}

	/** A player uses this entity with the item in the hand. */
	public class_1269 method_5688(class_1657 player, class_1268 hand) {
		return class_1269.field_5811;
	}

	public boolean method_5805() {
		return removalReason == null;
	}

	public boolean isAlive() {
		return method_5805();
	}

	public boolean method_31481() {
		return removalReason != null;
	}

	public class_5529 method_35049() {
		return removalReason;
	}

	public void method_5650(class_5529 reason) {
		if (removalReason == null) {
			removalReason = reason;
			if (world instanceof class_3218 serverWorld) {
				ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(this, serverWorld);
			}
		}
	}

	public void method_31472() {
		method_5650(class_5529.DISCARDED);
	}

	public void discard() {
		method_31472();
	}

	protected void method_5652(class_11372 view) {
	}

	protected void method_5749(class_11368 view) {
	}

	/** Why an entity left its level; a killed or discarded entity is gone for good. */
	public enum class_5529 {
		KILLED(true),
		DISCARDED(true),
		UNLOADED_TO_CHUNK(false);

		private final boolean destroy;

		class_5529(boolean destroy) {
			this.destroy = destroy;
		}

		public boolean method_31486() {
			return destroy;
		}
	}
}
