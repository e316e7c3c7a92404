// Stand-in do DartExecutor do engine Flutter: não há VM Dart aqui. Guarda o entrypoint que o app
// mandou executar (do executeDartEntrypoint até o destroy do engine) e o mensageiro dos canais.
package io.flutter.embedding.engine.dart

import io.flutter.FlutterInjector
import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()

    /** Entrypoint em execução; null antes de executeDartEntrypoint e depois do destroy. */
    var entrypoint: DartEntrypoint? = null
        private set

    val isExecutingDart: Boolean get() = entrypoint != null

    /** Como no engine real, um executor que já roda Dart ignora um segundo entrypoint. */
    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        // Only records the entrypoint; Flutter would start it in the Dart VM.
        if (entrypoint == null) entrypoint = dartEntrypoint
    }

    internal fun stop() {
        entrypoint = null
    }

    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String) {
        companion object {
            @JvmStatic
            fun createDefault() =
                DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main")
        }
    }
}
