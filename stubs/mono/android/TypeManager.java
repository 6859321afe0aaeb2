/*
 * Stand-in for the Mono for Android runtime (a host program that no registry serves): activates
 * the managed peer of a Java peer instance.
 */
package mono.android;

public final class TypeManager {
    private TypeManager() {
    }

    /**
     * Creates the managed peer of {@code instance}: an instance of {@code typeName} built by the
     * constructor whose parameter types {@code signature} lists, colon-separated, for
     * {@code arguments}.
     */
    public static void Activate(String typeName, String signature, Object instance, Object[] arguments) {
        ManagedPeer.activate(typeName, signature, instance, arguments);
    }
}
