/*
 * Builds outgoing JSON-RPC 2.0 request strings by adding each property to a JsonObject by hand,
 * not by serializing the class through its Gson annotations. toJson leaves out a blank id, and the
 * companion make builds a message with no id from a raw JsonElement.
 */
package live.hms.video.signal.jsonrpc.models

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import live.hms.video.signal.HMSSignalMethod
import live.hms.video.utils.toJson
import live.hms.video.utils.toJsonObject

internal data
class JsonRpcRequest(
    @SerializedName("id")
    val id: String,
    @SerializedName("method")
    val method: String,
    @SerializedName("params")
    val params: HMSParams
) {

    @SerializedName("jsonrpc")
    val version = "2.0"

    /**
     * Leaves the id empty, so toJson sends no id field for this request.
     */
    constructor (method : HMSSignalMethod, params: HMSParams):this("", method.toString(), params)
    constructor (id: String, method: HMSSignalMethod, params: HMSParams):this(id, method.toString(), params)

    fun toJson(): String {
        val jsonObject = JsonObject()
        
        // A whitespace-only id counts as blank too, so an id of " " is dropped.
        if (id.isNotBlank()) {
            jsonObject.addProperty("id", id)
        }
        jsonObject.addProperty("method", method)
        jsonObject.add("params", params.toJsonObject())
        jsonObject.addProperty("jsonrpc", "2.0")
        
        return jsonObject.toJson()
    }
    
    companion object {
        /**
         * Takes params that are already a JsonElement, so no HMSParams conversion is done.
         */
        fun make(method: String, params: JsonElement): String {
            val jsonObject = JsonObject()
            jsonObject.addProperty("method", method)
            jsonObject.add("params", params)
            jsonObject.addProperty("jsonrpc", "2.0")
            
            return jsonObject.toJson()
        }
    }
}
