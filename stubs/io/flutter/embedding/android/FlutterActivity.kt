// Stand-in do FlutterActivity do Flutter: não mostra FlutterView. Como o real, usa o engine em
// cache sob getCachedEngineId(), chama configureFlutterEngine com ele e só o destrói
// no onDestroy quando shouldDestroyEngineWithHost() diz que sim.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    open fun getCachedEngineId(): String? = null

    /**
     * Always true here; in Flutter, a cached engine id makes the default false.
     */
    open fun shouldDestroyEngineWithHost(): Boolean = true

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = getCachedEngineId()
        val engine = checkNotNull(id?.let { FlutterEngineCache.getInstance().get(it) }) { "Nenhum engine em cache com id $id" }
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (shouldDestroyEngineWithHost()) flutterEngine?.destroy()
        flutterEngine = null
    }
}
