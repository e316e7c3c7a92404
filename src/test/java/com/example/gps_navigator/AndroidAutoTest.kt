/*
 * Robolectric tests that play two parts against AndroidAutoService, NavigationScreen and
 * MainActivity. The car host is played through the car app-testing controllers, and the Dart side
 * through the engine messenger's callFromDart and sentToDart. connect builds the service, a
 * session and the first pushed screen, then resumes them, so any test that reads templates, taps
 * actions or calls Dart must run it first. Results are read back from returned templates, the test
 * navigation manager, the shadow notification manager and the messages sent to the main and map
 * engines.
 */
package com.example.gps_navigator

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.car.app.HandshakeInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Distance
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.testing.navigation.TestNavigationManager
import androidx.car.app.validation.HostValidator
import androidx.lifecycle.Lifecycle
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 3 a 8: o head unit (app-testing) e o lado Dart (mensageiro do stand-in) contra o app. */
@RunWith(RobolectricTestRunner::class)
class AndroidAutoTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The !! fails the test with a null-pointer error if no engine is cached under this id.
     */
    private val mainDart get() = FlutterEngineCache.getInstance().get("gpsbr.main_engine")!!.dartExecutor.binaryMessenger
    private lateinit var car: TestCarContext
    private lateinit var screen: NavigationScreen
    private lateinit var session: SessionController
    private lateinit var host: ScreenController
    private val nav get() = car.getCarService(TestNavigationManager::class.java)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val step = mapOf("instruction" to "Vire à direita na Av. Brasil", "distanceMeters" to 1500.0,
        "maneuverType" to "right", "totalDistanceMeters" to 8000.0, "nextInstruction" to "Siga em frente")
    private val route = listOf(mapOf("lat" to -23.55, "lng" to -46.63), mapOf("lat" to -23.56, "lng" to -46.64))

    /** Cada teste é um processo novo: não herda o engine do mapa do anterior. */
    @Before
    fun newProcess() {
        // Static fields live across tests in one JVM, so this reset is what lets ensureMapEngine
        // build a fresh engine.
        MainActivity.androidAutoMapEngine = null
    }

    /**
     * level is the car API level sent in the handshake, 7 by default. The screen used is the last
     * one pushed by the resumed session. Both lifecycles are driven to RESUMED so the screen
     * starts returning templates.
     */
    private fun connect(level: Int = 7) {
        val service = Robolectric.buildService(AndroidAutoService::class.java).create().get()
        car = TestCarContext.createCarContext(app)
        car.updateHandshakeInfo(HandshakeInfo("com.example.host", level))
        session = SessionController(service.onCreateSession(), car, Intent()).moveToState(Lifecycle.State.RESUMED)
        screen = car.getCarService(TestScreenManager::class.java).screensPushed.last() as NavigationScreen
        host = ScreenController(screen).moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * Returns the messenger's textual result, which tests compare with values such as "success
     * null" or "missingPlugin".
     */
    private fun dart(method: String, args: Any? = null) = mainDart.callFromDart("gpsbr/androidauto", method, args)
    private fun map() = MainActivity.androidAutoMapEngine!!
    /**
     * Method names of every message sent to the map engine, oldest first.
     */
    private fun sentToMap() = map().dartExecutor.binaryMessenger.sentToDart.map { it.second.method }
    /**
     * Diagnostic log relays are dropped, so last() gives the latest functional call.
     */
    private fun sentToMain() = mainDart.sentToDart.map { it.second.method }.filter { it != "onAaDiagLog" }

    private fun template(): Template {
        // Invalidates first, so the last returned template reflects the screen's current state.
        screen.invalidate()
        return host.templatesReturned.last()
    }

    /**
     * Throws ClassCastException when the screen is idle or shows a message, which fails the
     * calling test.
     */
    private fun routing() = (template() as NavigationTemplate).navigationInfo as RoutingInfo

    /**
     * Clicks the first action-strip action with exactly this title. It then idles the main looper
     * so the work posted by the click runs before the next assertion.
     */
    private fun tap(title: String) {
        (template() as NavigationTemplate).actionStrip!!.actions
            .first { it.title.toString() == title }.onClickDelegate!!.sendClick(object : OnDoneCallback {})
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun connectionRunsMapEntrypointAndShowsIdleScreen() {
        connect()
        // The screen itself is registered as the app manager's surface callback.
        assertSame(screen, car.getCarService(TestAppManager::class.java).surfaceCallback)
        assertEquals("androidAutoMain", map().dartExecutor.entrypoint!!.dartEntrypointFunctionName)
        assertEquals("resumed", map().lifecycleChannel.state)
        assertEquals("androidAutoConnected", sentToMain().last())
        val idle = template() as NavigationTemplate
        assertEquals("GPSBR", idle.actionStrip!!.actions.single().title.toString())
    }

    @Test
    fun idleScreenBelowCarApi2IsMessage() {
        connect(level = 1)
        assertTrue(template() is MessageTemplate)
    }

    /**
     * Without FLAG_DEBUGGABLE, only listed hosts are accepted. Setting the flag on the service's
     * applicationInfo makes createHostValidator return the allow-all validator.
     */
    @Test
    fun hostValidatorAllowsAllHostsOnlyWhenDebuggable() {
        val service = Robolectric.buildService(AndroidAutoService::class.java).create().get()
        assertTrue(service.createHostValidator().allowedHosts.containsKey("com.google.android.projection.gearhead"))
        service.applicationInfo.flags = service.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, service.createHostValidator())
    }

    @Test
    fun ensureMapEngineReusesLiveEngineAndReplacesDeadOne() {
        // A cached engine that is not executing Dart is replaced, so the first two calls give
        // different engines. Once the second engine runs an entrypoint, it is returned again.
        val idle = AndroidAutoService.ensureMapEngine(app)
        val running = AndroidAutoService.ensureMapEngine(app)
        assertNotSame(idle, running)
        running.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint("flutter_assets", "androidAutoMain"))
        assertSame(running, AndroidAutoService.ensureMapEngine(app))
    }

    @Test
    fun surfaceDrivesTheMapRenderer() {
        connect()
        val surface = Surface(SurfaceTexture(false))
        // 800x480 at 320 dpi gives devicePixelRatio 320/160 = 2.0, and the min and max sizes are
        // pinned to the surface size.
        screen.onSurfaceAvailable(SurfaceContainer(surface, 800, 480, 320))
        val renderer = map().renderer
        assertSame(surface, renderer.surface)
        val m = renderer.viewportMetrics!!
        assertEquals(2.0f, m.devicePixelRatio)
        assertEquals(listOf(800, 480, 800, 800, 480, 480), listOf(m.width, m.height, m.minWidth, m.maxWidth, m.minHeight, m.maxHeight))
        assertEquals(mapOf("width" to 800.0, "height" to 480.0, "density" to 2.0),
            map().dartExecutor.binaryMessenger.sentToDart.last().second.arguments)
        // Metrics are applied once right away and once more before 500 ms of looper time have
        // passed.
        assertEquals(1, renderer.viewportMetricsCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(2, renderer.viewportMetricsCount)

        // Losing the surface detaches it from the renderer and moves the map lifecycle to
        // inactive.
        screen.onSurfaceDestroyed(SurfaceContainer(surface, 800, 480, 320))
        assertNull(renderer.surface)
        assertEquals("inactive", map().lifecycleChannel.state)
    }

    @Test
    fun startNavigationShowsStepTripNotificationAndRoute() {
        connect()
        // Worked case: 1500 m shows as 1.5 km, "right" becomes TYPE_TURN_NORMAL_RIGHT, and
        // totalDistanceMeters 8000 gives the trip 8.0 remaining.
        assertEquals("success null", dart("startNavigation", step + ("routePoints" to route)))
        val info = routing()
        assertEquals("Vire à direita na Av. Brasil", info.currentStep!!.cue.toString())
        assertEquals(Maneuver.TYPE_TURN_NORMAL_RIGHT, info.currentStep!!.maneuver!!.type)
        assertEquals(1.5, info.currentDistance!!.displayDistance, 0.0)
        assertEquals(Distance.UNIT_KILOMETERS, info.currentDistance!!.displayUnit)
        assertEquals("Siga em frente", info.nextStep!!.cue.toString())
        assertEquals(1, nav.navigationStartedCount)
        assertEquals(8.0, nav.tripsSent.last().destinationTravelEstimates[0].remainingDistance!!.displayDistance, 0.0)
        val n = notifications.getNotification(1001)
        assertEquals("gpsbr_navigation", n.channelId)
        assertEquals("Vire à direita na Av. Brasil", n.extras.getCharSequence("android.text").toString())
        // The map receives the route together with the total distance, sent as distanceMeters.
        val setRoute = map().dartExecutor.binaryMessenger.sentToDart.last().second
        assertEquals("setRoute", setRoute.method)
        assertEquals(mapOf("routePoints" to route, "distanceMeters" to 8000.0), setRoute.arguments)

        // A second start while navigating does not report navigationStarted again.
        dart("startNavigation", step)
        assertEquals(1, nav.navigationStartedCount)
    }

    @Test
    fun updateNavigationIsDedupedAndDroppedAfterStop() {
        connect()
        dart("startNavigation", step)
        val trips = nav.tripsSent.size
        // A change of 1.5 m counts as a duplicate and sends no trip, while the next 2 m change
        // does.
        dart("updateNavigation", step + ("distanceMeters" to 1498.5))
        assertEquals(trips, nav.tripsSent.size)

        // Without routePoints, the update reaches the map only as updateManeuver.
        dart("updateNavigation", step + ("distanceMeters" to 1498.0))
        assertEquals("updateManeuver", sentToMap().last())
        // 900 m is displayed in meters, whereas 1500 m was displayed in kilometers.
        dart("updateNavigation", step + ("instruction" to "Mantenha-se à esquerda") + ("distanceMeters" to 900.0))
        assertEquals(Distance.UNIT_METERS, routing().currentDistance!!.displayUnit)
        assertEquals("Mantenha-se à esquerda", nav.tripsSent.last().steps[0].cue.toString())
        // With routePoints, the map gets a full updateNavigation instead.
        dart("updateNavigation", step + ("routePoints" to route))
        assertEquals("updateNavigation", sentToMap().last())
        // Three updates passed the dedup, so exactly three trips were added.
        assertEquals(trips + 3, nav.tripsSent.size)

        // Stopping leaves an idle NavigationTemplate, removes notification 1001, ends navigation
        // once and sends clearRoute to the map.
        dart("stopNavigation")
        assertTrue(template() is NavigationTemplate && (template() as NavigationTemplate).navigationInfo == null)
        assertNull(notifications.getNotification(1001))
        assertEquals(1, nav.navigationEndedCount)
        assertEquals("clearRoute", sentToMap().last())
        // After stop, an update changes neither the map messages nor the trips.
        dart("updateNavigation", step + ("routePoints" to route))
        assertEquals("clearRoute", sentToMap().last())
        assertEquals(trips + 3, nav.tripsSent.size)
    }

    @Test
    fun roundaboutStepReachesScreenAndTrip() {
        connect()
        // "roundabout" becomes TYPE_ROUNDABOUT_ENTER_CW on both the screen and the trip.
        dart("startNavigation", step + ("maneuverType" to "roundabout"))
        assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_CW, routing().currentStep!!.maneuver!!.type)
        assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_CW, nav.tripsSent.last().steps[0].maneuver!!.type)
    }

    @Test
    fun positionSetsSpeedAboveWalkingAndRelaysReachBothSides() {
        connect()
        dart("startNavigation", step)
        fun eta() = nav.tripsSent.last().destinationTravelEstimates[0].arrivalTimeAtDestination!!.timeSinceEpochMillis
        val defaultEta = eta()
        // startNavigation is called again after each position so a fresh trip carries the new
        // estimate. At 5 km/h the arrival stays within 5 s of the default; at 100 km/h it comes
        // more than 200 s earlier.
        dart("updatePosition", mapOf("speedKmh" to 5.0, "lat" to -23.55))
        assertEquals("updatePosition", sentToMap().last())
        dart("startNavigation", step)
        assertTrue(kotlin.math.abs(eta() - defaultEta) < 5_000)
        dart("updatePosition", mapOf("speedKmh" to 100.0, "lat" to -23.55))
        dart("startNavigation", step)
        assertTrue(eta() < defaultEta - 200_000)

        dart("updateNextRoad", mapOf("name" to "Rua Augusta"))
        assertEquals("updateNextRoad", sentToMap().last())
        val mapDart = map().dartExecutor.binaryMessenger
        // aaGpsToMain on the map channel is forwarded to the main engine as aaGpsUpdate with
        // unchanged arguments, and aaDiagLog arrives there as onAaDiagLog.
        mapDart.callFromDart("gpsbr/androidauto_map", "aaGpsToMain", mapOf("lat" to -23.5))
        assertEquals(mapOf("lat" to -23.5), mainDart.sentToDart.last { it.second.method == "aaGpsUpdate" }.second.arguments)
        mapDart.callFromDart("gpsbr/androidauto_map", "aaDiagLog", mapOf("msg" to "oi"))
        assertEquals("onAaDiagLog" to mapOf("msg" to "oi"), mainDart.sentToDart.last().second.let { it.method to it.arguments })
    }

    @Test
    fun driverAndHostActionsReachDart() {
        connect()
        dart("startNavigation", step)
        tap("Recalcular")
        assertEquals("recalculateRoute", sentToMain().last())
        // Cancelar also returns the screen to idle, not only notifying Dart.
        tap("Cancelar")
        assertEquals("cancelRoute", sentToMain().last())
        assertNull((template() as NavigationTemplate).navigationInfo)

        dart("startNavigation", step)
        // A host-initiated stop is reported to Dart as cancelRoute and ends navigation exactly
        // once.
        nav.navigationManagerCallback!!.onStopNavigation()
        assertTrue(sentToMain().contains("cancelRoute"))
        assertEquals(1, nav.navigationEndedCount)
        assertNull((template() as NavigationTemplate).navigationInfo)
    }

    @Test
    fun disconnectReleasesMapEngineAndNextConnectionBuildsNewOne() {
        connect()
        val older = host
        // The second connect happens before the first screen is destroyed. Destroying the old
        // screen must leave the new connection's map working.
        connect()
        older.moveToState(Lifecycle.State.DESTROYED)
        assertEquals("success null", dart("startNavigation", step))
        assertEquals("setRoute", sentToMap().last())
        val engine = map()
        host.moveToState(Lifecycle.State.DESTROYED)
        // Ending the session reports androidAutoDisconnected, clears the static engine and stops
        // its Dart. The channel then answers missingPlugin.
        session.moveToState(Lifecycle.State.DESTROYED)
        assertEquals("androidAutoDisconnected", sentToMain().last())
        assertNull(MainActivity.androidAutoMapEngine)
        assertTrue(!engine.dartExecutor.isExecutingDart)
        assertEquals("missingPlugin", dart("startNavigation", step))

        // The next connection gets a new engine rather than the destroyed one.
        connect()
        assertNotSame(engine, map())
    }
}
