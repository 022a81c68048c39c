// Stand-in for the room server (init service, token service as the sign-in stand-in, and the
// JSON-RPC signalling server), which cannot be had here. This file: the auth tokens, HS256 JWTs
// signed with the server's secret setting, so a restarted server accepts the tokens it minted.
package roomserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** What a valid token says: the room, the user and the role the user joins with. */
data class Claims(val roomId: String, val userId: String, val role: String)

class TokenError(message: String) : Exception(message)

class Tokens(secret: String, private val ttlSeconds: Long = 24 * 3600) {
    private val secret = secret.toByteArray(Charsets.UTF_8)
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    fun mint(roomId: String, userId: String, role: String): String {
        val now = System.currentTimeMillis() / 1000
        val header = JsonObject().apply { addProperty("alg", "HS256"); addProperty("typ", "JWT") }
        val payload = JsonObject().apply {
            addProperty("room_id", roomId)
            addProperty("user_id", userId)
            addProperty("role", role)
            addProperty("iat", now)
            addProperty("exp", now + ttlSeconds)
        }
        val signingInput = encode(header.toString()) + "." + encode(payload.toString())
        return signingInput + "." + encoder.encodeToString(sign(signingInput))
    }

    /** Checks form, signature and expiry; throws [TokenError] saying what is wrong. */
    fun verify(token: String?): Claims {
        if (token.isNullOrBlank()) throw TokenError("token missing")
        val parts = token.split(".")
        if (parts.size != 3) throw TokenError("token is not a JWT")
        val (header, payload) = try {
            json(parts[0]) to json(parts[1])
        } catch (e: Exception) {
            throw TokenError("token is malformed")
        }
        if (header.get("alg")?.asString != "HS256") throw TokenError("token algorithm must be HS256")
        val signature = try { decoder.decode(parts[2]) } catch (e: IllegalArgumentException) {
            throw TokenError("token signature is malformed")
        }
        if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) {
            throw TokenError("token signature is invalid")
        }
        val exp = payload.get("exp")?.asLong ?: throw TokenError("token has no exp")
        if (exp <= System.currentTimeMillis() / 1000) throw TokenError("token expired")
        fun claim(name: String) = payload.get(name)?.takeIf { it.isJsonPrimitive }?.asString
            ?: throw TokenError("token has no $name")
        return Claims(claim("room_id"), claim("user_id"), claim("role"))
    }

    private fun encode(text: String) = encoder.encodeToString(text.toByteArray(Charsets.UTF_8))

    private fun json(part: String): JsonObject =
        JsonParser.parseString(String(decoder.decode(part), Charsets.UTF_8)).asJsonObject

    private fun sign(input: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(secret, "HmacSHA256"))
            doFinal(input.toByteArray(Charsets.UTF_8))
        }
}
