// Stand-in do FlutterLoader do engine Flutter: não há bundle Dart nem libflutter aqui;
// só guarda se a inicialização foi concluída e diz onde o bundle ficaria.
package io.flutter.embedding.engine.loader

import android.content.Context

class FlutterLoader {
    private var complete = false

    fun initialized(): Boolean = complete

    /**
     * Empty here; Flutter's loader starts loading its native library and assets.
     */
    fun startInitialization(applicationContext: Context) {}

    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        complete = true
    }

    fun findAppBundlePath(): String = "flutter_assets"
}
