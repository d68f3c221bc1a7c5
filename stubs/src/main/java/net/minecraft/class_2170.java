// Stand-in for Minecraft's CommandManager (Mojang: Commands): builds the dispatcher, lets mods register, runs typed lines.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public class class_2170 {
	private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

	/** Fires the command registration event, as the server does when it starts. */
	public class_2170(class_5364 environment) {
		// Registry access is passed as null, unlike the game, which passes the server's
		// registries.
		CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, environment);
	}

	/** Runs a typed line (a leading '/' is dropped); a line that cannot run is answered with an error to the source. */
	public void method_44252(class_2168 source, String command) {
		try {
			dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
		} catch (CommandSyntaxException error) {
			source.method_9213(class_2561.method_43470(error.getMessage()));
		}
	}

	public enum class_5364 {
		field_25421
	}
}
