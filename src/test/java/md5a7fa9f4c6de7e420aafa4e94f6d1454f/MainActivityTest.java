/*
 * Checks the app's start end to end. The manifest must name MainActivity as the launcher. Once it
 * runs, a mesh packet must reach the managed status peer as one parsed update, and any other
 * message must reach the managed mesh peer unchanged.
 */
package md5a7fa9f4c6de7e420aafa4e94f6d1454f;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.calbevel.meshlibrary.asixMesh;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: MainActivity joins the mesh library to the managed handlers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startDeliversStatusAndPassThroughToTheManagedPeers() {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent's component shows the manifest declares MainActivity as the launcher
        // activity.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        BluetoothLayer.launch();

        // Status byte 0x6c translates to 0x05, colour bytes 0xa6 0x4d 0xf5 to 0x10 0x20 0x30
        List<Message> status = BluetoothLayer.sendPacket(0x1234, 0x81, 0x00, 0x00, 0x6c, 0xa6, 0x4d, 0xf5);
        Message other = Message.obtain(asixMesh.mAsixMeshHandler, 0x42, 7, 9);
        other.getData().putString("NAME", "lamp");
        BluetoothLayer.send(other);

        assertEquals(1, status.size());
        assertEquals(asixMesh.MESSAGE_DEVICE_UPDATE, status.get(0).what);
        Bundle data = status.get(0).getData();
        assertEquals(0x1234, data.getInt(asixMesh.DEVICEID));
        // Status byte 0x05 splits into its low bit, giving POWER 1, and the rest, giving TYPE 4.
        assertEquals(1, data.getByte(asixMesh.POWER));
        assertEquals(4, data.getByte(asixMesh.TYPE));
        assertEquals(0x10, data.getByte(asixMesh.DATA0));
        assertEquals(0x20, data.getByte(asixMesh.DATA1));
        assertEquals(0x30, data.getByte(asixMesh.DATA2));

        List<Message> mesh = BluetoothLayer.received(BluetoothLayer.MESH_HANDLER);
        // Only the 0x42 message arrives; the parsed packet was not also forwarded.
        assertEquals(1, mesh.size());
        assertEquals(0x42, mesh.get(0).what);
        assertEquals(7, mesh.get(0).arg1);
        assertEquals(9, mesh.get(0).arg2);
        assertEquals("lamp", mesh.get(0).getData().getString("NAME"));
    }
}
