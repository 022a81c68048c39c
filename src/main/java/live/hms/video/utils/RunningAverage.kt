/*
 * Sums Long samples and counts them, then returns their mean rounded down. For example, 3 and 4
 * give 3.0, and no samples give 0.0.
 */
package live.hms.video.utils

import kotlin.math.floor

class RunningAverage {
    companion object {
        const val TAG = "RunningAverage"
    }

    private var total: Long = 0L
    private var count: Long = 0L

    fun add(value: Long) {
        count++
        total += value
    }

    fun getAvg(): Double {
        if (count == 0L) {
            return 0.0
        }
        return floor(total.toDouble() / count)
    }

    fun reset() {
        total = 0L
        count = 0L
    }
}
