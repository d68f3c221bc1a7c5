// Stand-in for Minecraft's ClientWorld: the client's level; it answers isClient, nothing more is mirrored from the server.
package net.minecraft;

public class class_638 extends class_1937 {
	public class_638(class_5321<class_1937> key) {
		super(key);
	}

	@Override
	public boolean method_8608() {
		return true;
	}
}
