package live.hms.video.sdk

/**
 * This is an unstable API and may not do what it implies. Please wait for a stable version.
 *
 * @param message Tells the reason for instability of the API.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Unstable(
    val message: String = "This API is unstable and may not do what it implies. Please wait for a stable version."
)
