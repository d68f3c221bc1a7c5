// Stand-in for Minecraft's GolemLastSeenSensor: notices a protective golem among the mobs a brain remembers.
package net.minecraft;

public class class_4307 {
	/** Calls method_30233 when the observer remembers an iron golem among the nearby mobs. */
	public static void method_20656(class_1309 observer) {
		observer.method_18868().method_18904(class_4140.field_18441).ifPresent(mobs -> {
			if (mobs.stream().anyMatch(mob -> mob.method_5864() == class_1299.field_6147)) {
				method_30233(observer);
			}
		});
	}

	/** A golem was seen: the observer remembers when. */
	public static void method_30233(class_1309 observer) {
		// Stores the game time with no expiry; Minecraft remembers true for 600 ticks.
		observer.method_18868().method_18878(class_4140.GOLEM_DETECTED_RECENTLY, observer.method_73183().method_8510());
	}
}
