// Stand-in for Fabric Loader's FabricLoader: the stand-in host runs server and client in one process, so the side is CLIENT.
package net.fabricmc.loader.api;

import net.fabricmc.api.EnvType;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	private FabricLoader() {
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public EnvType getEnvironmentType() {
		return EnvType.CLIENT;
	}
}
