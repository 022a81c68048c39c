/*
 * Maps the microphone and camera permissions to prepared capture-device errors, checks whether the
 * requested one is granted and throws the matching error if it is not.
 */
package live.hms.video.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException

class HMSPermissionsChecker {
    /**
     * Each error object is built once per checker and the same object is thrown on every failed
     * check. Both are non-terminal errors.
     */
    private val checkedPermissions = listOf(
        CheckedPermissions(
            permission = Manifest.permission.RECORD_AUDIO,
            errorToThrow = ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                action = ErrorFactory.Action.TRACK,
                deviceInfo = "microphone",
                description = "RECORD_AUDIO permission not received.",
                isTerminal = false
            )
        ),
        CheckedPermissions(
            permission = Manifest.permission.CAMERA,
            errorToThrow = ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                action = ErrorFactory.Action.TRACK,
                deviceInfo = "camera",
                description = "CAMERA permission not received.",
                isTerminal = false
            )
        )
    )

    @Throws(HMSException::class)
    fun checkPermissionAndThrowError(context: Context, permission: String) {
        // Only RECORD_AUDIO or CAMERA may be passed. Any other string finds no entry, and the !!
        // then throws NullPointerException instead of HMSException.
        checkedPermissions.firstOrNull { it.permission == permission }!!.let {
            if (ContextCompat.checkSelfPermission(
                    context,
                    it.permission
                ) != PackageManager.PERMISSION_GRANTED
            ) throw it.errorToThrow
        }

    }
}
