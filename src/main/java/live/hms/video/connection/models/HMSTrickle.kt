package live.hms.video.connection.models

/**
 * The trickle model
 * Contains
 *      candidate: [HMSIceCandidate] for a connection
 *      role: [HMSConnectionRole]
 */
internal data class HMSTrickle(
    val candidate: HMSIceCandidate,
    val role: HMSConnectionRole
)
