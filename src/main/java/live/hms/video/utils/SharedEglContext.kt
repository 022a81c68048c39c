package live.hms.video.utils

import org.webrtc.EglBase
import org.webrtc.o0

/**
 * Every caller shares one context, created once on first access of this object.
 */
object SharedEglContext {
    private val base = o0.b()
    val context: EglBase.Context = base.eglBaseContext
}
