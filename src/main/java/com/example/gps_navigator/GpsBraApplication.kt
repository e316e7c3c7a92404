package com.example.gps_navigator

import android.util.Log
import io.flutter.app.FlutterApplication
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

/**
 * Application customizado que pré-cria um FlutterEngine "principal" no
 * onCreate do processo, e o deposita no FlutterEngineCache.
 *
 * Com este Application criando o engine cedo, o `autoChannel` já está
 * registrado mesmo que a MainActivity nunca seja criada (ex.: processo
 * iniciado pelo Car App Service).
 *
 * O engine dedicado ao mapa do AA não é pré-criado aqui;
 * `ensureMapEngine` o cria sob demanda.
 */
class GpsBraApplication : FlutterApplication() {

    companion object {
        private const val TAG = "GPSBR_APP"
        /**
         * Must equal the id returned by MainActivity.getCachedEngineId, or the activity won't
         * attach to this engine.
         */
        const val MAIN_ENGINE_CACHE_ID = "gpsbr.main_engine"
    }

    override fun onCreate() {
        super.onCreate()
        try {
            val engine = FlutterEngine(this)
            // Plugins are registered before the entrypoint runs, so their channels exist when Dart
            // starts.
            GeneratedPluginRegistrant.registerWith(engine)
            // Executa o entrypoint padrão para instanciar o bundle Dart.
            // Sem isso, as chamadas de MethodChannel não têm quem as consuma.
            engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
            // Cached so MainActivity reuses this engine instead of creating its own.
            FlutterEngineCache.getInstance().put(MAIN_ENGINE_CACHE_ID, engine)
            // Cria o autoChannel já aqui, para que exista mesmo sem a MainActivity.
            val ch = MethodChannel(engine.dartExecutor.binaryMessenger, "gpsbr/androidauto")
            MainActivity.autoChannel = ch
            val session = NavMediaSession.ensure(this)
            session.initialize()

            // Handler que recebe do Flutter o início/fim da fala do TTS.
            MethodChannel(engine.dartExecutor.binaryMessenger, "gpsbr/nav_media")
                .setMethodCallHandler { call, result ->
                    try {
                        when (call.method) {
                            "speakingStarted" -> {
                                // Arguments may be null or not a map. In both cases text is null
                                // and start() gets null.
                                @Suppress("UNCHECKED_CAST")
                                val args = call.arguments as? Map<String, Any?>
                                val text = args?.get("text") as? String
                                session.start(text)
                                result.success(true)
                            }
                            "speakingEnded" -> {
                                session.stop()
                                result.success(true)
                            }
                            else -> result.notImplemented()
                        }
                    } catch (e: Exception) {
                        // The exception is reported back to Dart as an error result instead of
                        // escaping the handler.
                        Log.e(TAG, "nav_media handler ERRO: ${e.message}")
                        result.error("nav_media", e.message, null)
                    }
                }
            // NavigationScreen gets the same channel object that autoChannel holds.
            NavigationScreen.updateChannel(ch)
            AaFileLog.log(this, "GpsBraApplication.onCreate: main engine cached + autoChannel + nav_media prontos")
        } catch (e: Exception) {
            // Any failure above leaves the later steps undone (for example autoChannel may stay
            // null). The process keeps running.
            Log.e(TAG, "onCreate: falha ao pré-criar main engine: ${e.message}", e)
            AaFileLog.log(this, "GpsBraApplication.onCreate: FALHOU: ${e.message}")
        }
    }
}
