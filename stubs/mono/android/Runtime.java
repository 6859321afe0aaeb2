/*
 * Stand-in for the Mono for Android runtime (a host program that no registry serves): binds the
 * native methods of Java peer classes and hands their calls to the managed peers that
 * TypeManager activated.
 */
package mono.android;

import android.os.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Runtime {
    private static final Map<Class<?>, Set<String>> boundMethods = new HashMap<>();

    private Runtime() {
    }

    /**
     * Binds the native methods that {@code methods} lists for {@code type}: one line a method,
     * as name:JNI signature:managed connector.
     */
    public static synchronized void register(String managedType, Class<?> type, String methods) {
        Set<String> bound = boundMethods.computeIfAbsent(type, k -> new HashSet<>());
        for (String line : methods.split("\n")) {
            if (!line.isEmpty()) {
                String[] parts = line.split(":", 3);
                bound.add(parts[0] + ":" + parts[1]);
            }
        }
    }

    /**
     * Runs a native method that {@code declaringType} declares: hands a copy of the message (the
     * looper recycles the original) to the managed peer of {@code instance}.
     */
    public static synchronized void handleMessage(Class<?> declaringType, String name, String signature,
                                                  Object instance, Message message) {
        Set<String> bound = boundMethods.get(declaringType);
        if (bound == null || !bound.contains(name + ":" + signature)) {
            throw new UnsatisfiedLinkError(declaringType.getName() + "." + name + signature + " is not registered");
        }
        ManagedPeer peer = ManagedPeer.of(instance);
        if (peer == null) {
            throw new IllegalStateException("No managed peer was activated for " + instance);
        }
        peer.receive(Message.obtain(message));
    }
}
