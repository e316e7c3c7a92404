// Stand-in do GeneratedPluginRegistrant que a ferramenta do Flutter gera a partir dos plugins do
// projeto Dart. O projeto Dart não está aqui, então não há plugin a registrar.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

/**
 * Empty body, so unlike the generated class, it registers no plugins.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {}
}
