package live.hms.video.error

/*
 * Error Code Standards
 *
 *  #1000 - Web Socket Connection related errors
 *  #2000 - Init API related errors
 *  #3000 - Local Track related Errors
 *  #4000 - WebRTC
 *  #5000 - Signal Methods
 *  #6000 - Generic
 *
 *
 */
object ErrorCodes {


    /**
     * Each group keeps its codes inside the thousand block listed above. 1001 and 1002 are not
     * used here.
     */
    object WebSocketConnectionErrors {

        // code 1000 When the web socket fails to connection for some other reason... generic failure in connect
        const val cGenericConnect = 1000

        //code 1003 - when web socket connection is lost
        const val cWebSocketConnectionLost = 1003

    }

    /**
     * cServerErrors also exists in WebsocketMethodErrors with the value 5000, so always refer to
     * it by its qualified name. cHTTPError falls outside the 2000–2004 run.
     */
    object InitAPIErrors {
        // code 2000 Generic Errors from Init API
        const val cServerErrors = 2000

        // code 2001 when API call fails due to internet connectivity issues
        const val cConnectionLost = 2001

        // code 2002 endpoint url invalid
        const val cInvalidEndpointURL = 2002

        // code 2003 when API call fails because there's no proper way to reach an
        // endpoint like remote down
        const val cEndpointUnreachable = 2003

        const val cInvalidTokenFormat = 2004

        // code 2400 when api call fails due to HTTP error
        const val cHTTPError = 2400
    }

    /**
     * 3002 and 3003 are not assigned in this block.
     */
    object TracksErrors {
        // Generic Track Errors
        const val cGenericTrack = 3000

        // Camera is in use probably
        const val cCantAccessCaptureDevice = 3001

        // LocalTrackFactory: PeerConnectionFactory is Disposed
        const val cPeerConnectionFactoryDisposed = 3004

        // failed to return any track
        const val cNothingToReturn = 3005

        const val cInvalidVideoSettings = 3006

        const val cCodecChangeNotPermitted = 3007
    }

    /**
     * This block starts at 4001; 4000 is not assigned.
     */
    object WebrtcErrors {

        // code 4001 When create offer fails
        const val cCreateOfferFailed = 4001

        // code 4002 When create answer fails
        const val cCreateAnswerFailed = 4002

        // code 4003 Set local description
        const val cSetLocalDescriptionFailed = 4003

        // code 4004 Set Remote Description failed
        const val cSetRemoteDescriptionFailed = 4004

        //Generic ICE errors (ICE Connection State = FAILED)
        const val cICEFailure = 4005
    }

    /**
     * This is the 5000 "Signal Methods" block from the table above.
     */
    object WebsocketMethodErrors {

        // code 5000 when Server reports an error while executing a web socket method
        const val cServerErrors = 5000

        // code 5001 when user is trying to send a web socket request when already already joined
        const val cAlreadyJoined = 5001

    }

    /**
     * These codes run in order from 6000 to 6007. A new generic code should take 6008.
     */
    object GenericErrors {
        // code 6000 - Not connected to WS
        const val cNotConnected = 6000
        const val cSignalling = 6001
        const val cUnknown = 6002 // Normally never thrown but you never know
        const val cNotReady = 6003

        // failed to parse JSON
        const val cJsonParsingFailed = 6004

        // track metadata missing in request.metadata.state object,
        // peer_id, name etc params not available in new peer join event request
        const val cTrackMetadataMissing = 6005

        // can't find appropriate rtcTrack in rtcTrackEvent or SDP
        const val cRTCTrackMissing = 6006

        // peer metadata is missing when subscribing for tracks
        const val cPeerMetadataMissing = 6007



    }
}
