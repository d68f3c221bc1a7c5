// Stand-in for Minecraft's MinecraftServer: the overworld, the nether and the end, their players, and the server tick.
package net.minecraft.server;

import net.minecraft.class_1863;
import net.minecraft.class_1937;
import net.minecraft.class_2989;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_3485;
import net.minecraft.class_5321;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

public class MinecraftServer {
	private final class_3485 templates = new class_3485();
	private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
	private final class_3324 playerManager = new class_3324(this);
	private final class_2989 advancements = new class_2989();
	private final class_1863 recipes = new class_1863();

	public MinecraftServer() {
		for (class_5321<class_1937> key : List.of(class_1937.field_25179, class_1937.field_25180, class_1937.field_25181)) {
			worlds.put(key, new class_3218(this, key));
		}
	}

	public class_3485 templates() {
		return templates;
	}

	public class_3218 method_30002() {
		return worlds.get(class_1937.field_25179);
	}

	public class_3218 method_3847(class_5321<class_1937> key) {
		return worlds.get(key);
	}

	public Iterable<class_3218> method_3738() {
		return worlds.values();
	}

	public class_3324 method_3760() {
		return playerManager;
	}

	public class_2989 method_3851() {
		return advancements;
	}

	public class_1863 method_3772() {
		return recipes;
	}

	public class_1863 getRecipeManager() {
		return method_3772();
	}

	/** One server tick: each level ticks in turn. */
	public void tick() {
		// Fabric also fires START_SERVER_TICK before the levels tick; this stub does not.
		worlds.values().forEach(class_3218::tick);
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
	}

	/** Stops the server: each level writes its saved data, then the stopped event fires. */
	public void stop() {
		// Fabric fires SERVER_STOPPING before saving; this stub does not.
		worlds.values().forEach(world -> world.method_17983().method_125());
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
	}
}
