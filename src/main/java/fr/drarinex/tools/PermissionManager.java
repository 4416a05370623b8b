/*
 * Requests a single runtime permission and reports the outcome through a statically held callback.
 * grantPermission stores the callback first, then either asks the system or reports success at
 * once.
 */
package fr.drarinex.tools;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {
	public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 100;

	public interface IPermissionCallback
	{
		void onPermission(String permissionName, boolean granted);
	}

	/**
	 * Shared by all requests, so a newer grantPermission call replaces any callback still waiting
	 * for a result.
	 */
	private static IPermissionCallback _callback;

	public static void onPermission(String permissionName, boolean granted)
	{
		// Does nothing if no request has stored a callback yet.
		if(_callback != null)
			_callback.onPermission(permissionName, granted);
	}

	public static void grantPermission(Activity activity, String permissionName, int code, IPermissionCallback callback)
	{
		// Stored before the check so the already-granted branch below can report through it.
		_callback = callback;
		if (ContextCompat.checkSelfPermission(activity, permissionName) != PackageManager.PERMISSION_GRANTED) {
			// request the permission; the result comes back through onPermission
			ActivityCompat.requestPermissions(activity, new String[]{permissionName}, code);
		}
		else {
			// Permission already granted
			onPermission(permissionName, true);
		}
	}
}
