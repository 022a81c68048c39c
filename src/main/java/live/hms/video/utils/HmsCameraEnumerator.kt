/*
 * Lists camera ids from the system CameraManager. A null context makes the init block throw
 * NullPointerException.
 */
package live.hms.video.utils

import android.content.Context
import android.hardware.camera2.CameraManager
import org.webrtc.Camera2Enumerator

class HmsCameraEnumerator(context: Context?): Camera2Enumerator(context){
    private var cameraManager: CameraManager? = null

    init {
        cameraManager = context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    override fun getDeviceNames(): Array<String> {
        return cameraManager?.cameraIdList ?: arrayOf("")
    }
}
