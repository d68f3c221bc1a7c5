// Stand-in for Brigadier's CommandDispatcher: keeps the registered literal trees and runs a typed line through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
	private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

	public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
		// Replaces a root with the same literal; Brigadier merges the new tree into it.
		roots.put(command.getLiteral(), command);
		return command;
	}

	/** Follows the space-separated words down the tree, checking each node's requirement, and runs the last node's command. */
	public int execute(String input, S source) throws CommandSyntaxException {
		Map<String, LiteralArgumentBuilder<S>> level = roots;
		LiteralArgumentBuilder<S> node = null;
		for (String word : input.trim().split("\\s+")) {
			node = level.get(word);
			if (node == null) {
				throw new CommandSyntaxException("Unknown command: " + input + " (at '" + word + "')");
			}
			if (!node.getRequirement().test(source)) {
				throw new CommandSyntaxException("Not allowed: " + input + " (at '" + word + "')");
			}
			level = node.getChildren();
		}
		if (node.getCommand() == null) {
			throw new CommandSyntaxException("Incomplete command: " + input);
		}
		return node.getCommand().run(new CommandContext<>(source));
	}
}
