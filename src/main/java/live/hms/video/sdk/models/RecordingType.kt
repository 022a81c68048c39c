package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

// Recording types of the SFU Recording (Server Side Recording)
enum class RecordingType {

    // SFU recording
    @SerializedName("sfu") SFU,

    // Browser recording
    @SerializedName("Browser") BROWSER
}
