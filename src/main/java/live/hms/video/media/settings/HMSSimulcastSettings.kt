/*
 * Holds bitrate and frame rate for three simulcast layers, filled through a Builder that accepts
 * either no layers or all three.
 */
package live.hms.video.media.settings

/**
 * Represents simulcast video layer details
 */
class HMSSimulcastSettings private constructor (
    val low: Item,
    val medium: Item,
    val high: Item
) {
    data class Item(val bitrate: Int, val frameRate: Int)

    class Builder {
        private var low: Item? = null
        private var medium: Item? = null
        private var high: Item? = null

        fun low(low: Item): Builder { this.low = low; return this }
        fun medium(medium: Item): Builder { this.medium = medium; return this }
        fun high(high: Item): Builder {  this.high = high; return this }

        fun build(): HMSSimulcastSettings {
            // Copying the nullable vars into local vals lets Kotlin smart-cast them to non-null
            // for the constructor call below.
            val low = low
            // With nothing set, the layers fall back to the bitrate and frame rate of the QVGA,
            // VGA and SHD presets.
            if(low == null && medium == null && high == null) return HMSSimulcastSettings(
                Item(
                    DefaultVideoSettings.QVGA.maxBitRate,
                    DefaultVideoSettings.QVGA.maxFrameRate,
                ),
                Item(
                    DefaultVideoSettings.VGA.maxBitRate,
                    DefaultVideoSettings.VGA.maxFrameRate,
                ),
                Item(
                    DefaultVideoSettings.SHD.maxBitRate,
                    DefaultVideoSettings.SHD.maxFrameRate,
                )
            )

            val medium = medium
            val high = high

            if(low != null && medium != null && high != null) return HMSSimulcastSettings(
                    low,
                    medium,
                    high
                )

            // Any partial set ends here, for example low and high without medium.
            throw  IllegalStateException("Expected all low, medium and high settings to be defined")
        }
    }
}
