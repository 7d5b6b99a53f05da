/*
 * Checks camera and external-storage permissions for an activity and, when one it needs is
 * missing, explains why in an alert dialog before asking the system. Callers first set the
 * permission type with setPermissionType and then call checkPermission. That call returns true
 * only when everything for that type is already granted; otherwise it shows the matching dialog
 * and returns false. The dialog's OK button forwards the request with the type's code, while
 * Cancel just dismisses through one of the shared cancel listener objects. The grant result
 * arrives later in the host's permission-result callback, not from checkPermission.
 */
package com.norvodor.app.manager

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import com.norvodor.app.R

class PermissionHelper(activity: Activity) {
    companion object {
        /**
         * Request codes sent with each system request, so the host's permission-result callback
         * can tell the camera, storage and combined requests apart.
         */
        val cameraCode = 1
        val storageCode = 2
        val allCode = 3
    }

    private var fragment: Fragment? = null
    private var activity: Activity? = activity

    /**
     * Starts at 0, which matches none of the codes, so checkPermission shows nothing and returns
     * false until setPermissionType is called.
     */
    private var permissionType: Int = 0

    fun setPermissionType(type: Int) {
        this.permissionType = type
    }

    /**
     * False covers three cases: a dialog was shown, the type matches no code, or there is no
     * activity.
     */
    fun checkPermission(): Boolean {
        activity?.let { activity ->
            if (this.permissionType == cameraCode) {
                val result = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    showCameraPermissionDialog(activity)
                } else {
                    return true
                }
            } else if (this.permissionType == storageCode) {
                val result = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    showStoragePermissionDialog(activity)
                } else {
                    return true
                }
            } else if (this.permissionType == allCode) {

                val cameraResult = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA)
                val storageResult = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                // A dialog appears if either permission is missing, and its OK button asks for
                // both together, even one already granted.
                if (cameraResult != PackageManager.PERMISSION_GRANTED || storageResult != PackageManager.PERMISSION_GRANTED) {
                    showAllPermissionDialog(activity)
                } else {
                    return true
                }
            }
        }
        return false
    }

    private fun showCameraPermissionDialog(activity: Activity) {
        AlertDialog.Builder(activity).run {
            setMessage(R.string.camera_permission_get_msg)
            // Only OK triggers the system request, which runs before the dialog is dismissed.
            setPositiveButton(R.string.app_ok, DialogInterface.OnClickListener { dialog, _ ->
                requestPermissions(arrayOf(android.Manifest.permission.CAMERA), cameraCode)
                dialog.dismiss()
            })
            // Cancel uses a shared stateless object that only dismisses, so no request is made and
            // nothing is reported back.
            setNegativeButton(R.string.app_cancel, CameraCancelListener)
            show()
        }
    }

    private fun showStoragePermissionDialog(activity: Activity) {
        AlertDialog.Builder(activity).run {
            setMessage(R.string.write_external_storage_permission_get_msg)
            setPositiveButton(R.string.app_ok, DialogInterface.OnClickListener { dialog, _ ->
                requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), storageCode)
                dialog.dismiss()
            })
            setNegativeButton(R.string.app_cancel, StorageCancelListener)
            show()
        }
    }

    private fun showAllPermissionDialog(activity: Activity) {
        AlertDialog.Builder(activity).run {
            setMessage(R.string.all_permission_get_msg)
            setPositiveButton(R.string.app_ok, DialogInterface.OnClickListener { dialog, _ ->
                requestPermissions(arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), allCode)
                dialog.dismiss()
            })
            setNegativeButton(R.string.app_cancel, AllPermissionCancelListener)
            show()
        }
    }

    // Requests through the fragment if one is set, otherwise through the activity
    private fun requestPermissions(array: Array<String>, permissionCode: Int) {
        if (fragment != null) {
            fragment?.requestPermissions(array, permissionCode)
        } else if (fragment == null) {
            activity?.let {
                ActivityCompat.requestPermissions(it, array, permissionCode)
            }
        }
    }
}
