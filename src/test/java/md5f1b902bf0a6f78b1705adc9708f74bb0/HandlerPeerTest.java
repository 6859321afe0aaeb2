/*
 * Checks how the handler classes link to their managed peers. Each constructor activates a peer
 * that records its managed parameter types and arguments, anonymous subclasses activate none, and
 * a Handler.Callback passed to the constructor filters what reaches the peer. Peers are read back
 * with ManagedPeer.of by instance, or with ManagedPeer.named for the latest of a type.
 */
package md5f1b902bf0a6f78b1705adc9708f74bb0;

import static java.util.Arrays.asList;
import static md5a7fa9f4c6de7e420aafa4e94f6d1454f.BluetoothLayer.MESH_HANDLER;
import static md5a7fa9f4c6de7e420aafa4e94f6d1454f.BluetoothLayer.STATUS_HANDLER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Collections;
import java.util.List;

import md5a7fa9f4c6de7e420aafa4e94f6d1454f.BluetoothLayer;
import md5a7fa9f4c6de7e420aafa4e94f6d1454f.MainActivity;
import mono.android.ManagedPeer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The managed peers that the handlers' constructors activate, and what reaches them. */
@RunWith(RobolectricTestRunner.class)
public class HandlerPeerTest {
    /**
     * These are the managed names of constructor parameter types, as the activation signature
     * lists them.
     */
    private static final String LOOPER = "Android.OS.Looper, Mono.Android";
    private static final String CALLBACK = "Android.OS.Handler+ICallback, Mono.Android";

    @Test
    public void peersAreActivatedWithTheConstructorsTypesAndArguments() {
        MainActivity activity = BluetoothLayer.launch();
        for (String type : asList(MESH_HANDLER, STATUS_HANDLER)) {
            // MainActivity built its handlers with the activity alone, so each peer has one
            // MainActivity parameter and that same instance as its argument.
            assertEquals(asList("Cameleon.Droid.MainActivity, Cameleon.Droid"), ManagedPeer.named(type).parameterTypes);
            assertEquals(asList(activity), ManagedPeer.named(type).arguments);
        }

        Looper looper = Looper.getMainLooper();
        Handler.Callback callback = message -> false;
        // The no-argument constructor activates with an empty signature, so the peer has no
        // parameter types.
        ManagedPeer plain = ManagedPeer.of(new MeshHandler());
        assertEquals(Collections.emptyList(), plain.parameterTypes);
        assertEquals(MESH_HANDLER, plain.typeName);
        ManagedPeer both = ManagedPeer.of(new MeshHandler(looper, callback));
        assertEquals(asList(LOOPER, CALLBACK), both.parameterTypes);
        assertEquals(asList(looper, callback), both.arguments);
        ManagedPeer withLooper = ManagedPeer.of(new StatusHandler(looper));
        assertEquals(asList(LOOPER), withLooper.parameterTypes);
        assertEquals(STATUS_HANDLER, withLooper.typeName);
    }

    @Test
    public void subclassesActivateNoPeer() {
        // For a subclass the constructors skip activation, so ManagedPeer.of finds nothing.
        assertNull(ManagedPeer.of(new MeshHandler(Looper.getMainLooper()) { }));
        assertNull(ManagedPeer.of(new StatusHandler(Looper.getMainLooper()) { }));
    }

    @Test
    public void withACallbackThePeerGetsOnlyWhatTheCallbackLeaves() {
        // A callback returning true consumes the message before handleMessage runs, so the peer
        // sees only the messages it returns false for.
        StatusHandler handler = new StatusHandler(message -> message.what == 1);
        assertEquals(asList(CALLBACK), ManagedPeer.of(handler).parameterTypes);

        handler.sendEmptyMessage(1);
        handler.sendEmptyMessage(2);
        shadowOf(Looper.getMainLooper()).idle();

        List<Message> received = ManagedPeer.of(handler).received();
        assertEquals(1, received.size());
        assertEquals(2, received.get(0).what);
    }
}
