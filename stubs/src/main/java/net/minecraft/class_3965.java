// Stand-in for Minecraft's BlockHitResult: a ray that hit a block, or missed at its end.
package net.minecraft;

public class class_3965 extends class_239 {
	private final class_240 type;
	private final class_2338 pos;

	public class_3965(class_240 type, class_2338 pos) {
		this.type = type;
		this.pos = pos;
	}

	@Override
	public class_240 method_17783() {
		return type;
	}

	public class_2338 method_17777() {
		return pos;
	}
}
