/*
 * Replays a script of car and Dart events inside Robolectric. The script is read from the file
 * named by the drive system property, or examples/drive.txt. Each line is split into at most four
 * words and dispatched by play to the activity, service, car context, surface, channels or looper.
 * report then diffs a snapshot from state against the previous one and prints the messages newly
 * sent to each engine. The nullable fields hold what the script has opened or connected so far and
 * are cleared on close or disconnect, so commands that need them throw, and drive prints the
 * error.
 */
package com.example.gps_navigator

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.session.PlaybackState
import android.os.Looper
import android.view.Surface
import androidx.car.app.AppManager
import androidx.car.app.HandshakeInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Distance
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.testing.navigation.TestNavigationManager
import androidx.lifecycle.Lifecycle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/**
 * Roda o app a partir de um roteiro de eventos do carro e do Dart (-Ddrive=arquivo), dentro do
 * Robolectric. Faz só o papel dos hosts: o head unit (app-testing) e o lado Dart (mensageiro do
 * stand-in do Flutter). Depois de cada linha imprime o que mudou.
 */
@RunWith(RobolectricTestRunner::class)
class DriveExample {
    private val app get() = RuntimeEnvironment.getApplication()
    private val main: FlutterEngine = FlutterEngineCache.getInstance().get("gpsbr.main_engine")!!
    private var activity: ActivityController<MainActivity>? = null
    private var service: ServiceController<AndroidAutoService>? = null
    private var car: TestCarContext? = null
    private var session: SessionController? = null
    private var host: ScreenController? = null
    private var map: FlutterEngine? = null
    private var container: SurfaceContainer? = null
    /**
     * How many messages of each messenger were already printed, so report prints only new ones.
     */
    private val sent = linkedMapOf<BinaryMessenger, Int>()
    /**
     * The previous snapshot, compared key by key with the next one.
     */
    private var last = mapOf<String, String>()

    @Test
    fun drive() {
        // Blank lines and lines starting with # are skipped.
        File(System.getProperty("drive") ?: "examples/drive.txt").readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                println("> $line")
                // limit = 4 keeps the rest of a line, such as JSON with spaces, in the fourth
                // word. A failing line prints its exception and the script continues; report still
                // runs afterwards.
                try { play(line.split(" ", limit = 4)) } catch (e: Exception) { println("  ! ${e.javaClass.simpleName}: ${e.message}") }
                report()
            }
    }

    private fun play(w: List<String>) {
        val car = car
        when (w[0]) {
            "open" -> activity = Robolectric.buildActivity(MainActivity::class.java).setup()
            "close" -> activity?.destroy().also { activity = null }
            "connect" -> connect(w.getOrNull(1)?.toInt() ?: 7)
            "surface" -> {
                // The words are width, height and dpi. The container is kept so surface-gone can
                // pass the same one.
                container = SurfaceContainer(Surface(SurfaceTexture(false)), w[1].toInt(), w[2].toInt(), w[3].toInt())
                surface()!!.onSurfaceAvailable(container!!)
            }
            "surface-gone" -> surface()!!.onSurfaceDestroyed(container!!)
            "dart" -> println("  ← ${main.dartExecutor.binaryMessenger.callFromDart(w[1], w[2], json(w.getOrNull(3)))}")
            "map" -> println("  ← ${map!!.dartExecutor.binaryMessenger.callFromDart("gpsbr/androidauto_map", w[1], json(w.drop(2).joinToString(" ").ifEmpty { null }))}")
            "tap" -> {
                // Titles may contain spaces, so every word after tap is rejoined.
                val title = w.drop(1).joinToString(" ")
                (template() as NavigationTemplate).actionStrip!!.actions.first { it.title.toString() == title }
                    .onClickDelegate!!.sendClick(object : OnDoneCallback {})
                shadowOf(Looper.getMainLooper()).idle()
            }
            "host-stop" -> car!!.getCarService(TestNavigationManager::class.java).navigationManagerCallback!!.onStopNavigation()
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(w[1].toLong()))
            "disconnect" -> {
                // Tears down screen, session, then service. map is kept, so reports still show the
                // engine's stopped state.
                host?.moveToState(Lifecycle.State.DESTROYED)
                session?.moveToState(Lifecycle.State.DESTROYED)
                service?.destroy()
                this.car = null; session = null; host = null; service = null
            }
            "log" -> print(File(app.getExternalFilesDir(null) ?: app.filesDir, "GPSBR/gpsbra.log").readText())
            else -> println("  ? linha desconhecida")
        }
    }

    private fun connect(level: Int) {
        service = Robolectric.buildService(AndroidAutoService::class.java).create()
        car = TestCarContext.createCarContext(app).apply { updateHandshakeInfo(HandshakeInfo("com.example.host", level)) }
        session = SessionController(service!!.get().onCreateSession(), car!!, Intent()).moveToState(Lifecycle.State.RESUMED)
        val screen = car!!.getCarService(TestScreenManager::class.java).screensPushed.last()
        host = ScreenController(screen).moveToState(Lifecycle.State.RESUMED)
        // Read after the session resumes, so it holds whatever engine that connection left in the
        // static field.
        map = MainActivity.androidAutoMapEngine
        // Makes the screen return its first template before the first report.
        screen.invalidate()
    }

    /**
     * Null while no car is connected.
     */
    private fun surface() = car?.getCarService(AppManager::class.java)?.let { (it as TestAppManager).surfaceCallback }
    private fun template(): Template? = host?.templatesReturned?.lastOrNull()

    /**
     * Turns JSON text into Kotlin maps, lists and scalars, with JSON null becoming null. For
     * example, {"a":[1,null]} gives mapOf("a" to listOf(1, null)).
     */
    private fun json(text: String?): Any? = text?.let { plain(JSONTokener(it).nextValue()) }
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    private fun report() {
        val now = state()
        (last.keys + now.keys).forEach { k -> if (last[k] != now[k]) println("  $k: ${now[k] ?: "-"}") }
        last = now
        listOfNotNull(main, map).forEach { e ->
            val m = e.dartExecutor.binaryMessenger
            // For example, with 5 messages sent and 3 already printed, drop(3) prints the last 2
            // and 5 is stored.
            val calls = m.sentToDart.drop(sent[m] ?: 0)
            sent[m] = m.sentToDart.size
            calls.forEach { (ch, c) -> println("  → Dart $ch ${c.method} ${c.arguments ?: ""}".trimEnd()) }
        }
    }

    private fun state(): Map<String, String> {
        val s = linkedMapOf<String, String>()
        val media = NavMediaSession.ensure(app)
        // Active shows the title; stopped-and-inactive is told apart from never started.
        s["voz"] = if (media.isActive) "ativa, tocando \"${media.title}\"" else
            if (media.state == PlaybackState.STATE_STOPPED) "parada, inativa" else "inativa"
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        s["notificação"] = n?.let { "\"${it.extras.getCharSequence(Notification.EXTRA_TEXT)}\" (canal ${it.channelId})" } ?: "nenhuma"
        s["motores"] = "principal ${if (main.dartExecutor.isExecutingDart) "rodando" else "parado"}" +
            (map?.let { ", mapa ${it.dartExecutor.entrypoint?.dartEntrypointFunctionName ?: "parado"}/${it.lifecycleChannel.state}" } ?: "")
        map?.renderer?.let { r ->
            val m = r.viewportMetrics
            s["renderer"] = if (r.surface == null) "sem superfície" else
                "superfície ${m?.width}x${m?.height} ratio=${m?.devicePixelRatio} min=${m?.minWidth}x${m?.minHeight} max=${m?.maxWidth}x${m?.maxHeight} métricas aplicadas ${r.viewportMetricsCount}x"
        }
        // Without a car, only voice, notification, engines and renderer are reported.
        val car = car ?: return s
        s["tela"] = describe(template())
        val nav = car.getCarService(TestNavigationManager::class.java)
        s["navegação"] = "started=${nav.navigationStartedCount} ended=${nav.navigationEndedCount}"
        nav.tripsSent.lastOrNull()?.let { t ->
            val dest = t.destinationTravelEstimates[0]
            // Only the first destination estimate and the first step are shown. Arrival is printed
            // in local HH:mm:ss.
            s["viagem"] = "#${nav.tripsSent.size} passo \"${t.steps[0].cue}\", destino ${dist(dest.remainingDistance)}, chegada " +
                SimpleDateFormat("HH:mm:ss").format(Date(dest.arrivalTimeAtDestination!!.timeSinceEpochMillis))
        }
        return s
    }

    private fun describe(t: Template?): String = when (t) {
        is NavigationTemplate -> {
            val acts = t.actionStrip?.actions?.joinToString(", ") { it.title.toString() }
            val r = t.navigationInfo as? RoutingInfo
            if (r == null) "NavigationTemplate ociosa [$acts]" else
                "NavigationTemplate \"${r.currentStep?.cue}\" manobra ${r.currentStep?.maneuver?.type} em ${dist(r.currentDistance)}, " +
                    "depois \"${r.nextStep?.cue ?: ""}\", destino ${dist(t.destinationTravelEstimate?.remainingDistance)} [$acts]"
        }
        is MessageTemplate -> "MessageTemplate \"${t.message}\""
        else -> t?.javaClass?.simpleName ?: "-"
    }

    /**
     * Any unit other than kilometers prints as m; a null distance gives null.
     */
    private fun dist(d: Distance?) = d?.let { "${it.displayDistance} ${if (it.displayUnit == Distance.UNIT_KILOMETERS) "km" else "m"}" }
}
