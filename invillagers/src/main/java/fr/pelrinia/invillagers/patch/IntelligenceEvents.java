/*
 * Turns a callback into a listener object for a named interface and registers it on a Fabric
 * event, all by reflection. Interface calls pass their arguments to the callback, whose result is
 * returned to the caller.
 */
package fr.pelrinia.invillagers.patch;

import java.lang.reflect.Proxy;
import java.util.function.Function;

public final class IntelligenceEvents {
    private IntelligenceEvents() {}

    public static Object listener(Class<?> type, Function<Object[], Object> callback) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object methods are answered here with identity semantics and a fixed label, so they
            // never reach the callback.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "Invillagers intelligence listener";
                };
            }
            // For methods with no parameters, args is null.
            return callback.apply(args);
        });
    }

    public static void register(String holder, String field, String type, Function<Object[], Object> callback)
            throws Exception {
        var receiver = Class.forName(holder);
        var listener = Class.forName(type);
        // The field must be public and static, since get(null) reads it without an instance.
        Class.forName("net.fabricmc.fabric.api.event.Event")
                .getMethod("register", Object.class)
                .invoke(receiver.getField(field).get(null), listener(listener, callback));
    }
}
