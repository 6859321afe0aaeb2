package md5a7fa9f4c6de7e420aafa4e94f6d1454f;

public class MainActivity
	extends android.app.Activity
{
	// Creates the mesh library on the main thread, so its internal handler runs on the main Looper,
	// and installs the managed mesh and status handlers
	protected void onCreate (android.os.Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		com.calbevel.meshlibrary.asixMesh mesh = new com.calbevel.meshlibrary.asixMesh ();
		mesh.InstallMeshHandler (new md5f1b902bf0a6f78b1705adc9708f74bb0.MeshHandler (this));
		mesh.InstallStatusHandler (new md5f1b902bf0a6f78b1705adc9708f74bb0.StatusHandler (this));
	}
}
