package com.example.gps_navigator

import android.content.Context
import android.util.Log
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine

/**
 * Private to this file, so it doesn't clash with the same-named TAG in other files of the package.
 */
private const val TAG = "GPSBR_AA"

class AndroidAutoService : CarAppService() {

    // Persistência entre sessões: se o CarAppService sobrevive uma
    // desconexão (cabo desligado, troca de tela), o FlutterEngine continua
    // válido. Se morreu, recriamos sob demanda.
    companion object {
        /**
         * Locked on the companion, so concurrent callers (service, session, MainActivity) cannot
         * each build an engine and overwrite each other's reference.
         */
        @Synchronized
        fun ensureMapEngine(context: Context): FlutterEngine {
            val existing = MainActivity.androidAutoMapEngine
            if (existing != null) {
                // Engine só é considerado válido se o dartExecutor
                // AINDA está executando. Se o engine morreu silenciosamente,
                // `isExecutingDart` retorna false (ou lança) — tratamos como
                // órfão e criamos um novo.
                val executingDart = try {
                    existing.dartExecutor.isExecutingDart
                } catch (e: Exception) {
                    AaFileLog.log(context, "ensureMapEngine: engine reutilizado lançou ao consultar isExecutingDart: ${e.message}")
                    false
                }
                if (executingDart) {
                    Log.i(TAG, "ensureMapEngine: engine já existe e está vivo, reutilizando")
                    return existing
                }
                AaFileLog.log(context, "ensureMapEngine: engine órfão detectado (isExecutingDart=false) → descartando")
                // destroy() on a dead engine may throw. This is ignored so a replacement is still
                // built.
                try { existing.destroy() } catch (_: Exception) {}
                // Cleared before building the new engine, so if construction below throws, no
                // stale engine is left in the field.
                MainActivity.androidAutoMapEngine = null
            }

            Log.i(TAG, "ensureMapEngine: criando novo FlutterEngine...")
            // Garante que o FlutterLoader está inicializado
            // (CarAppService roda no processo do app mas fora da
            // MainActivity).
            try {
                // FlutterEngine needs an initialized loader. ensureInitializationComplete blocks
                // until startInitialization finishes. A failure here is only logged, and
                // construction still goes ahead.
                val loader = FlutterInjector.instance().flutterLoader()
                if (!loader.initialized()) {
                    Log.i(TAG, "ensureMapEngine: FlutterLoader NÃO inicializado, inicializando...")
                    loader.startInitialization(context.applicationContext)
                    loader.ensureInitializationComplete(context.applicationContext, null)
                    Log.i(TAG, "ensureMapEngine: FlutterLoader inicializado ✓")
                } else {
                    Log.i(TAG, "ensureMapEngine: FlutterLoader já inicializado ✓")
                }
            } catch (e: Exception) {
                Log.e(TAG, "ensureMapEngine: FlutterLoader falhou: ${e.message}", e)
            }

            // The application context is used because the engine outlives the service or activity
            // that asked for it.
            val engine = FlutterEngine(context.applicationContext)
            // NÃO executamos o dartExecutor aqui; o entrypoint Dart
            // `androidAutoMain` é executado em AndroidAutoSession.onCreateScreen.
            MainActivity.androidAutoMapEngine = engine
            Log.i(TAG, "ensureMapEngine: engine criado ✓")
            return engine
        }
    }

    override fun onCreate() {
        super.onCreate()
        AaFileLog.log(this, "═══ AndroidAutoService.onCreate ═══")
        AaFileLog.log(this, "  androidAutoMapEngine=${if (MainActivity.androidAutoMapEngine != null) "JÁ EXISTE" else "null → será criado"}")
        AaFileLog.log(this, "  autoChannel=${if (MainActivity.autoChannel != null) "OK" else "null (normal se app não está em foreground)"}")
        // Caught so the service still starts. onCreateScreen calls ensureMapEngine again and shows
        // an ErrorScreen if it fails.
        try {
            ensureMapEngine(this)
            AaFileLog.log(this, "  ensureMapEngine → OK")
        } catch (e: Exception) {
            AaFileLog.log(this, "  ensureMapEngine → FALHOU: ${e.message}")
            Log.e(TAG, "  ensureMapEngine → FALHOU", e)
        }
    }

    override fun onDestroy() {
        AaFileLog.log(this, "═══ AndroidAutoService.onDestroy ═══")
        // Libera o engine para que o próximo serviço o recrie.
        try {
            // The field is set to null even when destroy() throws, so the next service always
            // builds a fresh engine.
            MainActivity.androidAutoMapEngine?.let {
                AaFileLog.log(this, "  liberando FlutterEngine órfão do companion")
                try { it.destroy() } catch (_: Exception) {}
                MainActivity.androidAutoMapEngine = null
            }
        } catch (e: Exception) {
            AaFileLog.log(this, "  liberação de engine órfão falhou: ${e.message}")
        }
        // super runs last, after the engine has been released.
        super.onDestroy()
    }

    override fun createHostValidator(): HostValidator {
        // Em debug aceita qualquer host (ex.: DHU). Em produção, só os
        // hosts da lista fornecida pela própria biblioteca Car App.
        val isDebug = (applicationInfo.flags and
                android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // FLAG_DEBUGGABLE is set only for debuggable builds.
        return if (isDebug) {
            AaFileLog.log(this, "createHostValidator → ALLOW_ALL (isDebug=$isDebug)")
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            AaFileLog.log(this, "createHostValidator → allowlist (isDebug=$isDebug)")
            // The allowlist resource ships with the Car App library.
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    override fun onCreateSession(): Session {
        AaFileLog.log(this, "═══ onCreateSession ═══")
        AaFileLog.log(this, "  mapEngine=${if (MainActivity.androidAutoMapEngine != null) "OK" else "NULL"}")
        AaFileLog.log(this, "  autoChannel=${if (MainActivity.autoChannel == null) "NULL" else "OK"}")
        return AndroidAutoSession()
    }
}
