/*
 * Gson-mapped JSON-RPC error body carrying a numeric code and a message.
 */
package live.hms.video.signal.jsonrpc.models

import com.google.gson.annotations.SerializedName

internal data
class JsonRpcError(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String,
)
