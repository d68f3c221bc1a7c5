package fr.pelrinia.invillagers.compat;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

/**
 * Damage event fired by LegacyDamageMixin after a living entity took damage on the server.
 */
public final class LegacyDamageEvents {
	/**
	 * Listeners run in registration order and every one runs. With no listeners the invoker does
	 * nothing, and no listener can stop the others.
	 */
	public static final Event<AfterDamage> AFTER_DAMAGE = EventFactory.createArrayBacked(AfterDamage.class, listeners -> (entity, source, baseDamageTaken, damageTaken, blocked) -> {
		for (AfterDamage listener : listeners) {
			listener.afterDamage(entity, source, baseDamageTaken, damageTaken, blocked);
		}
	});

	private LegacyDamageEvents() {
	}

	@FunctionalInterface
	public interface AfterDamage {
		/** damageTaken is the health and absorption really lost; blocked is true when that is 0. */
		void afterDamage(class_1309 entity, class_1282 source, float baseDamageTaken, float damageTaken, boolean blocked);
	}
}
