/*
 * Gson-mapped JSON-RPC 2.0 response that pairs a request id with its result element and its error
 * object.
 */
package live.hms.video.signal.jsonrpc.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

internal data
class JsonRpcResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("result")
    val result: JsonElement,
    @SerializedName("error")
    val error: JsonRpcError,
) {
    @SerializedName("jsonrpc")
    val version = "2.0"
}
