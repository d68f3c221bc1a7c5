// Stand-in for Fabric API's ServerLivingEntityEvents: damage, death and conversion hooks fired by the host.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;

public final class ServerLivingEntityEvents {
	public static final Event<AllowDamage> ALLOW_DAMAGE = new Event<>(listeners -> (entity, source, amount) -> {
		for (AllowDamage listener : listeners) {
			if (!listener.allowDamage(entity, source, amount)) {
				return false;
			}
		}
		return true;
	});
	public static final Event<AfterDamage> AFTER_DAMAGE = new Event<>(listeners -> (entity, source, baseDamageTaken, damageTaken, blocked) -> {
		for (AfterDamage listener : listeners) {
			listener.afterDamage(entity, source, baseDamageTaken, damageTaken, blocked);
		}
	});
	public static final Event<AllowDeath> ALLOW_DEATH = new Event<>(listeners -> (entity, source, damageAmount) -> {
		for (AllowDeath listener : listeners) {
			if (!listener.allowDeath(entity, source, damageAmount)) {
				return false;
			}
		}
		return true;
	});
	public static final Event<AfterDeath> AFTER_DEATH = new Event<>(listeners -> (entity, source) -> {
		for (AfterDeath listener : listeners) {
			listener.afterDeath(entity, source);
		}
	});
	public static final Event<MobConversion> MOB_CONVERSION = new Event<>(listeners -> (previous, converted, conversionContext) -> {
		for (MobConversion listener : listeners) {
			listener.onConversion(previous, converted, conversionContext);
		}
	});

	private ServerLivingEntityEvents() {
	}

	public interface AllowDamage {
		boolean allowDamage(class_1309 entity, class_1282 source, float amount);
	}

	public interface AfterDamage {
		void afterDamage(class_1309 entity, class_1282 source, float baseDamageTaken, float damageTaken, boolean blocked);
	}

	public interface AllowDeath {
		boolean allowDeath(class_1309 entity, class_1282 source, float damageAmount);
	}

	public interface AfterDeath {
		void afterDeath(class_1309 entity, class_1282 source);
	}

	public interface MobConversion {
		// The conversion context is never read by the mod; the host passes null.
		void onConversion(class_1308 previous, class_1308 converted, Object conversionContext);
	}
}
