/*
 * Holds whether HLS streaming is running and its variants, which may be null.
 */
package live.hms.video.sdk.models

import java.util.ArrayList

data class HMSHLSStreamingState(
    val running: Boolean,
    val variants: ArrayList<HMSHLSVariant>?
)
