/*
 * Builds the client user-agent from the SDK level and device model, then logs it at debug level.
 */
package live.hms.video.utils

import android.os.Build

object HMSUtils {
    private const val TAG = "HMSUtils"

    fun getUserAgent(): String {
        val model = Build.MODEL
        // Spaces in the model become underscores, e.g. "Pixel 4 XL" becomes "Pixel_4_XL".
        val modelName = model.replace(" ", "_")
        return "hmsClient/2.3.1 Android/${Build.VERSION.SDK_INT} ($modelName)"
            .also {
                HMSLogger.d(TAG, "getUserAgent: $it")
            }
    }
}
