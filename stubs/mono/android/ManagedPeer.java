/*
 * Stand-in for a managed (.NET) peer object of the Mono for Android runtime: it keeps, in order,
 * the messages that its Java peer handed on, and logs one line for each.
 */
package mono.android;

import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ManagedPeer {
    private static final String TAG = "ManagedPeer";
    private static final Map<Object, ManagedPeer> peersByInstance = new WeakHashMap<>();
    private static final Map<String, ManagedPeer> latestByType = new HashMap<>();

    public final String typeName;
    /** The managed parameter types of the constructor that built this peer. */
    public final List<String> parameterTypes;
    public final List<Object> arguments;
    private final List<Message> received = new ArrayList<>();

    private ManagedPeer(String typeName, List<String> parameterTypes, List<Object> arguments) {
        this.typeName = typeName;
        this.parameterTypes = parameterTypes;
        this.arguments = arguments;
    }

    static synchronized void activate(String typeName, String signature, Object instance, Object[] arguments) {
        List<String> parameterTypes = signature.isEmpty()
                ? Collections.emptyList() : Arrays.asList(signature.split(":"));
        if (parameterTypes.size() != arguments.length) {
            throw new IllegalArgumentException(typeName + " has no constructor (" + signature + ") for "
                    + arguments.length + " arguments");
        }
        ManagedPeer peer = new ManagedPeer(typeName, parameterTypes, Arrays.asList(arguments));
        peersByInstance.put(instance, peer);
        latestByType.put(typeName, peer);
    }

    /** The managed peer of a Java peer instance, or null if none was activated. */
    public static synchronized ManagedPeer of(Object instance) {
        return peersByInstance.get(instance);
    }

    /** The most recently activated managed peer of that managed type, or null. */
    public static synchronized ManagedPeer named(String typeName) {
        return latestByType.get(typeName);
    }

    synchronized void receive(Message message) {
        received.add(message);
        Log.i(TAG, typeName + " received what=0x" + Integer.toHexString(message.what)
                + " arg1=" + message.arg1 + " data=" + message.getData());
    }

    /** What this peer received, in order. */
    public synchronized List<Message> received() {
        return new ArrayList<>(received);
    }
}
