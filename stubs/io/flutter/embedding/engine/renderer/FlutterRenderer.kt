// Stand-in do FlutterRenderer do engine Flutter: não desenha nada; guarda a Surface em que o
// app mandou renderizar e as métricas de viewport que recebeu (e quantas vezes).
package io.flutter.embedding.engine.renderer

import android.view.Surface

/**
 * Unlike Flutter's renderer, draws nothing: only stores the surface and metrics, counting metric
 * updates.
 */
class FlutterRenderer {
    var surface: Surface? = null
        private set
    var viewportMetrics: ViewportMetrics? = null
        private set
    var viewportMetricsCount = 0
        private set

    fun startRenderingToSurface(surface: Surface, onlySwap: Boolean) {
        this.surface = surface
    }

    fun stopRenderingToSurface() {
        surface = null
    }

    fun setViewportMetrics(viewportMetrics: ViewportMetrics) {
        this.viewportMetrics = viewportMetrics
        viewportMetricsCount++
    }

    class ViewportMetrics {
        var devicePixelRatio = 1.0f
        var width = 0
        var height = 0
        var minWidth = 0
        var maxWidth = 0
        var minHeight = 0
        var maxHeight = 0
    }
}
