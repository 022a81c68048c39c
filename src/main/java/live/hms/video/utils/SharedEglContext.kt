/*
 * Holds one WebRTC EGL base and exposes its context for shared use.
 */
package live.hms.video.utils

import org.webrtc.EglBase

object SharedEglContext {
    private val base = EglBase.create()
    val context: EglBase.Context = base.eglBaseContext
}
