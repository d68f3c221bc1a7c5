// Stand-in for the game's launcher: does the host's part of starting a Fabric mod on the stand-in server.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import standin.mixin.HostMixinService;
import standin.mixin.MixinClassLoader;

/**
 * Runs inside the class loader that applies the mod's mixins (MixinClassLoader). Reads fabric.mod.json, runs the main
 * then the client entrypoints, registers commands, starts a server with
 * the three levels, one player and a few villagers near spawn, ticks it and the client, then runs lines of standard input as
 * the player's commands.
 */
public final class Launcher {
	private static String modId;
	private static class_2170 commands;

	public final MinecraftServer server;
	public final class_3218 overworld;
	public final class_3222 player;

	private Launcher() {
		server = new MinecraftServer();
		overworld = server.method_30002();
		player = new class_3222(overworld);
		player.operator = true;
		player.method_31549().field_7477 = true;
		player.method_5808(0.5, 65.0, 0.5, 0.0F, 0.0F);
		overworld.method_8649(player);
		class_310 client = class_310.method_1551();
		client.method_1507(null);
		client.field_1724 = player;
		client.field_1687 = new class_638(overworld.method_27983());
		client.field_1765 = null;
		for (int i = 0; i < 3; i++) {
			class_1646 villager = class_1299.field_6077.method_5883(overworld, class_3730.field_16467);
			villager.method_5808(4.5 + 2 * i, 65.0, 4.5, 0.0F, 0.0F);
			overworld.method_8649(villager);
		}
	}

	/** Initializes the mods once per run, then starts a fresh server. */
	public static synchronized Launcher bootstrap() {
		if (modId == null) {
			JsonObject mod = HostMixinService.modJson();
			modId = mod.get("id").getAsString();
			JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
			for (String name : entrypoints(entrypoints, "main")) {
				((ModInitializer) instantiate(name)).onInitialize();
			}
			for (String name : entrypoints(entrypoints, "client")) {
				((ClientModInitializer) instantiate(name)).onInitializeClient();
			}
			commands = new class_2170(class_2170.class_5364.field_25421);
		}
		return new Launcher();
	}

	public void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			server.tick();
			class_310.method_1551().method_1574();
		}
	}

	/** Runs one line as a command typed by the player. */
	public void run(String line) {
		commands.method_44252(new class_2168(player, overworld), line);
	}

	public void stop() {
		server.stop();
	}

	public static void main(String[] args) throws Throwable {
		if (!(Launcher.class.getClassLoader() instanceof MixinClassLoader)) {
			MixinClassLoader loader = new MixinClassLoader(Launcher.class.getClassLoader());
			Thread.currentThread().setContextClassLoader(loader);
			try {
				loader.loadClass(Launcher.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			return;
		}
		System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
		int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 100;
		Launcher game = bootstrap();
		game.tick(ticks);
		System.out.println("Ticked " + ticks + " times.");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		int shown = game.player.messages().size();
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			if (line.isBlank()) {
				continue;
			}
			System.out.println("> " + line);
			game.run(line);
			game.tick(1);
			for (; shown < game.player.messages().size(); shown++) {
				System.out.println("  " + game.player.messages().get(shown).getString());
			}
		}
		game.stop();
		game.printRegistered();
		game.printEntities();
	}

	private void printRegistered() {
		System.out.println("Registered under " + modId + ":");
		Set<class_2378<?>> registries = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Field field : class_7923.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && class_2378.class.isAssignableFrom(field.getType())) {
				try {
					registries.add((class_2378<?>) field.get(null));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		registries.forEach(registry -> {
			List<String> ids = new ArrayList<>();
			for (Object value : registry) {
				class_2960 id = idOf(registry, value);
				if (id != null && id.method_12836().equals(modId)) {
					ids.add(id.method_12832());
				}
			}
			if (!ids.isEmpty()) {
				System.out.println("  " + registry.method_46765().method_29177() + " (" + ids.size() + "): " + String.join(", ", ids));
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> class_2960 idOf(class_2378<T> registry, Object value) {
		return registry.method_10221((T) value);
	}

	private void printEntities() {
		for (class_3218 world : server.method_3738()) {
			System.out.println("Entities in " + world.method_27983().method_29177() + ":");
			for (class_1297 entity : world.entities()) {
				System.out.printf("  %s at %.1f %.1f %.1f%n", class_7923.field_41177.method_10221(entity.method_5864()),
						entity.method_23317(), entity.method_23318(), entity.method_23321());
			}
		}
	}

	private static List<String> entrypoints(JsonObject entrypoints, String side) {
		List<String> names = new ArrayList<>();
		JsonArray list = entrypoints != null ? entrypoints.getAsJsonArray(side) : null;
		if (list != null) {
			// Each entry is read as a plain class name and built with its no-argument constructor.
			// Fabric Loader also accepts an entry written as an object with "value" and "adapter"
			// keys, and a "Class::member" reference. Here an object entry fails in getAsString. A
			// member reference fails in Class.forName and reaches the caller as an
			// IllegalStateException.
			list.forEach(element -> names.add(element.getAsString()));
		}
		return names;
	}

	private static Object instantiate(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create entrypoint " + className, e);
		}
	}
}
