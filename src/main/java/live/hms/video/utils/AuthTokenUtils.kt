/*
 * Decodes a JWT's middle segment into room, user and role fields. Every format or parse problem
 * becomes an InvalidTokenFormat error for the INIT action, so callers handle one error type.
 */
package live.hms.video.utils

import android.util.Base64

import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName

import java.nio.charset.StandardCharsets

import live.hms.video.error.ErrorFactory

object AuthTokenUtils {

    private const val TAG = "AuthTokenUtils"

    fun getJWTPayload(token: String): AuthToken {
        HMSLogger.d(TAG, "getJWTPayload")
        if (token.isEmpty())
            throw ErrorFactory.InitAPIErrors.InvalidTokenFormat(
                ErrorFactory.Action.INIT,
                "Token cannot be an empty string"
            )
        val jwtFields: List<String> = token.split(".")
        // Exactly three dot-separated parts are required. For example, "a.b" splits into two parts
        // and is rejected here.
        if (jwtFields.size != 3)
            throw ErrorFactory.InitAPIErrors.InvalidTokenFormat(
                ErrorFactory.Action.INIT,
                "Expected 3 '.' separate fields - header, payload and signature respectively"
            )

        try {
            // Only the payload segment is decoded, as URL-safe Base64 into UTF-8 text. The header
            // and signature are not read.
            val jwtPayload: String =
                String(Base64.decode(jwtFields[1], Base64.URL_SAFE), StandardCharsets.UTF_8)
            return GsonUtils.gson.fromJson(jwtPayload, AuthToken::class.java)
        } catch (e: JsonSyntaxException) {
            // A payload that is not valid JSON is reported with this fixed message.
            HMSLogger.e(TAG, "Error parsing json", e)
            throw ErrorFactory.InitAPIErrors.InvalidTokenFormat(
                ErrorFactory.Action.INIT,
                "Token is missing room id"
            )
        } catch (e: Exception) {
            // Other failures, such as invalid Base64 input, keep their own message, or an empty
            // one if it is null.
            HMSLogger.e(TAG, "Error not parsing json", e)
            throw ErrorFactory.InitAPIErrors.InvalidTokenFormat(
                ErrorFactory.Action.INIT,
                e.message ?: ""
            )
        }
    }

    /**
     * Gson fills these fields from the payload keys named in SerializedName.
     */
    data class AuthToken(
        @SerializedName("room_id")
        val roomId:String,
        @SerializedName("user_id")
        val userId:String,
        @SerializedName("role")
        val role:String
    )
}
