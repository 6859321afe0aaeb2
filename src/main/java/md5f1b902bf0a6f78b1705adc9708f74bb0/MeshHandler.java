/*
 * Routes Android Handler messages to a paired object in the Mono runtime. Messages delivered on
 * this handler's Looper pass through handleMessage into the native n_handleMessage, so the managed
 * side decides how each Message is processed. Each constructor first builds the Java Handler and
 * then activates the managed peer with a string naming the managed parameter types. The reference
 * list ties Java objects to this peer for the runtime's garbage collector bridge.
 */
package md5f1b902bf0a6f78b1705adc9708f74bb0;

public class MeshHandler
	extends android.os.Handler
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the managed peer type and its native method bindings with the Mono runtime
	static {
		// Each entry reads name:JNI signature:connector and ends in a newline; the single entry
		// binds n_handleMessage, taking a Message and returning void.
		__md_methods = 
			"n_handleMessage:(Landroid/os/Message;)V:GetHandleMessage_Landroid_os_Message_Handler\n" +
			"";
		mono.android.Runtime.register ("Xamarin_TP.Droid.Bluetooth.MeshHandler, Cameleon.Droid", MeshHandler.class, __md_methods);
	}


	// Only activate the managed peer here when not constructed as a subclass
	public MeshHandler ()
	{
		super ();
		if (getClass () == MeshHandler.class)
			mono.android.TypeManager.Activate ("Xamarin_TP.Droid.Bluetooth.MeshHandler, Cameleon.Droid", "", this, new java.lang.Object[] {  });
	}


	public MeshHandler (android.os.Handler.Callback callback)
	{
		super (callback);
		if (getClass () == MeshHandler.class)
			mono.android.TypeManager.Activate ("Xamarin_TP.Droid.Bluetooth.MeshHandler, Cameleon.Droid", "Android.OS.Handler+ICallback, Mono.Android", this, new java.lang.Object[] { callback });
	}


	public MeshHandler (android.os.Looper looper)
	{
		super (looper);
		if (getClass () == MeshHandler.class)
			mono.android.TypeManager.Activate ("Xamarin_TP.Droid.Bluetooth.MeshHandler, Cameleon.Droid", "Android.OS.Looper, Mono.Android", this, new java.lang.Object[] { looper });
	}


	public MeshHandler (android.os.Looper looper, android.os.Handler.Callback callback)
	{
		super (looper, callback);
		// Managed parameter type names are joined by a colon, one per Java argument and in the
		// same order; the empty string in the no-argument constructor stands for no parameters.
		if (getClass () == MeshHandler.class)
			mono.android.TypeManager.Activate ("Xamarin_TP.Droid.Bluetooth.MeshHandler, Cameleon.Droid", "Android.OS.Looper, Mono.Android:Android.OS.Handler+ICallback, Mono.Android", this, new java.lang.Object[] { looper, callback });
	}


	public MeshHandler (md5a7fa9f4c6de7e420aafa4e94f6d1454f.MainActivity activity)
	{
		// super() binds to the calling thread's Looper, so this must run on a thread that has one;
		// the activity is passed only to the managed peer.
		super ();
		if (getClass () == MeshHandler.class)
			mono.android.TypeManager.Activate ("Xamarin_TP.Droid.Bluetooth.MeshHandler, Cameleon.Droid", "Cameleon.Droid.MainActivity, Cameleon.Droid", this, new java.lang.Object[] { activity });
	}

	private native void n_handleMessage (android.os.Message message);


	public void handleMessage (android.os.Message message)
	{
		// Every message is forwarded unchanged; nothing is handled on the Java side.
		n_handleMessage (message);
	}

	// Keeps Java references alive for the Mono garbage collector bridge
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first call and accepts duplicates and null, keeping entries
		// until monodroidClearReferences runs.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing before any add does nothing because the list is still null.
		if (refList != null)
			refList.clear ();
	}
}
