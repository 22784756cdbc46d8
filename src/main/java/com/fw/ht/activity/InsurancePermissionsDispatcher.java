/*
 * Runs Insurance.takePhoto only once the camera, external storage read and external storage write
 * permissions are all held. takePhotoWithCheck calls takePhoto at once when they are granted.
 * Otherwise it keeps the photo index in a static pending request and asks the system for the
 * permissions. Insurance must forward its permission result to onRequestPermissionsResult, which
 * then either grants the pending request, running takePhoto with the saved index, or calls
 * multiDenied.
 */
package com.fw.ht.activity;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class InsurancePermissionsDispatcher {
    private static final String[] PERMISSION_TAKEPHOTO = new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_TAKEPHOTO = 0;
    /**
     * There is only one pending slot, so a second request made before the first result arrives
     * replaces it and only the latest index is used.
     */
    private static GrantableRequest PENDING_TAKEPHOTO;

    private InsurancePermissionsDispatcher() {
    }

    static void takePhotoWithCheck(@NonNull Insurance target, int index) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_TAKEPHOTO)) {
            target.takePhoto(index);
        } else {
            // The index is stored here because the permission dialog answers asynchronously, in a
            // later callback.
            PENDING_TAKEPHOTO = new InsurancePermissionsDispatcher.TakePhotoPermissionRequest(target, index);
            ActivityCompat.requestPermissions(target, PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO);
        }

    }

    static void onRequestPermissionsResult(@NonNull Insurance target, int requestCode, @NonNull int[] grantResults) {
        switch(requestCode) {
            case REQUEST_TAKEPHOTO:
                // When the target SDK is below 23, denial is decided from the permissions actually
                // held, and grantResults is not consulted.
                if(PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_TAKEPHOTO)) {
                    target.multiDenied();
                    return;
                }

                // This passes only when every entry in grantResults is granted; if any one of the
                // three is refused, multiDenied is called.
                if(PermissionUtils.verifyPermissions(grantResults)) {
                    if(PENDING_TAKEPHOTO != null) {
                        PENDING_TAKEPHOTO.grant();
                    }
                } else {
                    target.multiDenied();
                }

                // The slot is cleared after handling a result so that a later result cannot run an
                // old photo request.
                PENDING_TAKEPHOTO = null;
            default:
        }
    }

    private static final class TakePhotoPermissionRequest implements GrantableRequest {
        /**
         * The reference is weak so that the static pending request does not keep a destroyed
         * activity alive; each callback below does nothing if the activity is gone.
         */
        private final WeakReference<Insurance> weakTarget;
        private final int index;

        private TakePhotoPermissionRequest(Insurance target, int index) {
            this.weakTarget = new WeakReference<Insurance>(target);
            this.index = index;
        }

        /**
         * Asks again for the same three permissions under the same request code.
         */
        public void proceed() {
            Insurance target = this.weakTarget.get();
            if(target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, InsurancePermissionsDispatcher.PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO);
        }

        public void cancel() {
            Insurance target = this.weakTarget.get();
            if(target == null) {
                return;
            }
            target.multiDenied();
        }

        public void grant() {
            Insurance target = this.weakTarget.get();
            if(target == null) {
                return;
            }
            // Resumes the photo step for the index saved when permission was first requested.
            target.takePhoto(this.index);
        }
    }
}
