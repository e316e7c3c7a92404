package com.example.gps_navigator

import android.content.Intent
import android.util.Log
import androidx.car.app.AppManager
import androidx.car.app.Screen
import androidx.car.app.Session
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Private to this file, so it doesn't clash with the same-named TAG in other files of the package.
 */
private const val TAG = "GPSBR_AA"

/**
 * Sessão do Android Auto.
 *
 * A sessão cria (se necessário) o FlutterEngine para a tela de mapa,
 * instancia a NavigationScreen (que implementa SurfaceCallback) e a
 * registra como SurfaceCallback — é a Screen que cuida do `Surface` chegar.
 */
class AndroidAutoSession : Session() {
    init {
        Log.i(TAG, "AndroidAutoSession.init ✓")
        // O surfaceCallback é setado dentro de onCreateScreen.
    }

    /**
     * Engine or screen failures return an ErrorScreen instead of throwing, so the host shows a
     * message.
     */
    override fun onCreateScreen(intent: Intent): Screen {
        AaFileLog.log(carContext, "═══ onCreateScreen ═══")
        AaFileLog.log(carContext, "  intent=$intent")
        val engine = try {
            val e = AndroidAutoService.ensureMapEngine(carContext)
            Log.i(TAG, "  mapEngine=OK isExecutingDart=${e.dartExecutor.isExecutingDart}")
            
            // Executar dartExecutor manually since it was skipped in ensureMapEngine
            if (!e.dartExecutor.isExecutingDart) {
                // Works because ensureMapEngine already initialized the FlutterLoader.
                val bundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath()
                // "androidAutoMain" must match a Dart entrypoint name in the bundle.
                e.dartExecutor.executeDartEntrypoint(
                    DartExecutor.DartEntrypoint(bundlePath, "androidAutoMain")
                )
                Log.i(TAG, "  dartExecutor iniciado em onCreateScreen ✓")
            }

            // Notifica o engine que o app está em estado resumed.
            try {
                // No Activity drives this engine's lifecycle, so the resumed state is sent by
                // hand.
                e.lifecycleChannel.appIsResumed()
                Log.i(TAG, "  lifecycleChannel.appIsResumed ✓")
            } catch (e2: Exception) {
                Log.e(TAG, "  lifecycleChannel.appIsResumed falhou: ${e2.message}")
            }
            e
        } catch (e: Exception) {
            Log.e(TAG, "  ensureMapEngine FALHOU: ${e.message}", e)
            return ErrorScreen(carContext, "Falha ao criar engine: ${e.message}")
        }
        val screen = try {
            NavigationScreen(carContext, engine).also {
                Log.i(TAG, "  NavigationScreen criada ✓")
            }
        } catch (e: Exception) {
            Log.e(TAG, "  NavigationScreen FALHOU: ${e.message}", e)
            return ErrorScreen(carContext, "Falha ao criar tela: ${e.message}")
        }
        try {
            Log.i(TAG, "  Host Car App API level: ${carContext.carAppApiLevel} (Surface requer ≥2)")
        } catch (e: Exception) {
            Log.e(TAG, "  Não foi possível obter API level do host: ${e.message}")
        }

        // Registered only after the screen exists. On failure the screen is still returned, but it
        // gets no Surface.
        try {
            carContext.getCarService(AppManager::class.java)
                .setSurfaceCallback(screen)
            Log.i(TAG, "  setSurfaceCallback ✓")
        } catch (e: Exception) {
            Log.e(TAG, "  setSurfaceCallback FALHOU: ${e.message}", e)
        }

        return screen
    }
}
