/*
 * Holds audio focus from start to stop and routes the call's output between those calls. start
 * saves the audio mode and speakerphone state once, while focus is not yet held, and stop writes
 * them back; hasFocus links the two, so a repeated start only picks the output again. Focus
 * changes from Android pass through focusChangeListener, which maps them to AudioChangeEvent and
 * hands them to every callback. stop also clears the callbacks, so they must be added again before
 * the next start. start and stop are synchronized on the instance.
 */
package live.hms.video.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import java.util.concurrent.CopyOnWriteArrayList
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.utils.HMSLogger

/**
 * Holds audio focus for the call and routes its audio to the best output Android reports.
 * Every focus change is passed on to the registered [AudioManagerFocusChangeCallbacks].
 */
class HMSAudioManager(
    context: Context,
    private val analyticsEventsService: AnalyticsEventsService
) {
    /**
     * The audio outputs a call can be routed to.
     */
    enum class AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        /**
         * Picked when none of the outputs Android reports maps to one of the other values.
         */
        NONE
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * A copy-on-write list lets callbacks be added or removed while the focus listener is
     * iterating over them.
     */
    private val focusChangeCallbacks = CopyOnWriteArrayList<AudioManagerFocusChangeCallbacks>()

    /**
     * Set only on API 26 and above, and its presence decides which abandon call is used.
     */
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Becomes true once focus has been requested, whatever the result, and false once focus is
     * abandoned.
     */
    private var hasFocus = false

    /**
     * Captured in start before the switch to communication mode and restored in stop.
     */
    private var savedAudioMode = AudioManager.MODE_NORMAL
    private var savedIsSpeakerPhoneOn = false


    /**
     * Only GAIN and LOSS_TRANSIENT map to plain events; the other known codes map to DEBUG_
     * events, and any other code maps to DEBUG_INVALID.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        val event = when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> AudioChangeEvent.AUDIOFOCUS_GAIN
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> AudioChangeEvent.AUDIOFOCUS_LOSS_TRANSIENT
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> AudioChangeEvent.DEBUG_AUDIOFOCUS_GAIN_TRANSIENT
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> AudioChangeEvent.DEBUG_AUDIOFOCUS_GAIN_EXCLUSIVE
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> AudioChangeEvent.DEBUG_AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            AudioManager.AUDIOFOCUS_LOSS -> AudioChangeEvent.DEBUG_AUDIOFOCUS_LOSS
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> AudioChangeEvent.DEBUG_AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
            else -> AudioChangeEvent.DEBUG_INVALID
        }
        HMSLogger.d(TAG, "onAudioFocusChange: $focusChange -> $event")
        focusChangeCallbacks.forEach { it.onAudioFocusChange(event) }
    }

    fun addAudioFocusChangeCallback(callback: AudioManagerFocusChangeCallbacks) {
        focusChangeCallbacks.add(callback)
    }

    fun removeAudioFocusChangeCallback(callback: AudioManagerFocusChangeCallbacks) {
        focusChangeCallbacks.remove(callback)
    }

    /**
     * Takes audio focus, puts the device in communication mode, picks the output (Bluetooth, then
     * a wired headset, then the speaker, then the earpiece) and reports the pick and every
     * available output to [callback].
     */
    @Suppress("DEPRECATION")
    @Synchronized
    fun start(callback: (selectedDevice: AudioDevice, availableDevices: Set<AudioDevice>) -> Unit) {
        // Without this check, a second start would save MODE_IN_COMMUNICATION as the mode that
        // stop restores.
        if (!hasFocus) {
            requestAudioFocus()
            savedAudioMode = audioManager.mode
            savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }

        // Output types without a mapping are dropped, and the set merges duplicates; for example,
        // SCO and A2DP both become a single BLUETOOTH.
        val availableAudioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .mapNotNull { toAudioDevice(it.type) }
            .toSet()
        // The first available output in this order wins. For example, {SPEAKER_PHONE,
        // WIRED_HEADSET, EARPIECE} gives WIRED_HEADSET.
        val selectedAudioDevice = listOf(
            AudioDevice.BLUETOOTH,
            AudioDevice.WIRED_HEADSET,
            AudioDevice.SPEAKER_PHONE,
            AudioDevice.EARPIECE
        ).firstOrNull { it in availableAudioDevices } ?: AudioDevice.NONE
        // Any pick other than the speaker turns the speakerphone off.
        audioManager.isSpeakerphoneOn = selectedAudioDevice == AudioDevice.SPEAKER_PHONE

        HMSLogger.d(TAG, "start: selected $selectedAudioDevice of $availableAudioDevices")
        // This event is flushed at once, whereas the focus event in requestAudioFocus is only
        // queued.
        analyticsEventsService.queue(AnalyticsEventFactory.selectedAudioDevice(selectedAudioDevice)).flush()
        callback(selectedAudioDevice, availableAudioDevices)
    }

    /**
     * Gives audio focus back and restores the audio mode and speaker state found at [start].
     */
    @Suppress("DEPRECATION")
    @Synchronized
    fun stop() {
        // A stop without an earlier start restores nothing but still clears the callbacks.
        if (hasFocus) {
            abandonAudioFocus()
            audioManager.isSpeakerphoneOn = savedIsSpeakerPhoneOn
            audioManager.mode = savedAudioMode
        }
        focusChangeCallbacks.clear()
        HMSLogger.d(TAG, "stop")
    }

    private fun requestAudioFocus() {
        // Below API 26 the AudioFocusRequest API is unavailable, so focus is requested by stream
        // type.
        val legacyFocus = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        val result = if (legacyFocus) {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                focusChangeListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN
            )
        } else {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build()
            // Kept so that abandonAudioFocus releases the same request object.
            focusRequest = request
            audioManager.requestAudioFocus(request)
        }
        hasFocus = true
        // The grant result is only logged; it does not change any state.
        HMSLogger.d(TAG, "requestAudioFocus: granted=${result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED}")
        analyticsEventsService.queue(
            AnalyticsEventFactory.audioFocusStarted(System.currentTimeMillis(), legacyFocus)
        )
    }

    private fun abandonAudioFocus() {
        val request = focusRequest
        if (request != null) {
            audioManager.abandonAudioFocusRequest(request)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusChangeListener)
        }
        focusRequest = null
        hasFocus = false
    }

    /**
     * Output types not listed here, such as HDMI, give null.
     */
    private fun toAudioDevice(type: Int): AudioDevice? = when (type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET -> AudioDevice.BLUETOOTH
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET -> AudioDevice.WIRED_HEADSET
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDevice.SPEAKER_PHONE
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDevice.EARPIECE
        else -> null
    }

    companion object {
        private const val TAG = "HMSAudioManager"
    }
}
