package md5a7fa9f4c6de7e420aafa4e94f6d1454f;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.calbevel.meshlibrary.asixMesh;

import java.util.List;

import mono.android.ManagedPeer;
import org.robolectric.Robolectric;

/** Plays the app's Bluetooth layer in tests: it launches the app and posts to the mesh library. */
public final class BluetoothLayer {
    public static final String MESH_HANDLER = "Xamarin_TP.Droid.Bluetooth.MeshHandler, Cameleon.Droid";
    public static final String STATUS_HANDLER = "Xamarin_TP.Droid.Bluetooth.StatusHandler, Cameleon.Droid";

    private BluetoothLayer() {
    }

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Posts a mesh packet (what 0xd7) as the Bluetooth layer does, runs the main looper, and
     * returns what the status handler's peer received for it.
     */
    public static List<Message> sendPacket(int deviceId, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            data[i] = (byte) bytes[i];
        }
        Message message = asixMesh.mAsixMeshHandler.obtainMessage(0xd7);
        message.getData().putByteArray("DATA", data);
        message.getData().putInt("DEVICEID", deviceId);
        int before = received(STATUS_HANDLER).size();
        send(message);
        List<Message> after = received(STATUS_HANDLER);
        return after.subList(before, after.size());
    }

    public static void send(Message message) {
        asixMesh.mAsixMeshHandler.sendMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the most recently activated peer of that managed type received, in order. */
    public static List<Message> received(String managedType) {
        return ManagedPeer.named(managedType).received();
    }
}
