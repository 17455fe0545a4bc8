// Stand-in for the Flutter engine's plug-in API (io.flutter.embedding.engine.plugins.FlutterPlugin),
// which no registry serves: only the members that the plug-ins call.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What the engine hands a plug-in when it attaches it. */
    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val flutterAssets: FlutterAssets
    )

    /** Resolves a Flutter asset to the path under which the app's assets hold it. */
    fun interface FlutterAssets {
        fun getAssetFilePathBySubpath(assetSubpath: String): String
    }
}
