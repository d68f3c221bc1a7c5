// Stand-in for Minecraft's NamedScreenHandlerFactory (Mojang: MenuProvider): a menu factory with the menu's title.
package net.minecraft;

public interface class_3908 extends class_1270 {
	class_2561 method_5476();
}
