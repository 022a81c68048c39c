/*
 * Fetches the room's InitConfig for an auth token with one authorized GET, bridging OkHttp's
 * callback API into a suspending call. Network failures map to EndpointUnreachable or
 * ConnectionLost. Non-2xx statuses map to ServerErrors or HTTPError. A successful body lacking the
 * endpoint or ICE servers becomes ServerErrors, and otherwise Gson binds the parsed JSON.
 */
package live.hms.video.signal.init

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.factories.OkHttpFactory
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response

/**
 * The init call: turns an auth token into the room's [InitConfig] with an HTTP GET of the init
 * endpoint. Every failure is thrown as an HMSException from ErrorFactory.InitAPIErrors.
 */
internal object InitService {
    private const val TAG = "InitService"

    /**
     * Suspends until the init endpoint answers; the request runs on OkHttp's threads, so the
     * caller's thread is never blocked.
     */
    @Throws(HMSException::class)
    suspend fun fetchInitConfig(token: String, initEndpoint: String): InitConfig {
        // toHttpUrlOrNull returns null for text that OkHttp cannot parse as an http or https URL,
        // so the error is raised before any request is made.
        val url = initEndpoint.toHttpUrlOrNull()
            ?: throw ErrorFactory.InitAPIErrors.InvalidEndpointURL(
                ErrorFactory.Action.INIT,
                "Cannot parse init endpoint `$initEndpoint`"
            )

        // The token is sent as a Bearer credential in the Authorization header.
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("User-Agent", HMSUtils.getUserAgent())
            .get()
            .build()

        HMSLogger.d(TAG, "fetchInitConfig: GET $url")

        return suspendCancellableCoroutine { continuation ->
            val call = OkHttpFactory.client.newCall(request)
            // Cancelling the coroutine cancels the OkHttp call. A resume that arrives after the
            // continuation was cancelled is ignored by the coroutine library.
            continuation.invokeOnCancellation { call.cancel() }

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    HMSLogger.e(TAG, "fetchInitConfig: request to $url failed", e)
                    // Failing to resolve, connect to or route to the host means the endpoint was
                    // unreachable. Any other IOException, such as a timeout or a reset, counts as
                    // a lost connection.
                    val error = when (e) {
                        is UnknownHostException,
                        is ConnectException,
                        is NoRouteToHostException -> ErrorFactory.InitAPIErrors.EndpointUnreachable(
                            ErrorFactory.Action.INIT,
                            e.message ?: "Cannot reach $url",
                            e
                        )
                        else -> ErrorFactory.InitAPIErrors.ConnectionLost(
                            ErrorFactory.Action.INIT,
                            e.message ?: "Request to $url failed",
                            e
                        )
                    }
                    continuation.resumeWithException(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        continuation.resume(parse(response))
                    } catch (e: HMSException) {
                        continuation.resumeWithException(e)
                    } catch (e: IOException) {
                        // Reading the body failed half way.
                        continuation.resumeWithException(
                            ErrorFactory.InitAPIErrors.ConnectionLost(
                                ErrorFactory.Action.INIT,
                                e.message ?: "Reading the init response failed",
                                e
                            )
                        )
                    }
                }
            })
        }
    }

    private fun parse(response: Response): InitConfig {
        // use closes the response and its body on every path, including the throws below.
        response.use {
            // A missing body becomes empty text, and json then ends up null.
            val body = it.body?.string().orEmpty()
            HMSLogger.d(TAG, "parse: [code=${it.code}] body=$body")

            // The body is parsed before the status check so that error responses can supply their
            // own code and message. A body that is not a JSON object gives null.
            val json: JsonObject? = try {
                JsonParser.parseString(body).takeIf { element -> element.isJsonObject }?.asJsonObject
            } catch (e: Exception) {
                null
            }

            if (!it.isSuccessful) {
                // A code and message from the JSON body take precedence over the HTTP status and
                // reason phrase. For example, a 403 whose body carries code 1234 reports 1234.
                val code = json?.get("code")?.takeIf { element -> element.isJsonPrimitive }?.asInt ?: it.code
                val message = json?.get("message")?.takeIf { element -> element.isJsonPrimitive }?.asString
                    ?: it.message
                // The HTTP status alone picks the type. A status of 500 or above becomes
                // ServerErrors and drops the code, while anything lower becomes HTTPError and
                // keeps it.
                throw if (it.code >= 500) {
                    ErrorFactory.InitAPIErrors.ServerErrors(ErrorFactory.Action.INIT, message)
                } else {
                    ErrorFactory.InitAPIErrors.HTTPError(code, ErrorFactory.Action.INIT, message)
                }
            }

            // Gson leaves fields missing from the JSON null, so they are checked before binding.
            val rtcConfig = json?.get("rtcConfig")?.takeIf { element -> element.isJsonObject }?.asJsonObject
            // A successful response without either field fails here as ServerErrors, with the
            // whole body in the message.
            if (json?.get("endpoint")?.isJsonPrimitive != true || rtcConfig?.get("iceServers")?.isJsonArray != true) {
                throw ErrorFactory.InitAPIErrors.ServerErrors(
                    ErrorFactory.Action.INIT,
                    "Init response has no endpoint or rtcConfig.iceServers: $body"
                )
            }
            // Gson binds the tree that is already parsed, so the body is not read a second time.
            return GsonUtils.gson.fromJson(json, InitConfig::class.java)
        }
    }
}
