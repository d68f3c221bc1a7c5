// Stand-in for Minecraft's VillagerResemblingModel: the villager model; setAngles poses nothing here.
package net.minecraft;

public class class_620 extends class_583<class_10080> {
	public class_620(class_630 root) {
		super(root);
	}

	public void method_62123(class_10080 state) {
	}
}
