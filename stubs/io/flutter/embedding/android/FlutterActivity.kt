// Stand-in do FlutterActivity do Flutter: não mostra FlutterView. Como o real, usa o engine em
// cache sob getCachedEngineId() (ou cria um), chama configureFlutterEngine com ele e só o destrói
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

    open fun shouldDestroyEngineWithHost(): Boolean = getCachedEngineId() == null

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = getCachedEngineId()
        val engine = if (id == null) FlutterEngine(this) else
            checkNotNull(FlutterEngineCache.getInstance().get(id)) { "Nenhum engine em cache com id $id" }
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (shouldDestroyEngineWithHost()) flutterEngine?.destroy()
        flutterEngine = null
    }
}
