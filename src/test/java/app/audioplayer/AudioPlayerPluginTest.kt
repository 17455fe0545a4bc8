/*
 * Drives the audio player plug-in through its method channel the way the Flutter engine would,
 * under Robolectric, and checks both the replies and the events heard on each player's own event
 * channel. Each test attaches a fresh plug-in to a TestHost and writes a 1.5 s, 440 Hz WAV tone
 * into a temporary folder. Most tests create a player from that file and then subscribe to the
 * channel named after the id that create returned. Events sent before that subscription are
 * expected to arrive once it is made. The last test registers a content provider under the media
 * authority to feed rows to the local-file query.
 */
package app.audioplayer

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import app.Events
import app.TestHost
import app.runUntil
import app.writeToneWav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioPlayerPluginTest {
    /**
     * The annotation targets the getter, which JUnit needs in order to find the rule on a Kotlin
     * property; the folder is deleted after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val host = TestHost()
    private val channel = "com.spled.audio_player"
    /**
     * Rewritten in attach before every test: 1500 ms at the default 8000 Hz gives 12000 samples,
     * or 24000 bytes of PCM.
     */
    private lateinit var wav: File

    @Before
    fun attach() {
        AudioPlayerPlugin().onAttachedToEngine(host.binding)
        wav = writeToneWav(tmp.root, 440, 1500)
    }

    /**
     * Spreads the pairs into the argument map, so a call with no pairs sends an empty map rather
     * than null.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) = host.call(channel, method, mapOf(*args))

    /**
     * Creates a player on the tone file, subscribes to its event channel and waits up to 5 s for
     * prepared; the same Events object is returned so the test keeps reading one stream.
     */
    private fun createPrepared(): Pair<Int, Events> {
        // The type is given in lower case here and in capitals to setSrc in another test, and both
        // forms are expected to be accepted.
        val id = call("create", "src" to wav.toURI().toString(), "type" to "file").value as Int
        val events = host.listen("$channel/event_channel_$id")
        assertTrue(runUntil(5000) { events.named("prepared").isNotEmpty() })
        return id to events
    }

    /**
     * The state of each stateChanged event in arrival order, so whole sequences can be compared.
     */
    private fun states(events: Events) = events.named("stateChanged").map { it["state"] }

    @Test
    fun createWithFileSourcePreparesAndQueuedEventsArriveOnListen() {
        val (_, events) = createPrepared()
        // The prepared event must carry the tone's 1500 ms as a Long, not an Int.
        assertEquals(1500L, events.named("prepared").single()["duration"])
        // Both states were sent before host.listen ran, so this also checks that they were held
        // and delivered on subscribe.
        assertEquals(listOf("initialized", "prepared"), states(events))
    }

    @Test
    fun playPauseStopSendStateChangedUntilCompletion() {
        val (id, events) = createPrepared()
        // The expected sequence has prepared right after stopped, so a stopped player can be
        // played again without a new create.
        call("play", "id" to id)
        call("pause", "id" to id)
        call("stop", "id" to id)
        call("play", "id" to id)
        assertTrue(runUntil(10000) { "completed" in states(events) })
        // take(8) checks only the first eight states; anything sent later is judged by the count
        // below.
        assertEquals(listOf("initialized", "prepared", "started", "paused", "stopped", "prepared", "started", "completed"), states(events).take(8))
        // Rewound and not played again.
        runUntil(500) { false }
        // The earlier runUntil never meets its condition and only idles the looper for 500 ms, so
        // late events have time to arrive before the position and the count of completed are read.
        assertEquals(0, call("position", "id" to id).value)
        assertEquals(1, states(events).count { it == "completed" })
    }

    @Test
    fun createWithoutSourceThenSetSrcAndPlayWithoutSourceAnswers1003() {
        val id = call("create").value as Int
        // The id exists but has no source yet; setSrc below then prepares it, and a listener
        // subscribed before setSrc hears that prepared event.
        assertEquals("1003", call("play", "id" to id).code)
        val events = host.listen("$channel/event_channel_$id")
        // A null code means setSrc replied success; here the type is in capitals.
        assertNull(call("setSrc", "id" to id, "src" to wav.toURI().toString(), "type" to "FILE").code)
        assertTrue(runUntil(5000) { events.named("prepared").isNotEmpty() })
    }

    @Test
    fun networkAndAssetSourcesArePlayed() {
        // Port 0 lets the JDK's HTTP server pick a free port, which is read back from
        // server.address; it serves the WAV bytes with their exact length.
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/tone.wav") { ex ->
            ex.sendResponseHeaders(200, wav.length()); ex.responseBody.use { it.write(wav.readBytes()) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/tone.wav"
            val id = call("create", "src" to url, "type" to "network").value as Int
            val events = host.listen("$channel/event_channel_$id")
            assertTrue(runUntil(5000) { events.named("prepared").isNotEmpty() })
        } finally {
            // Stopped in finally, so a failed wait does not leave the server running for later
            // tests.
            server.stop(0)
        }
        // An asset name is looked up in the app's packaged assets rather than the temporary
        // folder, so tone.wav has to exist there.
        val id = call("create", "src" to "tone.wav", "type" to "asset").value as Int
        val events = host.listen("$channel/event_channel_$id")
        assertTrue(runUntil(5000) { events.named("prepared").isNotEmpty() })
    }

    @Test
    fun seekToIsAnsweredAndPositionFollows() {
        val (id, _) = createPrepared()
        // 900 ms lies inside the 1500 ms tone; position must read back exactly that value without
        // the player being started.
        val reply = call("seekTo", "id" to id, "position" to 900)
        assertTrue(reply.done)
        assertNull(reply.code)
        assertEquals(900, call("position", "id" to id).value)
    }

    @Test
    fun setLoopingIsReadBackByIsLooping() {
        // Works on a player without a source, and starts out false.
        val id = call("create").value as Int
        assertEquals(false, call("isLooping", "id" to id).value)
        call("setLooping", "id" to id, "enabled" to true)
        assertEquals(true, call("isLooping", "id" to id).value)
        call("setLooping", "id" to id, "enabled" to false)
        assertEquals(false, call("isLooping", "id" to id).value)
    }

    @Test
    fun spectrumCapturedWhilePlayingATone() {
        val (id, events) = createPrepared()
        // Capture is turned on before play, so captures can start arriving as soon as playback
        // runs.
        call("setCaptureSpectrumEnabled", "id" to id, "enabled" to true)
        call("play", "id" to id)
        // Waits for a capture with a non-zero byte, since captures may hold only zeros at first;
        // the next check then requires every capture seen to be 16 bytes.
        assertTrue(runUntil(10000) {
            events.named("spectrumCaptured").any { (it["spectrum"] as ByteArray).any { b -> b != 0.toByte() } }
        })
        assertTrue(events.named("spectrumCaptured").all { (it["spectrum"] as ByteArray).size == 16 })
    }

    @Test
    fun disposeIsAnsweredAndTheIdIsGone() {
        val id = call("create").value as Int
        // Dispose must reply success; afterwards play on the same id answers 1001.
        val reply = call("dispose", "id" to id)
        assertTrue(reply.done)
        assertNull(reply.code)
        assertEquals("1001", call("play", "id" to id).code)
    }

    @Test
    fun errorAnswers() {
        // With no id at all, play answers 1002; an unrecognised type answers 1016; and an unknown
        // method answers notImplemented even with a valid id.
        assertEquals("1002", call("play").code)
        assertEquals("1016", call("create", "src" to "x", "type" to "tape").code)
        val id = call("create").value as Int
        assertEquals("notImplemented", call("rewind", "id" to id).code)
    }

    @Test
    fun queryLocalAudioFilesNeedsPermissionAndListsLongTracks() {
        // Without READ_MEDIA_AUDIO granted, the query answers 1004 before any provider is
        // registered.
        assertEquals("1004", call("queryLocalAudioFiles").code)
        // SQLiteDatabase.create(null) makes an in-memory database; the audio table holds title,
        // artist, duration and title_key.
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, duration INTEGER, title_key TEXT)")
        // Song lasts 61000 ms and Jingle 5000 ms; only Song is expected back, so the 5000 ms row
        // must be left out.
        listOf(Triple("Song", "A", 61000), Triple("Jingle", "B", 5000)).forEach { (t, a, d) ->
            db.insert("audio", null, ContentValues().apply { put("title", t); put("artist", a); put("duration", d); put("title_key", t) })
        }
        Robolectric.buildContentProvider(MediaStoreRows::class.java).create(ProviderInfo().apply { authority = "media" }).get().db = db
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val rows = call("queryLocalAudioFiles").value as List<*>
        // The duration comes back as a String, and the uri ends in the row's _id, which is 1 for
        // the first insert.
        assertEquals(listOf(mapOf("title" to "Song", "artist" to "A", "duration" to "61000", "uri" to "content://media/external/audio/media/1")), rows)
    }

    /** The device's MediaStore audio table, as its provider answers a query. */
    class MediaStoreRows : ContentProvider() {
        /**
         * Assigned by the test after the provider is created, so query must not run before that
         * assignment.
         */
        lateinit var db: SQLiteDatabase
        override fun onCreate() = true
        /**
         * Passes projection, selection, arguments and sort straight to the table and ignores the
         * uri, so the plug-in's own selection decides which rows are returned.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            db.query("audio", projection, selection, args, null, null, sort)
        /**
         * Only query is used; the write methods do nothing and report no rows changed.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
