/*
 * Builds HMSException values for the failures the SDK reports, grouped into nested objects by
 * area: WebSocket connection, init API, tracks, WebRTC negotiation, WebSocket methods, generic and
 * media plugin errors. Each factory pairs a numeric code with a fixed name, the caller's Action
 * and the cause details, then returns the exception without throwing it. Most codes come from
 * ErrorCodes, and a few are literal numbers. A fixed text goes into the exception's description,
 * while the caller's description argument is passed on as its message; some factories splice an
 * argument into the fixed text by replacing a {placeholder}. The factories keep no state, so their
 * order of calls does not matter.
 */
package live.hms.video.error

import java.util.HashMap

/**
 * Stateless singleton whose nested objects only group the factory functions, so call sites read as
 * ErrorFactory.TracksErrors.GenericTrack(...) and the like.
 */
object ErrorFactory {

    /**
     * Step during which an error arose. Every factory outside MediaPluginErrors takes one and
     * stores action.toString(), which for an enum is the constant's name, e.g. PUBLISH gives
     * "PUBLISH".
     */
    enum class Action {
        /**
         * Default action of GenericErrors.CannotSendMessage, for callers with no specific step to
         * report.
         */
        NONE,
        /**
         * Renaming a constant changes the action string of every exception built with it, and also
         * the bracketed prefix that WebrtcErrors, WebsocketMethodErrors.ServerErrors and
         * GenericErrors.Signalling write into their descriptions.
         */
        TRACK,
        INIT,
        PUBLISH,
        JOIN,
        PREVIEW,
        SUBSCRIBE,
        DATA_CHANNEL_SEND
    }

    /**
     * Errors about the WebSocket connection itself, not about a method sent over it.
     */
    object WebSocketConnectionErrors {
        /**
         * A new empty params map is made on each call, because Kotlin evaluates default arguments
         * per call, so exceptions built without params never share one map. e is the underlying
         * cause, handed on as nativeError.
         */
        fun GenericConnect(
            action: Action,
            description: String = "",
            e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // The caller's description becomes message, while description stays "Something went
            // wrong" whatever the cause.
            return HMSException(
                code = ErrorCodes.WebSocketConnectionErrors.cGenericConnect,
                name = "GenericConnect",
                action = action.toString(),
                description = "Something went wrong",
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun WebSocketConnectionLost(
            action: Action,
            description: String = "",
            e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // The fixed description ends in a trailing space, which is kept in the exception as
            // written.
            return HMSException(
                code = ErrorCodes.WebSocketConnectionErrors.cWebSocketConnectionLost,
                name = "WebSocketConnectionLost",
                action = action.toString(),
                description = "Network connection lost ",
                message = description,
                nativeError = e,
                params = params
            )
        }
    }

    /**
     * Errors from the init API request, told apart by code and by the fixed text, several of which
     * start with "[INIT]".
     */
    object InitAPIErrors {
        fun ServerErrors(
            action: Action,
            description: String = "",
            e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // Only code, name and fixed text differ from ConnectionLost below; the other fields
            // are wired the same way.
            return HMSException(
                code = ErrorCodes.InitAPIErrors.cServerErrors,
                name = "ServerErrors",
                action = action.toString(),
                description = "[INIT]: Server error",
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun ConnectionLost(
            action: Action,
            description: String = "",
            e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            return HMSException(
                code = ErrorCodes.InitAPIErrors.cConnectionLost,
                name = "ConnectionLost",
                action = action.toString(),
                description = "[INIT]: Network error",
                message = description,
                nativeError = e,
                params = params
            )
        }

        /**
         * Takes no URL argument, so a caller wanting the bad endpoint recorded must put it in
         * description or params.
         */
        fun InvalidEndpointURL(
            action: Action,
            description: String = "",
            e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            return HMSException(
                code = ErrorCodes.InitAPIErrors.cInvalidEndpointURL,
                name = "InvalidEndpointURL",
                action = action.toString(),
                description = "Endpoint URL is invalid",
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun EndpointUnreachable(
            action: Action,
            description: String = "",
            e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            return HMSException(
                code = ErrorCodes.InitAPIErrors.cEndpointUnreachable,
                name = "EndpointUnreachable",
                action = action.toString(),
                description = "Endpoint is not reachable.",
                message = description,
                nativeError = e,
                params = params
            )
        }

        /**
         * The token itself is not taken; any parser error should go in e so that it is kept as
         * nativeError.
         */
        fun InvalidTokenFormat(
            action: Action,
            description: String = "",
            e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            return HMSException(
                code = ErrorCodes.InitAPIErrors.cInvalidTokenFormat,
                name = "InvalidTokenFormat",
                action = action.toString(),
                description = "Token is not in proper JWT format",
                message = description,
                nativeError = e,
                params = params
            )
        }

        /**
         * The code comes from the caller instead of ErrorCodes, and code is the first positional
         * parameter, ahead of action.
         */
        fun HTTPError(
            code: Int,
            action: Action,
            description: String = "",
            e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // The description is "Bad Request" for every code, so HTTPError(500, Action.INIT)
            // still reads "Bad Request" with code 500, and the real detail has to come through the
            // caller's description.
            return HMSException(
                code = code,
                name = "HTTPError",
                action = action.toString(),
                description = "Bad Request",
                message = description,
                nativeError = e,
                params = params
            )
        }
    }

    /**
     * Track errors. GenericTrack, CantAccessCaptureDevice and PeerConnectionFactoryDisposed fix a
     * "[PUBLISH]" prefix whatever action is passed, unlike WebrtcErrors, which splice in the
     * actual action.
     */
    object TracksErrors {
        fun GenericTrack(
            action: Action,
            description: String = "",
            e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            return HMSException(
                code = ErrorCodes.TracksErrors.cGenericTrack,
                name = "GenericTrack",
                action = action.toString(),
                description = "[PUBLISH]: Something went wrong",
                message = description,
                nativeError = e,
                params = params
            )
        }

        /**
         * deviceInfo is required and spliced into the text. This is the only factory in the
         * document whose caller chooses isTerminal, which defaults to false here.
         */
        fun CantAccessCaptureDevice(
            action: Action,
            deviceInfo: String,
            description: String = "",
            isTerminal: Boolean = false, e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // With deviceInfo "camera" the description reads "[PUBLISH]: No permission to access
            // capture device - camera".
            return HMSException(
                code = ErrorCodes.TracksErrors.cCantAccessCaptureDevice,
                name = "CantAccessCaptureDevice",
                action = action.toString(),
                description = "[PUBLISH]: No permission to access capture device - {device_type}".replace("{device_type}", deviceInfo),
                message = description,
                nativeError = e,
                isTerminal = isTerminal,
                params = params
            )
        }

        fun PeerConnectionFactoryDisposed(
            action: Action,
            description: String = "",
            e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // isTerminal is set to false explicitly rather than left to HMSException's own
            // default.
            return HMSException(
                code = ErrorCodes.TracksErrors.cPeerConnectionFactoryDisposed,
                name = "PeerConnectionFactoryDisposed",
                action = action.toString(),
                description = "[PUBLISH]: Peer Connection Factory Disposed",
                message = description,
                nativeError = e,
                isTerminal = false,
                params = params
            )
        }

        /**
         * For a capture request that selected neither audio nor video, per the fixed text.
         */
        fun NothingToReturn(
            action: Action,
            description: String = "", e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            return HMSException(
                code = ErrorCodes.TracksErrors.cNothingToReturn,
                name = "NothingToReturn",
                action = action.toString(),
                description = "There is no media to return. Please select either video or audio or both.",
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun InvalidVideoSettings(
            action: Action,
            description: String = "",
            e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // The fixed text names simulcast without video settings as the cause; the check that
            // detects it is made by the caller.
            return HMSException(
                code = ErrorCodes.TracksErrors.cInvalidVideoSettings,
                name = "InvalidVideoSettings",
                action = action.toString(),
                description = "Cannot enable simulcast when no video settings are provided",
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun CodecChangeNotPermitted(
            action: Action,
            description: String = "", e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // Fixed text only; the old and new codecs are not recorded unless the caller adds them
            // to description or params.
            return HMSException(
                code = ErrorCodes.TracksErrors.cCodecChangeNotPermitted,
                name = "CodecChangeNotPermitted",
                action = action.toString(),
                description = "Codec can't be changed mid call.",
                message = description,
                nativeError = e,
                params = params
            )
        }
        fun MicCaptureFailed(
            action: Action,
            description: String = "", e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // The code is the literal 3011 rather than an ErrorCodes constant, and the name
            // contains spaces, unlike the other names here, so matching on name must use this
            // exact text.
            return HMSException(
                code = 3011,
                name = "Mic Capture Failed",
                action = action.toString(),
                description = "Mic Capture Failed",
                message = description,
                nativeError = e,
                params = params
            )
        }

    }

    /**
     * Errors from SDP offer/answer negotiation and ICE. Each fixed description starts with the
     * action in brackets, built by replacing "{action}".
     */
    object WebrtcErrors {

        fun CreateOfferFailed(
            action: Action,
            description: String = "",
            e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // With Action.PUBLISH the description becomes "[PUBLISH]: Failed to create offer. ",
            // trailing space included.
            return HMSException(
                code = ErrorCodes.WebrtcErrors.cCreateOfferFailed,
                name = "CreateOfferFailed",
                action = action.toString(),
                description = "[{action}]: Failed to create offer. ".replace("{action}", action.toString()),
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun CreateAnswerFailed(
            action: Action,
            description: String = "", e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            return HMSException(
                code = ErrorCodes.WebrtcErrors.cCreateAnswerFailed,
                name = "CreateAnswerFailed",
                action = action.toString(),
                description = "[{action}]: Failed to create answer. ".replace("{action}", action.toString()),
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun SetLocalDescriptionFailed(
            action: Action,
            description: String = "", e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // The text says "set offer" for any local description, whichever SDP type failed.
            return HMSException(
                code = ErrorCodes.WebrtcErrors.cSetLocalDescriptionFailed,
                name = "SetLocalDescriptionFailed",
                action = action.toString(),
                description = "[{action}]: Failed to set offer. ".replace("{action}", action.toString()),
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun SetRemoteDescriptionFailed(
            action: Action,
            description: String = "", e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // Likewise "set answer" is written for any failed remote description.
            return HMSException(
                code = ErrorCodes.WebrtcErrors.cSetRemoteDescriptionFailed,
                name = "SetRemoteDescriptionFailed",
                action = action.toString(),
                description = "[{action}]: Failed to set answer. ".replace("{action}", action.toString()),
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun ICEFailure(
            action: Action,
            description: String = "", e: Throwable? = null,
            params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // With Action.SUBSCRIBE this reads "[SUBSCRIBE]: Ice connection state FAILED".
            return HMSException(
                code = ErrorCodes.WebrtcErrors.cICEFailure,
                name = "ICEFailure",
                action = action.toString(),
                description = "[{action}]: Ice connection state FAILED".replace("{action}", action.toString()),
                message = description,
                nativeError = e,
                params = params
            )
        }
    }

    /**
     * Errors returned for methods sent over the WebSocket.
     */
    object WebsocketMethodErrors {
        fun AlreadyJoined(
                action: Action,
                description: String = "",
                e: Throwable? = null,
                params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // The text fixes "[JOIN]" whatever action is passed.
            return HMSException(
                code = ErrorCodes.WebsocketMethodErrors.cAlreadyJoined,
                name = "AlreadyJoined",
                action = action.toString(),
                description = "[JOIN]: You have already joined this room.",
                message = description,
                nativeError = e,
                params = params
            )
        }

        /**
         * The description argument is accepted but not used in the exception.
         */
        fun PreviewAlreadyStarted(
                action: Action,
                description: String = "",
                e: Throwable? = null,
                params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // Literal code 5002. message repeats the fixed description instead of the caller's
            // text, and isTerminal is set to false explicitly.
            return HMSException(
                code = 5002,
                name = "PreviewAlreadyStarted",
                action = action.toString(),
                description = "[PREVIEW]: Preview has already been started for this room.",
                message = "[PREVIEW]: Preview has already been started for this room.",
                nativeError = e,
                isTerminal = false,
                params = params
            )
        }

        /**
         * code and description are both required. description has no default because it is the
         * server's error text that gets spliced in.
         */
        fun ServerErrors(
                code: Int,
                action: Action,
                description: String,
                e: Throwable? = null,
                params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // The "$action" template calls toString() as the other factories do, and replace then
            // runs on the result, e.g. JOIN with "room not found" gives "[JOIN]: room not found".
            return HMSException(
                code = code,
                name = "ServerErrors",
                action = action.toString(),
                description = "[$action]: {server_error}".replace("{server_error}", description),
                message = description,
                nativeError = e,
                params = params
            )
        }
    }

    /**
     * Errors not tied to one transport or stage, mostly about missing state or data.
     */
    object GenericErrors {

        fun NotConnected(
                action: Action,
                description: String = "",
                e: Throwable? = null,
                params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // Same fixed text as CannotSendMessage below but a different code and name, so the two
            // can only be told apart by those fields.
            return HMSException(
                code = ErrorCodes.GenericErrors.cNotConnected,
                name = "NotConnected",
                action = action.toString(),
                description = "Client is not connected",
                message = description,
                nativeError = e,
                params = params
            )
        }

        /**
         * description is required because it is spliced into the fixed text.
         */
        fun Signalling(
                action: Action,
                description: String,
                e: Throwable? = null,
                params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // "{action}" is replaced before "{error_info}", so placeholder text inside description
            // stays literal. JOIN with "bad state" gives "Unknown signalling error: JOIN bad state
            // ", ending in a space.
            return HMSException(
                code = ErrorCodes.GenericErrors.cSignalling,
                name = "Signalling",
                action = action.toString(),
                description = "Unknown signalling error: {action} {error_info} "
                        .replace("{action}", action.toString())
                        .replace("{error_info}", description),
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun Unknown(
                action: Action,
                description: String,
                e: Throwable? = null,
                params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // For "timeout" the description reads "Unknown exception: timeout", and message holds
            // "timeout" alone.
            return HMSException(
                code = ErrorCodes.GenericErrors.cUnknown,
                name = "Unknown",
                action = action.toString(),
                description = "Unknown exception: {error_info}".replace("{error_info}", description),
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun NotReady(
                action: Action,
                description: String = "",
                e: Throwable? = null,
                params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // Fixed text only, for calls made before the WebRTC engine is ready.
            return HMSException(
                code = ErrorCodes.GenericErrors.cNotReady,
                name = "NotReady",
                action = action.toString(),
                description = "WebRTC engine is not ready yet",
                message = description,
                nativeError = e,
                params = params
            )
        }

        /**
         * jsonMessage is required and goes into description whole, so a large payload makes a long
         * description; the caller's own description still goes to message.
         */
        fun JsonParsingFailed(
                action: Action,
                jsonMessage: String,
                description: String = "",
                e: Throwable? = null,
                params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            return HMSException(
                code = ErrorCodes.GenericErrors.cJsonParsingFailed,
                name = "JsonParsingFailed",
                action = action.toString(),
                description = "Failed to parse JSON message - {json_message}".replace("{json_message}", jsonMessage),
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun TrackMetadataMissing(
                action: Action,
                description: String = "",
                e: Throwable? = null,
                params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // For remote tracks that arrive without matching metadata, per the name; the track
            // identity travels only through description or params.
            return HMSException(
                code = ErrorCodes.GenericErrors.cTrackMetadataMissing,
                name = "TrackMetadataMissing",
                action = action.toString(),
                description = "Track Metadata Missing",
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun RTCTrackMissing(
                action: Action,
                description: String = "",
                e: Throwable? = null,
                params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // Counterpart of TrackMetadataMissing, for metadata that has no RTC track.
            return HMSException(
                code = ErrorCodes.GenericErrors.cRTCTrackMissing,
                name = "RTCTrackMissing",
                action = action.toString(),
                description = "RTC Track missing",
                message = description,
                nativeError = e,
                params = params
            )
        }

        fun PeerMetadataMissing(
                action: Action,
                description: String = "",
                e: Throwable? = null,
                params: HashMap<String, Any?> = hashMapOf()
        ): HMSException {
            // Peer-level version of the metadata check above, with its own ErrorCodes constant.
            return HMSException(
                code = ErrorCodes.GenericErrors.cPeerMetadataMissing,
                name = "PeerMetadataMissing",
                action = action.toString(),
                description = "Peer Metadata Missing",
                message = description,
                nativeError = e,
                params = params
            )
        }

        /**
         * Every argument has a default, so CannotSendMessage() on its own is a valid call, using
         * Action.NONE and the default message about a null peer.
         */
        fun CannotSendMessage(
                action: Action = Action.NONE,
                description: String = "Cannot send message. Peer is null. The sdk must be disconnected from a room.",
                e: Throwable? = null,
                params: HashMap<String, Any?> = hashMapOf()
        ): HMSException{
            // Literal code 6008, with no ErrorCodes constant.
            return HMSException(
                code = 6008,
                name = "CannotSendMessage",
                action = action.toString(),
                description = "Client is not connected",
                message = description,
                nativeError = e,
                params = params
            )
        }
    }

    /**
     * These factories take HMSAction rather than Action and pass neither nativeError nor params,
     * so those fields keep whatever defaults HMSException gives them.
     */
    object MediaPluginErrors {

        /**
         * Expression-bodied like the rest of this object. Codes 7001 to 7004 are written here as
         * literals in declaration order.
         */
        fun PlatformNotSupported(action: HMSAction, description: String = "") = HMSException(
            code = 7001,
                name = "PlatformNotSupported",
                action = action.toString(),
                description = "Check HMS Docs to see the list of supported platforms",
                message = description
        )

        /**
         * Reports a plugin that could not initialise; the caller's description becomes message.
         */
        fun InitFailed(action: HMSAction, description: String = "") = HMSException(
            code = 7002,
                name = "InitFailed",
                action = action.toString(),
                description = "Plugin init failed",
                message = description
        )

        /**
         * Reports a plugin failing while processing; the cause text comes only through
         * description.
         */
        fun ProcessingFailed(action: HMSAction, description: String = "") = HMSException(
            code = 7003,
                name = "ProcessingFailed",
                action = action.toString(),
                description = "Plugin processing failed",
                message = description
        )

        /**
         * Reports an add started while another add is still running; the guard that detects it
         * lives with the caller.
         */
        fun AddAlreadyInProgress(action: HMSAction, description: String = "") = HMSException(
            code = 7004,
                name = "AddAlreadyInProgress",
                action = action.toString(),
                description = "Plugin add already in progress",
                message = description
        )
    }

}
