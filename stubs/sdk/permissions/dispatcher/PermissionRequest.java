// Stand-in for permissions.dispatcher.PermissionRequest of the PermissionsDispatcher runtime (not
// served): a pending permission request that can go on or be dropped.
package permissions.dispatcher;

public interface PermissionRequest {
	void proceed();

	void cancel();
}
