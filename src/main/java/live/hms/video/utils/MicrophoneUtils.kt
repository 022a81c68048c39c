package live.hms.video.utils

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/**
 * Utility to check if microphone is present
 */
class MicrophoneUtils {
    companion object {
        /**
         * Tries to start a recording from the microphone; returns false if that fails.
         */
        fun isMicrophoneAccessAvailable(context: Context): Boolean {
            // Any exception while setting up, preparing or starting the recorder counts as
            // unavailable.
            val recorder = MediaRecorder()

            val available = try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT)
                recorder.setOutputFile(
                    File(context.cacheDir, "MediaUtil#micAvailTestFile").absolutePath
                )

                recorder.prepare()
                recorder.start()
                true
            } catch (exception: Exception) {
                false
            }
            // Runs on both the success and the failure path, freeing the recorder and the
            // microphone before returning.
            recorder.release()
            return available
        }
    }
}
