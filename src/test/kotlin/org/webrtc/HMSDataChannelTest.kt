package org.webrtc

import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import live.hms.video.connection.HMSDataChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In this package to reach the stand-in channel's constructor and its opening. */
@RunWith(RobolectricTestRunner::class)
class HMSDataChannelTest {

    @Test
    fun aChannelThatOpensRightAfterItsStateIsReadStillSends() = runBlocking {
        // The signaling thread opens the channel just after the wrapper reads it as CONNECTING.
        val channel = object : DataChannel(Executor { it.run() }, "ion-sfu", 0, State.CONNECTING) {
            override fun state(): State = super.state().also { if (it == State.CONNECTING) open() }
        }
        val api = HMSDataChannel(channel, object : HMSDataChannel.Observer { override fun onMessage(message: String) {} })
        withTimeout(2_000) { api.send("{}") }
    }
}
