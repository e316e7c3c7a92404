/*
 * Draws a Flutter map engine onto the Android Auto surface and mirrors turn-by-turn state sent by
 * the phone's Dart app into the car host. The Dart app calls startNavigation, updateNavigation,
 * stopNavigation and updatePosition on MainActivity.autoChannel, and onMethodCall handles them.
 * Each call stores the step fields, pushes a Trip to NavigationManager, calls invalidate so
 * onGetTemplate rebuilds, and forwards route or position data to the map engine over mapChannel.
 * Map-side messages on "gpsbr/androidauto_map" are relayed back to the app channel. The companion
 * activeScreen lets a channel created later attach to the current Screen. navManagerStarted keeps
 * navigationStarted and navigationEnded paired, and onDestroy removes handlers and destroys the
 * engine unless a newer Screen still uses it.
 */
package com.example.gps_navigator

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Distance
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.car.app.navigation.model.Destination
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.navigation.model.Trip
import androidx.core.app.NotificationCompat

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.TimeZone

/**
 * Holds the navigation state copied from Dart, the map engine handle and the log counters. It is
 * both the handler of the app's navigation channel and the map SurfaceCallback, so calls from Dart
 * and from the host read and write the same fields.
 */
class NavigationScreen(
    carContext: CarContext,
    private val mapEngine: FlutterEngine
) : Screen(carContext), MethodChannel.MethodCallHandler, SurfaceCallback {

    // Companion: permite reconectar o canal de navegação ao Screen ativo
    companion object {
        @Volatile var activeScreen: NavigationScreen? = null

        /**
         * Attaches a channel created elsewhere to whichever Screen is current. With no active
         * Screen this does nothing, and a null channel is only logged by connectNavigationChannel.
         */
        fun updateChannel(channel: MethodChannel?) {
            activeScreen?.connectNavigationChannel(channel)
        }
    }

    /**
     * Picks the template in onGetTemplate: true builds the turn-by-turn template and false the
     * idle one. startNavigation sets it; stopNavigation, the host stop callback and the Cancelar
     * button clear it.
     */
    private var isNavigating   = false
    /**
     * Current step as last accepted from Dart, read by pushTripToNavigationManager and
     * buildNavigationTemplate. distanceMeters is the distance to the next maneuver and
     * totalDistMeters the distance used for the destination estimate.
     */
    private var instruction    = ""
    private var distanceMeters = 0.0
    /**
     * A string key that maneuverTypeFrom translates; any key it does not list is shown as
     * straight.
     */
    private var maneuverType   = "straight"
    private var totalDistMeters = 0.0
    private var nextInstruction = ""

    /**
     * True only between a successful navigationStarted() and the next navigationEnded(). Every
     * path that ends navigation checks it, and pushTripToNavigationManager returns early while it
     * is false, so no trip is sent outside a started session.
     */
    private var navManagerStarted = false
    // Velocidade conhecida do GPS (m/s) — atualizada via updatePosition.
    // Default 50 km/h.
    private var lastSpeedMs = 13.88888888888889
    /**
     * Fetched from the car service on first use; registering the callback in init is what triggers
     * that first use.
     */
    private val navigationManager: NavigationManager by lazy {
        carContext.getCarService(NavigationManager::class.java)
    }

    /**
     * Used only to thin out logging in onGetTemplate.
     */
    private var templateCount = 0
    /**
     * Thins out forwardToMap logs: the first 5 calls are logged, then every 30th.
     */
    private var forwardCount  = 0
    /**
     * Channel on the map engine's messenger. It is null after onDestroy and rebuilt in
     * onSurfaceAvailable when null; forwardToMap drops calls while it is null.
     */
    private var mapChannel: MethodChannel? = null

    /**
     * Registers as activeScreen before anything else, so updateChannel can reach this instance at
     * once. It then builds the map channel, connects the navigation channel, installs the host
     * callback and adds the lifecycle observer. Each risky step has its own try, so one failure
     * does not stop the later steps.
     */
    init {
        activeScreen = this
        AaFileLog.log(carContext, "NavigationScreen.init")
        // A null autoChannel means connectNavigationChannel only logs here, and the channel must
        // reach this Screen later through updateChannel.
        AaFileLog.log(carContext, "  autoChannel=${if (MainActivity.autoChannel != null) "OK" else "NULL (app Dart não iniciou)"}")

        // Canal do mapa criado no init
        mapChannel = MethodChannel(
            mapEngine.dartExecutor.binaryMessenger,
            "gpsbr/androidauto_map"
        ).also { ch ->
            ch.setMethodCallHandler { call, result ->
                when (call.method) {
                    "aaGpsToMain" -> {
                        // Passes the map side's arguments unchanged to the app as aaGpsUpdate; if
                        // autoChannel is null, nothing is sent.
                        try { MainActivity.autoChannel?.invokeMethod("aaGpsUpdate", call.arguments) }
                        catch (e: Exception) { Log.e("GPSBR_AA", "aaGpsToMain relay falhou: ${e.message}") }
                    }
                    "aaDiagLog" -> {
                        // Non-map arguments, or a missing or non-string msg, become an empty
                        // message that is still relayed.
                        val msg = (call.arguments as? Map<*, *>)?.get("msg") as? String ?: ""
                        try { MainActivity.autoChannel?.invokeMethod("onAaDiagLog", mapOf("msg" to msg)) }
                        catch (e: Exception) { Log.e("GPSBR_AA", "aaDiagLog relay falhou: ${e.message}") }
                    }
                }
                // Replies success for every method, unknown ones included, so callers on the map
                // side never receive notImplemented.
                result.success(null)
            }
        }
        Log.i("GPSBR_AA", "  mapChannel criado (init) ✓")
        // Conecta o canal de navegação (setMethodCallHandler + invokeMethod androidAutoConnected)
        // Erro é capturado para não propagar em cadeia para o surface/map
        try {
            connectNavigationChannel(MainActivity.autoChannel)
        } catch (e: Exception) {
            Log.e("GPSBR_AA", "  connectNavigationChannel FALHOU: ${e.message}", e)
        }

        // Trata o pedido de parar navegação vindo do host.
        try {
            navigationManager.setNavigationManagerCallback(object : NavigationManagerCallback {
                // Stop requested by the host. It asks Dart to cancel the route, ends the
                // NavigationManager session if one was started, and switches to the idle template.
                // It leaves the post-stop window, dedupe fields and notification as they are.
                override fun onStopNavigation() {
                    relayLog("[AA-kt] NavigationManagerCallback.onStopNavigation (host pediu)")
                    // Sinaliza o app pra cancelar a rota
                    try { MainActivity.autoChannel?.invokeMethod("cancelRoute", null) } catch (_: Exception) {}
                    // Termina o NavigationManager e cai pra template idle
                    if (navManagerStarted) {
                        navigationManager.navigationEnded()
                        // Reset after ending, so the next startNavigation calls navigationStarted
                        // again.
                        navManagerStarted = false
                    }
                    isNavigating = false
                    // Makes the host call onGetTemplate, which now returns the idle template
                    // because isNavigating is false.
                    invalidate()
                }
                override fun onAutoDriveEnabled() {} // não usado
            })
            relayLog("[AA-kt] NavigationManagerCallback registrado")
        } catch (e: Exception) {
            Log.e("GPSBR_AA", "  setNavigationManagerCallback FALHOU: ${e.message}", e)
        }

        // Lifecycle do Screen — loga os eventos e libera recursos no onDestroy
        lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
            override fun onStart(owner: androidx.lifecycle.LifecycleOwner) {
                AaFileLog.log(carContext, "lifecycle: onStart")
            }
            override fun onResume(owner: androidx.lifecycle.LifecycleOwner) {
                AaFileLog.log(carContext, "lifecycle: onResume")
            }
            override fun onPause(owner: androidx.lifecycle.LifecycleOwner) {
                AaFileLog.log(carContext, "lifecycle: onPause")
            }
            override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {
                AaFileLog.log(carContext, "lifecycle: onStop")
            }
            override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) {
                // Cleanup order matters: clear the global reference first, then end the session,
                // then notify Dart, and only then decide, from the remaining activeScreen, whether
                // the handlers and the engine belong to this instance.
                AaFileLog.log(carContext, "lifecycle: onDestroy — limpando recursos")
                // Solta a referência global se ainda aponta para esta Screen
                val wasActive = Companion.activeScreen === this@NavigationScreen
                if (wasActive) {
                    Companion.activeScreen = null
                }
                if (navManagerStarted) {
                    try { navigationManager.navigationEnded() } catch (_: Exception) {}
                    navManagerStarted = false
                }
                // The notification is cancelled only while navigating, because startNavigation is
                // what shows it.
                if (isNavigating) cancelNavigationNotification()
                // Sinaliza ao Dart "Android Auto desconectado"
                try {
                    MainActivity.autoChannel?.invokeMethod("androidAutoDisconnected", null)
                } catch (e: Exception) {
                    AaFileLog.log(carContext, "androidAutoDisconnected invoke falhou: ${e.message}")
                }
                // Desregistra os handlers vinculados a esta instância antes de
                // destruir o engine. Se uma Screen mais nova já assumiu o canal
                // ou o engine, eles ficam com ela.
                val engineInUse = Companion.activeScreen?.mapEngine === mapEngine
                // engineInUse is computed after activeScreen may have been cleared, so it is true
                // only when another Screen is active and holds the same FlutterEngine. In that
                // case the map handler and the engine are left for that Screen. The navigation
                // handler is cleared only if this Screen was active; otherwise a newer Screen has
                // already installed itself.
                if (wasActive) try { MainActivity.autoChannel?.setMethodCallHandler(null) } catch (_: Exception) {}
                if (!engineInUse) try { mapChannel?.setMethodCallHandler(null) } catch (_: Exception) {}
                // Nulling the channel makes any late forwardToMap call drop its message instead of
                // calling into an engine that may be destroyed.
                mapChannel = null

                // Destrói o engine do mapa e zera o handle global se for o mesmo.
                try {
                    if (!engineInUse) mapEngine.destroy()
                } catch (e: Exception) {
                    AaFileLog.log(carContext, "lifecycle: mapEngine.destroy falhou: ${e.message}")
                }
                // Clears MainActivity's global engine reference only when it is this engine and
                // this instance destroyed it.
                if (!engineInUse && MainActivity.androidAutoMapEngine === mapEngine) {
                    MainActivity.androidAutoMapEngine = null
                }
            }
        })
    }

    /**
     * Installs this Screen as handler before announcing androidAutoConnected, so calls Dart makes
     * in reply already land here. Calling it again simply replaces the handler, and a null channel
     * is only logged.
     */
    private fun connectNavigationChannel(channel: MethodChannel?) {
        if (channel == null) {
            AaFileLog.log(carContext, "connectNavigationChannel: canal null — Dart ainda não iniciou")
            return
        }
        channel.setMethodCallHandler(this)
        try {
            channel.invokeMethod("androidAutoConnected", null)
            AaFileLog.log(carContext, "connectNavigationChannel ✓ — notificou Dart")
        } catch (e: Exception) {
            AaFileLog.log(carContext, "connectNavigationChannel: invokeMethod FALHOU: ${e.message}")
        }
    }

    // ─────────────────────────────────────────────────────
    // MAPA FULLSCREEN
    // ─────────────────────────────────────────────────────

    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
        Log.i("GPSBR_AA", "═══ onSurfaceAvailable ═══")
        // A null surface aborts before the Dart entrypoint or the renderer is touched.
        val surface = surfaceContainer.surface ?: run {
            Log.w("GPSBR_AA", "  surface=null, abortando"); return
        }

        val w   = surfaceContainer.width
        val h   = surfaceContainer.height
        val dpi = surfaceContainer.dpi
        Log.i("GPSBR_AA", "  surface=${w}x${h} dpi=$dpi")

        // 1. Inicia o entrypoint Dart (não reinicia se já rodando)
        if (!mapEngine.dartExecutor.isExecutingDart) {
            // Runs only when the engine is not yet executing Dart. A surface recreated later
            // therefore reuses the running isolate and its state instead of starting
            // androidAutoMain again.
            try {
                val bundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath()
                Log.i("GPSBR_AA", "  bundlePath=$bundlePath")
                mapEngine.dartExecutor.executeDartEntrypoint(
                    DartExecutor.DartEntrypoint(bundlePath, "androidAutoMain")
                )
                Log.i("GPSBR_AA", "  dartExecutor.executeDartEntrypoint ✓")
            } catch (e: Exception) {
                Log.e("GPSBR_AA", "  executeDartEntrypoint FALHOU: ${e.message}", e)
                // If the entrypoint fails, no rendering is attempted for this surface.
                return
            }
        } else {
            Log.i("GPSBR_AA", "  dartExecutor já rodando")
        }

        // 2. Garante que o canal está inicializado
        if (mapChannel == null) {
            // Unlike the channel built in init, this one gets no method call handler, so it only
            // carries calls from native code to Dart.
            mapChannel = MethodChannel(
                mapEngine.dartExecutor.binaryMessenger,
                "gpsbr/androidauto_map"
            )
            Log.i("GPSBR_AA", "  mapChannel criado ✓")
        }

        // 3. Conecta o renderer e configura o viewport
        //
        // O tamanho é aplicado em três camadas:
        //   1. setViewportMetrics imediato
        //   2. setViewportMetrics com atraso de 500ms
        //   3. setSurfaceSize via canal Dart
        val ratio = dpi / 160.0f
        // The ratio is dpi over the Android baseline of 160. For example, dpi 240 gives 1.5, so an
        // 800x480 surface is laid out as about 533x320 logical pixels. Setting min and max equal
        // to the surface size fixes the layout to exactly that size.
        val metrics = FlutterRenderer.ViewportMetrics().apply {
            devicePixelRatio = ratio
            width     = w
            height    = h
            minWidth  = w;  maxWidth  = w
            minHeight = h;  maxHeight = h
        }
        try {
            mapEngine.renderer.startRenderingToSurface(surface, false)
            // 1. Imediato
            mapEngine.renderer.setViewportMetrics(metrics)
            Log.i("GPSBR_AA", "  startRenderingToSurface ✓ ratio=$ratio ${w}x${h}")

            // 2. Reaplica após 500ms
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    // Re-sends the same metrics 500 ms later on the main looper. Nothing cancels
                    // this post, so it also runs if the surface was destroyed in between; any
                    // error is only logged.
                    mapEngine.renderer.setViewportMetrics(metrics)
                    Log.i("GPSBR_AA", "  setViewportMetrics (delayed) ✓ ${w}x${h}")
                } catch (e: Exception) {
                    Log.e("GPSBR_AA", "  setViewportMetrics (delayed) FALHOU: ${e.message}")
                }
            }, 500L)

            // 3. Canal Dart como terceira camada, independente do nativo
            mapChannel?.invokeMethod("setSurfaceSize", mapOf(
                "width" to w.toDouble(), "height" to h.toDouble(), "density" to ratio.toDouble()
            ))
        } catch (e: Exception) {
            // Any failure in this block also skips appIsResumed below.
            Log.e("GPSBR_AA", "  startRenderingToSurface FALHOU: ${e.message}", e)
            return
        }

        // 4. Sinaliza ao Dart que o app está "resumed"
        try { mapEngine.lifecycleChannel.appIsResumed() } catch (_: Exception) {}
    }

    /**
     * Only stops drawing and marks the app inactive. The engine and its Dart code keep running, so
     * the next onSurfaceAvailable skips the entrypoint.
     */
    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
        Log.i("GPSBR_AA", "onSurfaceDestroyed")
        try { mapEngine.renderer.stopRenderingToSurface() } catch (e: Exception) {
            Log.w("GPSBR_AA", "stopRenderingToSurface: ${e.message}")
        }
        try { mapEngine.lifecycleChannel.appIsInactive() } catch (_: Exception) {}
    }

    /**
     * Visible and stable area changes are ignored; the map is sized only from the full surface in
     * onSurfaceAvailable.
     */
    override fun onVisibleAreaChanged(visibleArea: android.graphics.Rect) {}
    override fun onStableAreaChanged(stableArea: android.graphics.Rect) {}

    // Propaga log pro arquivo de log + canal do app
    private fun relayLog(msg: String) {
        // Writes the line to the file log and mirrors it to the app as onAaDiagLog; a failed relay
        // is ignored.
        AaFileLog.log(carContext, msg)
        try { MainActivity.autoChannel?.invokeMethod("onAaDiagLog", mapOf("msg" to msg)) } catch (_: Exception) {}
    }

    // ─────────────────────────────────────────────────────
    // MethodCallHandler — GPS → template navegação + mapa
    // ─────────────────────────────────────────────────────

    // Contadores para reduzir logs de updateNavigation.
    // skipped conta updates ignorados (janela pós-stop / dedupe).
    private var updateNavCount = 0
    /**
     * One counter for both skip reasons (post-stop window and dedupe). startNavigation and
     * stopNavigation reset it, but an accepted update does not, so it keeps growing across
     * accepted updates.
     */
    private var updateNavSkipped = 0

    // Último estado aplicado por startNavigation/updateNavigation (usado no dedupe)
    private var lastNavInstr = ""
    private var lastNavManeuver = ""
    /**
     * The value -1 means "no baseline", and it forces the distance clause of the dedupe check to
     * let the next update through.
     */
    private var lastNavDistMeters = -1.0
    private var lastNavHadRoutePoints = false

    // Janela pós-stop: após stopNavigation, updateNavigation é ignorado por
    // 30 segundos (ou até um novo startNavigation).
    private var pendingStopUntilNs = 0L

    /**
     * Every path ends in result.success(null): early returns for non-map arguments, unknown
     * methods, and caught exceptions alike. Dart therefore never receives an error or a
     * notImplemented from this handler.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try { when (call.method) {

            "startNavigation" -> {
                // Non-map arguments leave all state unchanged.
                val args = call.arguments as? Map<String, Any?> ?: return result.success(null)
                instruction     = args["instruction"] as? String ?: ""
                // Any Number is accepted, so integer and floating values from Dart both become a
                // Double; a missing key becomes 0.
                distanceMeters  = (args["distanceMeters"]  as? Number)?.toDouble() ?: 0.0
                maneuverType    = args["maneuverType"]      as? String ?: "straight"
                totalDistMeters = (args["totalDistanceMeters"] as? Number)?.toDouble() ?: 0.0
                nextInstruction = args["nextInstruction"]  as? String ?: ""
                isNavigating = true
                // Sai da janela pós-stop
                pendingStopUntilNs = 0L
                // Seeds the dedupe baseline with the start values, so an identical
                // updateNavigation right after the start is dropped.
                lastNavInstr = instruction
                lastNavManeuver = maneuverType
                lastNavDistMeters = distanceMeters
                lastNavHadRoutePoints = args.containsKey("routePoints")
                updateNavSkipped = 0
                val rpCount = (args["routePoints"] as? List<*>)?.size ?: 0
                relayLog("[AA-kt] startNavigation: instr=\"$instruction\" man=$maneuverType distStep=${distanceMeters.toInt()}m totalDist=${totalDistMeters.toInt()}m rpCount=$rpCount → invalidate+forwardToMap(setRoute)")
                // Uses notification id 1001, so repeated starts replace the same notification with
                // the new instruction text.
                showNavigationNotification(instruction)
                // navigationStarted is called once per session; a second start while started only
                // pushes the trip. If it throws, the flag stays false and
                // pushTripToNavigationManager does nothing until a later start succeeds.
                if (!navManagerStarted) {
                    try {
                        navigationManager.navigationStarted()
                        navManagerStarted = true
                        relayLog("[AA-kt] navigationManager.navigationStarted() ✓")
                    } catch (e: Exception) {
                        relayLog("[AA-kt] navigationStarted FALHOU: ${e.message}")
                    }
                }
                pushTripToNavigationManager()
                invalidate()
                // Passa só routePoints + distância total ao mapa.
                forwardToMap("setRoute", buildMapRouteArgs(args))
            }

            "updateNavigation" -> {
                val args = call.arguments as? Map<String, Any?> ?: return result.success(null)
                // Janela pós-stop: ignora silenciosamente
                if (System.nanoTime() < pendingStopUntilNs) {
                    // Updates are dropped until System.nanoTime passes the deadline that
                    // stopNavigation set 30 s ahead; startNavigation writes 0 to end the window
                    // early.
                    updateNavSkipped++
                    if (updateNavSkipped == 1 || updateNavSkipped % 30 == 0)
                        relayLog("[AA-kt] updateNavigation DESCARTADO#$updateNavSkipped — em janela pós-stop")
                    return result.success(null)
                }
                val newInstruction    = args["instruction"] as? String ?: ""
                val newDistanceMeters = (args["distanceMeters"] as? Number)?.toDouble() ?: 0.0
                val newManeuverType   = args["maneuverType"]  as? String ?: "straight"
                val newTotalDist      = (args["totalDistanceMeters"] as? Number)?.toDouble() ?: 0.0
                val newNextInstruction = args["nextInstruction"]   as? String ?: ""
                // Only the presence of the key counts, so a routePoints entry with a null value
                // still forces an update and a route forward.
                val hasRoutePoints = args.containsKey("routePoints")

                // Dedupe: sem routePoints e no mesmo estado (instrução, manobra e
                // distância com diferença < 2 m), não repete pushTrip/forwardToMap.
                val distDiff = kotlin.math.abs(newDistanceMeters - lastNavDistMeters)
                // Example: baseline 120 m, new 119 m, same instruction and maneuver, no
                // routePoints gives a diff of 1, under 2, so it is skipped; 117.5 m gives 2.5 and
                // is accepted. The baseline moves only on accept, so distance steps of 0.5 m pass
                // about every fourth call. A baseline of -1 always passes.
                val shouldUpdate = hasRoutePoints ||
                    newInstruction != lastNavInstr ||
                    newManeuverType != lastNavManeuver ||
                    !(lastNavDistMeters >= 0.0 && distDiff < 2.0)

                if (!shouldUpdate) {
                    updateNavSkipped++
                    if (updateNavSkipped == 1 || updateNavSkipped % 30 == 0)
                        relayLog("[AA-kt] updateNavigation dedupe#$updateNavSkipped (mesmo estado)")
                    return result.success(null)
                }

                // A change only in total distance or next instruction does not trigger an update
                // on its own; those values are stored only when one of the other clauses passes.
                instruction   = newInstruction
                distanceMeters = newDistanceMeters
                maneuverType  = newManeuverType
                totalDistMeters = newTotalDist
                nextInstruction = newNextInstruction
                lastNavInstr = newInstruction
                lastNavManeuver = newManeuverType
                lastNavDistMeters = newDistanceMeters
                lastNavHadRoutePoints = hasRoutePoints

                // Logs while not navigating, on the first accepted update, and on every 30th after
                // that.
                if (!isNavigating || updateNavCount == 0 || updateNavCount % 30 == 0) {
                    relayLog("[AA-kt] updateNavigation#${updateNavCount + 1} isNavigating=$isNavigating instr=\"$instruction\" distStep=${distanceMeters.toInt()}m hasRoutePoints=$hasRoutePoints skipped=$updateNavSkipped")
                }
                updateNavCount++
                pushTripToNavigationManager()
                invalidate()
                // With routePoints the map gets the route plus the total distance; without them it
                // gets only the current step distance as updateManeuver.
                if (hasRoutePoints) {
                    forwardToMap("updateNavigation", buildMapRouteArgs(args))
                } else {
                    // Sem routePoints: atualiza só a distância até a próxima manobra.
                    forwardToMap("updateManeuver", mapOf("distanceMeters" to distanceMeters))
                }
            }

            "stopNavigation" -> {
                // Clears the step text, counters and dedupe baseline, and opens a 30 s window
                // during which updateNavigation is dropped. distanceMeters, maneuverType and the
                // other step fields keep their old values.
                relayLog("[AA-kt] stopNavigation → invalidate+clearRoute (skipped=$updateNavSkipped)")
                isNavigating = false
                instruction = ""
                updateNavCount = 0
                // Ignora updateNavigation pelos próximos 30 segundos
                pendingStopUntilNs = System.nanoTime() + 30_000_000_000L
                // The baseline is reset to -1, so the first update after the window is accepted
                // whatever its distance.
                lastNavInstr = ""
                lastNavManeuver = ""
                lastNavDistMeters = -1.0
                lastNavHadRoutePoints = false
                updateNavSkipped = 0
                // Cancelled whether or not a notification is showing; cancelling an absent id has
                // no effect.
                cancelNavigationNotification()
                if (navManagerStarted) {
                    try {
                        navigationManager.navigationEnded()
                        relayLog("[AA-kt] navigationManager.navigationEnded() ✓")
                    } catch (e: Exception) {
                        relayLog("[AA-kt] navigationEnded FALHOU: ${e.message}")
                    }
                    // The flag is cleared even when navigationEnded threw, so the next start calls
                    // navigationStarted again.
                    navManagerStarted = false
                }
                invalidate()
                forwardToMap("clearRoute", null)
            }

            // Acima de 5 km/h a velocidade do GPS vira lastSpeedMs (usada no ETA);
            // a posição é repassada ao mapa.
            "updatePosition" -> {
                // Non-map arguments are neither used for speed nor forwarded.
                val args = call.arguments as? Map<String, Any?> ?: return result.success(null)
                val kmh = (args["speedKmh"] as? Number)?.toDouble() ?: 0.0
                // Readings at or below 5 km/h keep the previous speed. For example, 72 km/h stores
                // 20 m/s, while 3 km/h leaves the default 13.89 m/s (50 km/h) or the last value.
                if (kmh > 5.0) lastSpeedMs = kmh / 3.6
                forwardToMap("updatePosition", args)
            }

            "updateNextRoad" -> {
                // Repassa ao mapa.
                forwardToMap("updateNextRoad", call.arguments)
            }
        }
        } catch (e: Exception) {
            // Captura exceção; o resultado é sempre respondido abaixo
            AaFileLog.log(carContext, "onMethodCall(${call.method}) ERRO: ${e.message}")
            Log.e("GPSBR_AA", "onMethodCall(${call.method})", e)
        }
        // This single reply also covers the branches that finish without returning.
        result.success(null)
    }

    // Filtra args de rota pra mandar ao mapa só routePoints + distância total.
    private fun buildMapRouteArgs(args: Map<String, Any?>): Map<String, Any?> = mapOf(
        "routePoints"    to args["routePoints"],
        "distanceMeters" to totalDistMeters
    )

    /**
     * The counter grows before invokeMethod, even when that call throws. No result callback is
     * passed, so errors on the Dart side never come back here.
     */
    private fun forwardToMap(method: String, args: Any?) {
        val ch = mapChannel
        if (ch == null) {
            Log.w("GPSBR_AA", "forwardToMap($method): mapChannel NULL — descartando")
            return
        }
        try {
            forwardCount++
            if (forwardCount <= 5 || forwardCount % 30 == 0) {
                Log.i("GPSBR_AA", "forwardToMap#$forwardCount($method)")
            }
            ch.invokeMethod(method, args)
        } catch (e: Exception) {
            Log.e("GPSBR_AA", "forwardToMap($method) ERRO: ${e.message}")
        }
    }

    // ─────────────────────────────────────────────────────
    // Templates
    // ─────────────────────────────────────────────────────

    override fun onGetTemplate(): Template {
        // Called by the host after each invalidate; only the first 3 calls and every 50th are
        // logged.
        templateCount++
        // Loga estado nas 3 primeiras chamadas e depois a cada 50
        if (templateCount <= 3 || templateCount % 50 == 0) {
            relayLog("[AA-kt] onGetTemplate#$templateCount isNavigating=$isNavigating → ${if (isNavigating) "buildNavigationTemplate" else "buildIdleTemplate"}")
        }
        return try {
            if (isNavigating) buildNavigationTemplate() else buildIdleTemplate()
        } catch (e: Exception) {
            relayLog("[AA-kt] onGetTemplate ERRO: ${e.message}")
            // Any builder failure still returns a valid template that shows the exception text, so
            // the host always gets something to draw.
            MessageTemplate.Builder("Erro interno: ${e.message}")
                .setTitle("GPSBR")
                .setHeaderAction(Action.APP_ICON)
                .build()
        }
    }

    // Fora de rota: NavigationTemplate só com a ação GPSBR (o mapa é a superfície).
    // Hosts com API de carro abaixo de 2 recebem uma MessageTemplate.
    private fun buildIdleTemplate(): Template {
        // If the level cannot be read it is treated as 1, which selects the message template.
        val apiLevel = try { carContext.carAppApiLevel } catch (_: Exception) { 1 }
        // Level 2 and above get a NavigationTemplate with a single label action and an empty click
        // handler, and the map stays visible on the surface behind it.
        return if (apiLevel >= 2) {
            NavigationTemplate.Builder()
                .setActionStrip(ActionStrip.Builder()
                    .addAction(Action.Builder()
                        .setTitle("GPSBR")
                        .setOnClickListener { }
                        .build())
                    .build())
                .build()
        } else {
            MessageTemplate.Builder("Atualize o Android Auto para ver o mapa.")
                .setTitle("GPSBR Navegação")
                .setHeaderAction(Action.APP_ICON)
                .build()
        }
    }

    /**
     * The ETA is now plus distance divided by the speed, with a floor of 5 m/s. Example: 1500 m at
     * 20 m/s gives 75 s; at 3 m/s the floor applies and gives 300 s. Because lastSpeedMs is only
     * set above 5 km/h (about 1.39 m/s), the floor matters between about 5 and 18 km/h.
     */
    private fun pushTripToNavigationManager() {
        if (!navManagerStarted) return
        try {
            val maneuver = Maneuver.Builder(maneuverTypeFrom(maneuverType)).build()
            val step     = Step.Builder(instruction).setManeuver(maneuver).build()
            val distStep = distanceFrom(distanceMeters)
            val etaNext  = DateTimeWithZone.create(System.currentTimeMillis() + ((distanceMeters / maxOf(lastSpeedMs, 5.0)) * 1000).toLong(), TimeZone.getDefault())
            val estNext  = TravelEstimate.Builder(distStep, etaNext).build()
            val etaDest  = DateTimeWithZone.create(System.currentTimeMillis() + ((totalDistMeters / maxOf(lastSpeedMs, 5.0)) * 1000).toLong(), TimeZone.getDefault())
            val estDest  = TravelEstimate.Builder(distanceFrom(totalDistMeters), etaDest).build()
            // The destination always carries the fixed name "Destino".
            val destination = Destination.Builder().setName("Destino").build()
            // Each push replaces the trip with one destination and one step, both built from the
            // current fields.
            navigationManager.updateTrip(Trip.Builder().addDestination(destination, estDest).addStep(step, estNext).build())
        } catch (e: Exception) { relayLog("[AA-kt] updateTrip FALHOU: ${e.message}") }
    }

    /**
     * Logs on every call, then builds the template from the current fields. The destination ETA
     * uses the same speed floor as pushTripToNavigationManager.
     */
    private fun buildNavigationTemplate(): Template {
        relayLog("[AA-kt] buildNavigationTemplate: instr=\"$instruction\" man=$maneuverType dist=${distanceMeters.toInt()}m nextInstr=\"$nextInstruction\" totalDist=${totalDistMeters.toInt()}m")
        // RoutingInfo — manobra atual + próxima (se disponível)
        val currentStep = Step.Builder(instruction)
            .setManeuver(Maneuver.Builder(maneuverTypeFrom(maneuverType)).build())
            .build()

        // A next step is added only when nextInstruction is not empty, and it carries no maneuver
        // icon.
        val routingInfo = RoutingInfo.Builder()
            .setCurrentStep(currentStep, distanceFrom(distanceMeters))
            .apply {
                if (nextInstruction.isNotEmpty()) {
                    setNextStep(Step.Builder(nextInstruction).build())
                }
            }
            .build()

        // TravelEstimate final — tempo total restante
        val tripEstimate = TravelEstimate.Builder(
            distanceFrom(totalDistMeters),
            DateTimeWithZone.create(
                System.currentTimeMillis() + ((totalDistMeters / maxOf(lastSpeedMs, 5.0)) * 1000).toLong(),
                TimeZone.getDefault()
            )
        ).build()

        return NavigationTemplate.Builder()
            .setNavigationInfo(routingInfo)
            .setDestinationTravelEstimate(tripEstimate)
            .setActionStrip(
                ActionStrip.Builder()
                    .addAction(Action.Builder()
                        .setTitle("Cancelar")
                        .setOnClickListener {
                            // 1) Avisa ao app principal
                            MainActivity.autoChannel?.invokeMethod("cancelRoute", null)
                            // 2) Volta para o idle já — não depende do app responder
                            isNavigating = false
                            // Switches to idle at once, but leaves the NavigationManager session,
                            // the notification and the dedupe state as they are; those are reset
                            // by the stopNavigation call.
                            invalidate()
                        }
                        .build()
                    )
                    .addAction(Action.Builder()
                        .setTitle("Recalcular")
                        .setOnClickListener {
                            // Only asks Dart to recalculate; the screen stays the same until a new
                            // start or update arrives.
                            MainActivity.autoChannel?.invokeMethod("recalculateRoute", null)
                        }
                        .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Creates the low-importance channel on every call before posting. Request code 0 and
     * FLAG_UPDATE_CURRENT mean repeated calls reuse one PendingIntent that opens MainActivity.
     */
    private fun showNavigationNotification(text: String) {
        try {
            val ctx = carContext
            // Notification channels exist only from Android 8.0 (API 26), so older versions post
            // without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = android.app.NotificationChannel(
                    "gpsbr_navigation", "Navegação GPSBR",
                    android.app.NotificationManager.IMPORTANCE_LOW
                )
                (ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
                    .createNotificationChannel(channel)
            }
            val intent = android.app.PendingIntent.getActivity(
                ctx, 0,
                android.content.Intent(ctx, MainActivity::class.java),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(ctx, "gpsbr_navigation")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentTitle("GPSBR — Navegando")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(intent)
                .build()
            (ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
                .notify(1001, notification)
        } catch (e: Exception) {
            Log.e("GPSBR_AA", "showNavigationNotification ERRO: ${e.message}")
        }
    }

    /**
     * Cancels the same id 1001 that showNavigationNotification posts.
     */
    private fun cancelNavigationNotification() {
        try {
            (carContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
                .cancel(1001)
        } catch (e: Exception) {
            Log.e("GPSBR_AA", "cancelNavigationNotification ERRO: ${e.message}")
        }
    }

    /**
     * Values from 1000 up are shown in kilometers: 1500 gives 1.5 km and 999 gives 999 m. Zero or
     * negative values take the meters branch unchanged.
     */
    private fun distanceFrom(meters: Double): Distance {
        return if (meters >= 1000) {
            Distance.create(meters / 1000.0, Distance.UNIT_KILOMETERS)
        } else {
            Distance.create(meters, Distance.UNIT_METERS)
        }
    }

    /**
     * Both spellings are accepted for some types. Any unknown or empty type falls back to
     * Maneuver.TYPE_STRAIGHT.
     */
    private fun maneuverTypeFrom(type: String): Int {
        // Valores de Maneuver.TYPE_* mapeados explicitamente
        return when (type) {
            "left", "turn-left"        -> Maneuver.TYPE_TURN_NORMAL_LEFT
            "right", "turn-right"      -> Maneuver.TYPE_TURN_NORMAL_RIGHT
            "u-turn", "uturn"          -> Maneuver.TYPE_U_TURN_RIGHT
            "slight-left"              -> Maneuver.TYPE_TURN_SLIGHT_LEFT
            "slight-right"             -> Maneuver.TYPE_TURN_SLIGHT_RIGHT
            "roundabout"               -> Maneuver.TYPE_ROUNDABOUT_ENTER_CW
            "arrive"                   -> Maneuver.TYPE_DESTINATION
            else                       -> Maneuver.TYPE_STRAIGHT
        }
    }
}
