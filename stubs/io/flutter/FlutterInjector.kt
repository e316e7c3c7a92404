// Stand-in do FlutterInjector do engine Flutter (nenhum repositório o serve aqui):
// só entrega o FlutterLoader único do processo.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val injector = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = injector
    }
}
