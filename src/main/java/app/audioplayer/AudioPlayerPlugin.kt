/*
 * Bridges a Flutter method channel to native audio players kept in a map keyed by player id. Dart
 * first calls create, which builds a player, may set its source, and returns the id. Later calls
 * carry that id and are routed to the stored player. queryLocalAudioFiles stands apart: it lists
 * device audio through MediaStore after a permission check. Most calls are answered with a success
 * value, an error code or notImplemented, and detaching from the engine releases every remaining
 * player.
 */
package app.audioplayer

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.util.SparseArray
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

class AudioPlayerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private val players = SparseArray<AudioPlayer2>()
    /**
     * The lambda reads binaryMessenger only when invoked, so players must be built after
     * onAttachedToEngine; each id gets a channel name ending in that id.
     */
    private val playerFactory = { id: Int -> EventChannel(binaryMessenger, "com.spled.audio_player/event_channel_$id") }
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var binaryMessenger: BinaryMessenger
    /**
     * Maps a Flutter asset subpath to the file path of that asset inside the app bundle.
     */
    private lateinit var flutterAssetsGetter: (String) -> String

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        flutterAssetsGetter = { asset: String ->
            flutterPluginBinding.flutterAssets.getAssetFilePathBySubpath(asset)
        }
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.spled.audio_player")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        binaryMessenger = flutterPluginBinding.binaryMessenger
    }

    @SuppressLint("Range")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A PlayerException is reported with its own error code, and any other exception with code
        // 1016.
        try {
            // The value of the matching branch becomes the success reply at the end; branches that
            // return early skip that reply.
            val r: Any? = when (call.method) {
                "create" -> {
                    var src = call.argument<String>("src")
                    var type = call.argument<String>("type")
                    // Lowercase names are accepted, e.g. "asset" becomes "ASSET" before valueOf.
                    type = type?.uppercase(Locale.getDefault())
                    // Without both src and type the player is created and returned with no source
                    // set.
                    // An unknown type throws here, before any player is made and stored.
                    if (!src.isNullOrBlank() && !type.isNullOrBlank()) SourceType.valueOf(type)
                    val player = AudioPlayer(context, playerFactory)
                    // The stored id is what Dart must pass back as "id" in every later per-player
                    // call.
                    players.put(player.id, player)
                    if (!src.isNullOrBlank() && !type.isNullOrBlank()) {
                        // asset sources are resolved to their path inside the Flutter bundle
                        src = when (SourceType.valueOf(type)) {
                            SourceType.ASSET -> flutterAssetsGetter(src)
                            SourceType.FILE, SourceType.NETWORK -> src
                        }
                        player.setDataSource(context, src, SourceType.valueOf(type))
                    }
                    player.id
                }
                "queryLocalAudioFiles" -> {
                    // Android 13 and newer need READ_MEDIA_AUDIO, while older versions need
                    // READ_EXTERNAL_STORAGE.
                    val needPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Manifest.permission.READ_MEDIA_AUDIO
                    } else {
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    }
                    // Without the permission the call replies with error 1004 at once and no query
                    // runs.
                    val contentUri = if (ContextCompat.checkSelfPermission(context, needPermission) != PackageManager.PERMISSION_GRANTED) {
                        return result.error("1004", "query audio source needs READ_EXTERNAL_STORAGE permission", null)
                    } else {
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }
                    // MediaStore durations are in milliseconds, so only tracks of at least one
                    // minute are kept; a 45-second clip is left out.
                    val selection = "${MediaStore.Audio.Media.DURATION} >= ?"
                    val selectionArgs = arrayOf("60000")
                    val sortBy = MediaStore.Audio.Media.TITLE_KEY
                    val data = mutableListOf<Any?>()
                    // A null projection returns all columns, use closes the cursor, and a null
                    // cursor leaves data empty.
                    context.contentResolver.query(contentUri, null, selection, selectionArgs, sortBy)
                        ?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                do {
                                    // 歌曲ID
                                    val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
                                    // 歌曲的名字
                                    val title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))
                                    // 歌曲的歌手名
                                    val artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))
                                    // The duration is read as text, so Dart receives a string such
                                    // as "183000".
                                    val duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))
                                    // Each track's uri is the collection URI with its row id
                                    // appended, e.g. ending in "/42".
                                    val musicUrl = ContentUris.withAppendedId(contentUri, id)
                                    data.add(mapOf("title" to title, "artist" to artist, "duration" to duration, "uri" to musicUrl.toString()))
                                } while (cursor.moveToNext())
                            }
                        }
                    data
                }
                else -> {
                    // Number is accepted because Dart integers can arrive as Integer or Long. Even
                    // an unknown method name fails here first if no id is given.
                    val id = call.argument<Number>("id") ?: throw ArgumentNullException("id can't be null.")
                    // An unknown or disposed id ends up as error 1001 through the PlayerException
                    // catch.
                    val player = players[id.toInt()] ?: throw PlayerNotFoundException(id.toInt())
                    when (call.method) {
                        "setSrc" -> {
                            var src = call.argument<String>("src") ?: throw ArgumentNullException("src can't be null.")
                            val type = call.argument<String>("type") ?: throw ArgumentNullException("type can't be null.")
                            // Unlike create, a missing src or type throws here, and an unknown
                            // type makes valueOf throw, which is reported as 1016.
                            val sourceType = SourceType.valueOf(type.uppercase(Locale.getDefault()))
                            src = when (sourceType) {
                                SourceType.ASSET -> flutterAssetsGetter(src)
                                SourceType.FILE, SourceType.NETWORK -> src
                            }
                            player.setDataSource(context, src, sourceType)
                            null
                        }
                        "setLooping" -> {
                            val looping = call.argument<Boolean>("enabled") ?: throw ArgumentNullException("enabled can't be null.")
                            player.setRepeatMode(looping)
                            null
                        }
                        "setCaptureSpectrumEnabled" -> {
                            val enabled = call.argument<Boolean>("enabled")
                            // A null or false "enabled" turns the visualizer off.
                            if (enabled == true) {
                                // An AudioPlayer skips the RECORD_AUDIO check; any other player
                                // type needs that permission.
                                val captureAvailable = if (player is AudioPlayer) true else ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                                if (captureAvailable) player.setVisualizerEnabled(true)
                                else return result.error("1004", "capture fft data needs RECORD_AUDIO permission.", null)
                            } else {
                                player.setVisualizerEnabled(false)
                            }
                            null
                        }
                        "isLooping" -> {
                            player.isLooping()
                        }
                        "seekTo" -> {
                            val position = call.argument<Number>("position")
                                ?: throw ArgumentNullException("position can't be null.")
                            // The reply is sent from the seek callback, so it arrives only once
                            // the seek completes.
                            player.seekTo(position.toLong()) {
                                // 成功完成后返回结果
                                result.success(null)
                            }
                            // Returning here keeps result.success(r) from sending a second reply.
                            return
                        }
                        "play" -> {
                            player.play()
                            null
                        }
                        "stop" -> {
                            player.stop()
                            null
                        }
                        "pause" -> {
                            player.pause()
                            null
                        }
                        "position" -> {
                            player.getCurrentPosition()
                        }
                        "dispose" -> {
                            // The player is released before it is dropped, so later calls with
                            // this id get error 1001.
                            player.release()
                            players.remove(id.toInt())
                            null
                        }
                        else -> return result.notImplemented()
                    }
                }
            }
            result.success(r)
        } catch (e: PlayerException) {
            return result.error(e.getErrorCode(), e.message, null)
        } catch (e: Exception) {
            return result.error("1016", e.message, null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is removed first, so no new call can reach players while they are being
        // released.
        channel.setMethodCallHandler(null)
        // Players still alive are released with the engine.
        for (i in 0 until players.size()) players.valueAt(i).release()
        players.clear()
    }

    companion object
}
