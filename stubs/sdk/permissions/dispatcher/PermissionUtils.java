// Stand-in for permissions.dispatcher.PermissionUtils of the PermissionsDispatcher runtime (not
// served): checks over Context.checkSelfPermission and the app's target SDK.
package permissions.dispatcher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class PermissionUtils {

	private PermissionUtils() {
	}

	/** True when every permission is granted; always true below API 23. */
	public static boolean hasSelfPermissions(Context context, String... permissions) {
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}
		for (String permission : permissions) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static int getTargetSdkVersion(Context context) {
		return context.getApplicationInfo().targetSdkVersion;
	}

	/** True when there is at least one result and all are PERMISSION_GRANTED. */
	public static boolean verifyPermissions(int... grantResults) {
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
