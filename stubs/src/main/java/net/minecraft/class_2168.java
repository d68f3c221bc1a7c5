// Stand-in for Minecraft's ServerCommandSource (Mojang: CommandSourceStack): who runs a command (a player, or null for the console) and in which level; keeps its replies.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class class_2168 {
	private final class_3222 player;
	private final class_3218 world;
	private final List<class_2561> messages = new ArrayList<>();

	public class_2168(class_3222 player, class_3218 world) {
		this.player = player;
		this.world = world;
	}

	public class_3222 method_9207() throws CommandSyntaxException {
		if (player == null) {
			throw new CommandSyntaxException("A player is required to run this command here");
		}
		return player;
	}

	public class_3218 method_9225() {
		return world;
	}

	/**
	 * broadcastToOps is ignored; the game also passes the feedback to other operators.
	 */
	public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
		reply(feedback.get());
	}

	public void method_9213(class_2561 message) {
		reply(message);
	}

	private void reply(class_2561 message) {
		messages.add(message);
		if (player != null) {
			player.method_7353(message, false);
		}
	}

	/** Every reply and error sent to this source, oldest first. */
	public List<class_2561> messages() {
		return messages;
	}
}
