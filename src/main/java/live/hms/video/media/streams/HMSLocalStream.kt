/*
 * A local stream whose id defaults to a fresh IdHelper stream id.
 */
package live.hms.video.media.streams

import live.hms.video.utils.IdHelper

class HMSLocalStream(id: String = IdHelper.makeStreamId()) : HMSMediaStream(id)
