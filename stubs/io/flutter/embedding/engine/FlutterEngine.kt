// Stand-in do FlutterEngine e do FlutterEngineCache (nenhum repositório serve o engine Flutter).
// O engine não roda Dart: guarda o entrypoint pedido, o mensageiro dos canais, o renderer e o
// estado de lifecycle, para que o exemplo e os testes façam o papel do lado Dart.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.embedding.engine.systemchannels.LifecycleChannel

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()
    val lifecycleChannel = LifecycleChannel()

    /** Depois disto o engine não executa mais Dart. */
    fun destroy() {
        // Only stops Dart here; Flutter's destroy also releases plugins, renderer and native
        // resources.
        dartExecutor.stop()
    }
}

class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    fun put(engineId: String, engine: FlutterEngine) {
        engines[engineId] = engine
    }

    fun get(engineId: String): FlutterEngine? = engines[engineId]

    companion object {
        private val cache = FlutterEngineCache()

        @JvmStatic
        fun getInstance(): FlutterEngineCache = cache
    }
}
