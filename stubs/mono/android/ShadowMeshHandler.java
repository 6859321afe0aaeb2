/*
 * Part of the Mono for Android runtime stand-in: a Robolectric shadow that binds the native
 * n_handleMessage of MeshHandler to the runtime, which hands the message to the managed peer.
 */
package mono.android;

import android.os.Message;

import md5f1b902bf0a6f78b1705adc9708f74bb0.MeshHandler;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MeshHandler.class)
public class ShadowMeshHandler {
    @RealObject
    private MeshHandler realHandler;

    @Implementation
    protected void n_handleMessage(Message message) {
        Runtime.handleMessage(MeshHandler.class, "n_handleMessage", "(Landroid/os/Message;)V", realHandler, message);
    }
}
