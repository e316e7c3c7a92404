// Stand-in do FlutterApplication do Flutter: como o real, começa a inicializar o FlutterLoader.
package io.flutter.app

import android.app.Application
import io.flutter.FlutterInjector

open class FlutterApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FlutterInjector.instance().flutterLoader().startInitialization(this)
    }
}
