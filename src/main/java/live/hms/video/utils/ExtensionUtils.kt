/*
 * Serializes values through the shared Gson, to a string or to a JsonObject, which throws for
 * non-objects.
 */
package live.hms.video.utils

import com.google.gson.JsonObject

internal inline fun <reified T> T.toJson(): String {
    return GsonUtils.gson.toJson(this)
}

internal inline fun <reified T> T.toJsonObject(): JsonObject {
    return GsonUtils.gson.toJsonTree(this).asJsonObject
}
