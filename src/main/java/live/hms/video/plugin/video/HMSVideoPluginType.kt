/*
 * Kinds of video plugin, returned by HMSVideoPlugin.getPluginType.
 */
package live.hms.video.plugin.video

enum class HMSVideoPluginType {
    TRANSFORM,
    ANALYZE,
}
