// Stand-in for Fabric Loader's class loader: defines the stand-in's classes and the mod's through Mixin's transformer.
package standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Defines the classes of the stand-in's packages and those built into a folder of the class path (the mod's) from their
 * bytes as Mixin's transformer hands them back; everything else, this package included, comes from the parent. It can be
 * the JVM's system class loader ({@code -Djava.system.class.loader=standin.mixin.MixinClassLoader}); Mixin starts on the
 * first class it transforms.
 */
public final class MixinClassLoader extends ClassLoader {
	private static final List<String> HOST_PACKAGES = List.of("net.minecraft.", "net.fabricmc.", "com.mojang.", "standin.");

	static {
		registerAsParallelCapable();
	}

	public MixinClassLoader(ClassLoader parent) {
		super(parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		URL url = name.startsWith("standin.mixin.") ? null : getParent().getResource(name.replace('.', '/') + ".class");
		if (url == null || !url.getProtocol().equals("file") && HOST_PACKAGES.stream().noneMatch(name::startsWith)) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> type = findLoadedClass(name);
			if (type == null) {
				byte[] bytes = HostMixinService.start(this).transformClassBytes(name, name, read(url));
				type = defineClass(name, bytes, 0, bytes.length);
			}
			if (resolve) {
				resolveClass(type);
			}
			return type;
		}
	}

	static byte[] read(URL url) throws ClassNotFoundException {
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new ClassNotFoundException(url.toString(), e);
		}
	}
}
