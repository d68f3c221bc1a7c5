// Stand-in for Brigadier's CommandSyntaxException: a typed command that cannot run (unknown word, refused, incomplete).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	/**
	 * Takes a plain message, where Brigadier's takes an exception type and a message.
	 */
	public CommandSyntaxException(String message) {
		super(message);
	}
}
