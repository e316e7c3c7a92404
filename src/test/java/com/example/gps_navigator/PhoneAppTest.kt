/*
 * Robolectric tests of the phone side. They cover the cached main engine and its Android Auto
 * channel, MainActivity running on that engine, the gpsbr/nav_media channel driving
 * NavMediaSession, and AaFileLog's file with rotation and folder recreation. The @Before step
 * clears AaFileLog's private cached file through reflection, so each test resolves the path again.
 */
package com.example.gps_navigator

import android.media.session.PlaybackState
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Jobs 1, 2 e 9: abertura do app, estado da voz e log em arquivo. */
@RunWith(RobolectricTestRunner::class)
class PhoneAppTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val mainEngine get() = FlutterEngineCache.getInstance().get("gpsbr.main_engine")!!
    private val logFile get() = File(app.getExternalFilesDir(null) ?: app.filesDir, "GPSBR/gpsbra.log")

    /** Cada teste é um processo novo: o arquivo em cache do anterior não vale. */
    @Before
    fun newProcess() {
        AaFileLog::class.java.getDeclaredField("logFile").apply { isAccessible = true }.set(AaFileLog, null)
    }

    @Test
    fun appStartsOnCachedMainEngineAndKeepsItAfterActivity() {
        assertTrue(mainEngine.dartExecutor.isExecutingDart)
        MainActivity.autoChannel!!.invokeMethod("ping", null)
        // The first element of the last sent pair is the channel name.
        assertEquals("gpsbr/androidauto", mainEngine.dartExecutor.binaryMessenger.sentToDart.last().first)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(mainEngine, activity.get().flutterEngine)
        assertTrue(logFile.readText().contains("queryIntentServices(CarAppService)=1 matches"))
        assertTrue(MainActivity.androidAutoMapEngine != null)

        activity.destroy()
        // Destroying the activity must not stop the cached engine.
        assertTrue(mainEngine.dartExecutor.isExecutingDart)
    }

    @Test
    fun voiceGuidanceDrivesTheMediaSession() {
        val dart = mainEngine.dartExecutor.binaryMessenger
        val media = NavMediaSession.ensure(app)

        assertEquals("success true", dart.callFromDart("gpsbr/nav_media", "speakingStarted", mapOf("text" to "Vire à direita")))
        assertTrue(media.isActive)
        assertEquals(PlaybackState.STATE_PLAYING, media.state)
        assertEquals("Vire à direita", media.title)

        assertEquals("success true", dart.callFromDart("gpsbr/nav_media", "speakingEnded"))
        assertEquals(PlaybackState.STATE_STOPPED, media.state)
        assertTrue(!media.isActive)

        // Unknown methods answer notImplemented.
        assertEquals("notImplemented", dart.callFromDart("gpsbr/nav_media", "volume"))
    }

    @Test
    fun fileLogRotatesPastLimitAndRebuildsItsFolder() {
        AaFileLog.log(app, "primeira")
        // 7000 lines push the next log past the rotation limit. The result must then start with a
        // rotation header, keep the old lines, be under half the old size plus 200 bytes, and end
        // with the timestamped new line.
        logFile.writeText((1..7000).joinToString("") { "linha de teste número $it do log...\n" })
        val before = logFile.length()
        AaFileLog.log(app, "depois do limite")
        val lines = logFile.readLines()
        assertTrue(lines[0].startsWith("--- [rotated at "))
        assertTrue(lines[1].startsWith("linha de teste número "))
        assertTrue(logFile.length() < before / 2 + 200)
        assertTrue(lines.last().matches(Regex("""\[\d\d:\d\d:\d\d\.\d{3}] depois do limite""")))

        // Deleting the folder checks that the next log recreates it.
        logFile.parentFile!!.deleteRecursively()
        AaFileLog.log(app, "pasta refeita")
        assertTrue(logFile.readText().endsWith("] pasta refeita\n"))
    }
}
