// Stand-in for permissions.dispatcher.GrantableRequest of the PermissionsDispatcher runtime (not
// served): a PermissionRequest whose guarded call runs on grant().
package permissions.dispatcher;

public interface GrantableRequest extends PermissionRequest {
	void grant();
}
