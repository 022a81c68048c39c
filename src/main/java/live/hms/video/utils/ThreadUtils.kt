/*
 * Labels the current thread by its name and id. checkIsOnMainThread throws IllegalStateException
 * when called off the main thread.
 */
package live.hms.video.utils

import android.os.Looper

object ThreadUtils {

    @JvmStatic
    fun getThreadInfo(): String {
        val t = Thread.currentThread()
        return "@[name=" + t.name + ", id=" + t.id + "]"
    }

    fun checkIsOnMainThread() {
        check(Thread.currentThread() == Looper.getMainLooper().thread) { "Not on main thread!" }
    }
}
