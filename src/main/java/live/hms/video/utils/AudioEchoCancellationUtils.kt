/*
 * Queries the device's audio effects once and caches them, then checks whether an effect type's
 * first implementation is not a blocklisted one.
 */
package live.hms.video.utils

import android.media.audiofx.AudioEffect

import java.util.UUID

class AudioEchoCancellationUtils {
    companion object {
        private var cachedEffects: Array<AudioEffect.Descriptor>? = null
        val AOSP_ACOUSTIC_ECHO_CANCELER
        = UUID.fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b")

        private fun getAvailableEffects(): Array<AudioEffect.Descriptor>? {
            // A null query result is not cached, so the query repeats on the next call.
            if (cachedEffects != null) return cachedEffects

            cachedEffects = AudioEffect.queryEffects()
            return cachedEffects
        }

        /**
         * Returns true if the first effect of [effectType] found is not the
         * [blockListedUuid] implementation.
         */
        fun isEffectTypeAvailable(effectType: UUID, blockListedUuid: UUID): Boolean {
            // If the effect list is null, the elvis branch returns false.
            getAvailableEffects()?.forEach {
                if (it.type == effectType) {
                    // Only the first descriptor of the matching type decides the result, and later
                    // ones are ignored.
                    return it.uuid != blockListedUuid
                }
            } ?: return false

            // Reached when no descriptor has the requested type.
            return false
        }
    }
}
