/*
 * Part of the Mono for Android runtime stand-in: a Robolectric shadow that binds the native
 * n_handleMessage of StatusHandler to the runtime, which hands the message to the managed peer.
 */
package mono.android;

import android.os.Message;

import md5f1b902bf0a6f78b1705adc9708f74bb0.StatusHandler;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(StatusHandler.class)
public class ShadowStatusHandler {
    @RealObject
    private StatusHandler realHandler;

    @Implementation
    protected void n_handleMessage(Message message) {
        Runtime.handleMessage(StatusHandler.class, "n_handleMessage", "(Landroid/os/Message;)V", realHandler, message);
    }
}
