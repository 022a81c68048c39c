package live.hms.video.utils

import com.google.gson.GsonBuilder

/**
 * Static object for our Gson.
 */
object GsonUtils {

    /**
     * Default settings; Gson instances are thread-safe, so this one is shared.
     */
    val gson = GsonBuilder()
        .create()
}
