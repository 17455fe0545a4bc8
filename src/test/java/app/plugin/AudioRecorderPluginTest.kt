/*
 * Drives the audio recorder plug-in over its method channel under Robolectric, with a shadow
 * microphone and a foreground service that the plug-in starts and binds. setUp installs an
 * AudioRecord source that produces a 1 kHz sine at 16 kHz. It then builds and starts the service
 * and registers the service's binder for bindService, all before the plug-in is attached, so the
 * first create can complete its binding. Recorders are created once RECORD_AUDIO is granted, and
 * each one gets an event channel named by its id, which carries state changes and spectrum
 * captures.
 */
package app.plugin

import android.Manifest
import android.content.ComponentName
import app.Events
import app.Reply
import app.TestHost
import app.runUntil
import com.spled.audio_recorder.core.AudioRecordForegroundService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AudioRecorderPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = TestHost()
    private val plugin = AudioRecorderPlugin()
    private val channel = "com.spled.audio_recorder"
    private val component = ComponentName(app, AudioRecordForegroundService::class.java)

    @Before
    fun setUp() {
        // The device: its microphone hears a 1 kHz tone, and the OS creates the service and hands
        // over its own binder when the plug-in binds it.
        var phase = 0
        // The source is static on ShadowAudioRecord, so clearSource in the @After method keeps it
        // out of other tests.
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInBytes / 2) {
                    // phase counts samples across reads so the sine runs on from one buffer to the
                    // next: 1000 Hz at 16000 samples per second is 16 samples per cycle, with
                    // amplitude 12000, stored as 16-bit little-endian.
                    val s = (12000 * sin(2 * PI * 1000 * phase++ / 16000)).toInt()
                    audioData[offsetInBytes + 2 * i] = s.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (s shr 8).toByte()
                }
                // Sleeping 5 ms per read paces the thread that reads from the microphone.
                Thread.sleep(5)
                // Reports the whole requested size as filled.
                return sizeInBytes
            }
        } }
        // startCommand(0, 1) passes flags 0 and start id 1.
        val service = Robolectric.buildService(AudioRecordForegroundService::class.java).create().startCommand(0, 1).get()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(null))
        plugin.onAttachedToEngine(host.binding)
    }

    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    private fun call(method: String, vararg args: Pair<String, Any?>) = host.call(channel, method, mapOf(*args))

    private fun grantAndCreate(): Pair<Int, Events> {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 16000 Hz mono; the id is the value of the reply.
        val id = call("create", "sampleRate" to 16000, "channel" to "mono").value as Int
        return id to host.listen("$channel/event_channel_$id")
    }

    private fun states(events: Events) = events.named("stateChanged").map { it["state"] }

    @Test
    fun createWithoutRecordAudioAnswers1004() {
        // Without the permission, create answers 1004 and no service is started.
        assertEquals("1004", call("create", "sampleRate" to 16000, "channel" to "mono").code)
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun firstCreateStartsAndBindsTheServiceAndLaterOnesAnswerAtOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The first create waits for the binding; bad arguments are answered then.
        assertEquals("1002", call("create", "sampleRate" to 8000, "channel" to "quad").code)
        // The failed create still started the service, so the service is started before the
        // arguments are checked.
        assertEquals(component, shadowOf(app).nextStartedService.component)
        val second = Reply()
        // Invoked without waiting, because the binding from the first create is already in place;
        // the id is 0 because the failed create used none.
        host.messenger.invoke(channel, "create", mapOf("sampleRate" to 8000, "channel" to "stereo"), second)
        assertEquals(0, second.value)
        // Leaving out either argument answers 1002.
        assertEquals("1002", call("create", "channel" to "mono").code)
        assertEquals("1002", call("create", "sampleRate" to 8000).code)
    }

    @Test
    fun createsWaitingForTheBindingAreEachAnswered() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val replies = List(2) { Reply() }
        // Both creates are sent before the looper runs, so both wait on the same binding, and ids
        // are given in call order, 0 then 1.
        replies.forEach { host.messenger.invoke(channel, "create", mapOf("sampleRate" to 8000, "channel" to "mono"), it) }
        assertTrue(runUntil(1000) { replies.all { it.done } })
        assertEquals(listOf(0, 1), replies.map { it.value })
    }

    @Test
    fun startPauseStopAreSeenInStateEventsAndDuration() {
        val (id, events) = grantAndCreate()
        assertEquals("initialized", call("state", "id" to id).value)
        call("start", "id" to id)
        assertEquals("recording", call("state", "id" to id).value)
        // duration is a Long; polling until it passes 100 shows that it grows while recording.
        assertTrue(runUntil(3000) { (call("duration", "id" to id).value as Long) > 100 })
        call("pause", "id" to id)
        assertEquals("paused", call("state", "id" to id).value)
        val held = call("duration", "id" to id).value as Long
        Thread.sleep(50)
        // 50 ms later the paused duration has not changed, so time spent paused is not counted.
        assertEquals(held, call("duration", "id" to id).value)
        call("stop", "id" to id)
        assertEquals("stopped", call("state", "id" to id).value)
        // There is no initialized event even though state read initialized before start.
        assertEquals(listOf("recording", "paused", "stopped"), states(events))
    }

    @Test
    fun spectrumCaptureGivesLevelsUntilTurnedOff() {
        val (id, events) = grantAndCreate()
        call("start", "id" to id)
        call("setCaptureSpectrumEnabled", "id" to id, "enabled" to true)
        assertTrue(runUntil(3000) { events.named("spectrumCaptured").isNotEmpty() })
        val spectra = events.named("spectrumCaptured").map { it["spectrum"] as ByteArray }
        // Each capture is 16 bytes, and at least one is non-zero because the source is a tone.
        assertTrue(spectra.all { it.size == 16 } && spectra.any { s -> s.any { it != 0.toByte() } })
        call("setCaptureSpectrumEnabled", "id" to id, "enabled" to false)
        val count = events.named("spectrumCaptured").size
        // Idles for 200 ms and then expects no new captures once capture is off.
        runUntil(200) { false }
        assertEquals(count, events.named("spectrumCaptured").size)
        call("stop", "id" to id)
    }

    @Test
    fun destroyForgetsTheIdAndTheLastOneStopsTheService() {
        val (id, events) = grantAndCreate()
        call("start", "id" to id)
        // Destroying the only recorder sends released, forgets the id, stops the service and
        // unbinds it once.
        assertNull(call("destroy", "id" to id).code)
        assertEquals("released", states(events).last())
        assertEquals("1001", call("state", "id" to id).code)
        assertEquals(component, shadowOf(app).nextStoppedService.component)
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        val (id, _) = grantAndCreate()
        assertEquals("notImplemented", call("rewind", "id" to id).code)
    }

    @Test
    fun detachingReleasesEveryRecorderAndStopsTheService() {
        val (first, firstEvents) = grantAndCreate()
        val second = call("create", "sampleRate" to 8000, "channel" to "mono").value as Int
        val secondEvents = host.listen("$channel/event_channel_$second")
        call("start", "id" to first)
        // Detaching sends nothing over the channel, yet both recorders, started or not, must end
        // with released.
        plugin.onDetachedFromEngine(host.binding)
        assertEquals("released", states(firstEvents).last())
        assertEquals(listOf("released"), states(secondEvents))
        assertEquals(component, shadowOf(app).nextStoppedService.component)
        // After detaching, the answer is notImplemented rather than the 1001 that destroy leaves
        // for a forgotten id.
        assertEquals("notImplemented", call("state", "id" to first).code)
    }
}
