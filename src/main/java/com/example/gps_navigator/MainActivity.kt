package com.example.gps_navigator

import android.content.Intent
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Private to this file, so it doesn't clash with the same-named TAG in other files of the package.
 */
private const val TAG = "GPSBR_AA"

class MainActivity : FlutterActivity() {

    companion object {
        /**
         * Written from the Application, the service and the session, and read across threads, so
         * writes must be visible immediately.
         */
        @Volatile var androidAutoMapEngine: FlutterEngine? = null
        @Volatile var autoChannel: MethodChannel? = null
    }

    /**
     * Must equal GpsBraApplication.MAIN_ENGINE_CACHE_ID. Otherwise the cached engine is not found.
     */
    override fun getCachedEngineId(): String = GpsBraApplication.MAIN_ENGINE_CACHE_ID

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        AaFileLog.log(this, "═══ MainActivity.configureFlutterEngine ═══")

        // Diagnóstico: verifica se o serviço do Car App está registrado
        // e se é encontrado pelo intent do CarAppService.
        try {
            val pm = packageManager
            val services = pm.getPackageInfo(packageName,
                android.content.pm.PackageManager.GET_SERVICES).services
                ?.map { it.name } ?: emptyList()
            // This is a substring match on the class name, not an exact component check.
            val hasAA = services.any { it.contains("AndroidAutoService") }
            AaFileLog.log(this, "  package=$packageName services=${services.size} hasCarAppSvc=$hasAA")
            if (hasAA) {
                services.forEach { AaFileLog.log(this, "    service: $it") }
            }
            // Tenta buscar especificamente pelo intent filter do Car App
            val caps = pm.queryIntentServices(Intent("androidx.car.app.CarAppService"), 0)
            AaFileLog.log(this, "  queryIntentServices(CarAppService)=${caps.size} matches")
            caps.forEach { resolve ->
                AaFileLog.log(this, "    match: ${resolve.serviceInfo.packageName}/" +
                    "${resolve.serviceInfo.name} enabled=${resolve.serviceInfo.isEnabled} " +
                    "exported=${resolve.serviceInfo.exported}")
            }
        } catch (e: Exception) {
            AaFileLog.log(this, "  discovery diagnostic falhou: ${e.message}")
        }

        // Deixa a configuração padrão rodar primeiro.
        super.configureFlutterEngine(flutterEngine)

        // Pré-cria o engine de AA para que já exista
        // quando o head unit conectar.
        try {
            // Runs after the default configuration so the AA engine exists before a head unit
            // connects. Failure is only logged.
            AndroidAutoService.ensureMapEngine(this)
            Log.d(TAG, "  ensureMapEngine ✓")
        } catch (e: Exception) {
            Log.e(TAG, "  ensureMapEngine FALHOU: ${e.message}", e)
        }

        // NOTA: o canal Flutter "gpsbr/androidauto" é criado em
        // `GpsBraApplication.onCreate`, então não precisamos recriar aqui.
    }

    /**
     * The main engine stays cached because shouldDestroyEngineWithHost returns false.
     */
    override fun onDestroy() {
        AaFileLog.log(this, "═══ MainActivity.onDestroy ═══ (engine principal continua em cache)")
        super.onDestroy()
    }

    // Não destruir o engine principal junto com a Activity
    override fun shouldDestroyEngineWithHost(): Boolean = false
}
