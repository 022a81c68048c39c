package live.hms.video.unit

import android.util.Base64
import live.hms.video.error.HMSException
import live.hms.video.utils.AuthTokenUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The token's payload gives the local peer its room, user id and role before anything is sent. */
@RunWith(RobolectricTestRunner::class)
class AuthTokenUtilsTest {
    // A JWT's parts are base64url.
    private fun encode(text: String) = Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    @Test
    fun onlyAJwtWithAJsonPayloadIsRead() {
        val payload = encode("""{"room_id":"r","user_id":"u?>~","role":"host"}""")
        assertEquals(AuthTokenUtils.AuthToken("r", "u?>~", "host"), AuthTokenUtils.getJWTPayload("h.$payload.s"))
        listOf("", "h.$payload", "h.%%%.s", "h.${encode("not json")}.s").forEach { token ->
            assertEquals(token, 2004, assertThrows(HMSException::class.java) { AuthTokenUtils.getJWTPayload(token) }.code)
        }
    }
}
