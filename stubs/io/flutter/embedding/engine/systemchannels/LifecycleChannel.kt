// Stand-in do LifecycleChannel do engine Flutter: guarda o último estado enviado ao Dart.
package io.flutter.embedding.engine.systemchannels

/**
 * Unlike Flutter's, sends nothing to Dart.
 */
class LifecycleChannel {
    var state: String? = null
        private set

    fun appIsResumed() {
        state = "resumed"
    }

    fun appIsInactive() {
        state = "inactive"
    }
}
