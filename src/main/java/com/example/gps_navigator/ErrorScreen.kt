package com.example.gps_navigator

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template

/**
 * Screen exibida quando o FlutterEngine falha ao iniciar.
 * Cobre a tela inteira com a mensagem de erro para que o usuário
 * saiba o que aconteceu ao invés de ficar com tela preta.
 */
class ErrorScreen(carContext: CarContext, private val errorMsg: String) : Screen(carContext) {
    /**
     * MessageTemplate needs no Surface or engine, so it still renders when the engine failed.
     */
    override fun onGetTemplate(): Template {
        return MessageTemplate.Builder(
            "Erro de inicialização:\n$errorMsg\n\nReabra o app e tente novamente."
        )
            .setTitle("GPSBR")
            .setHeaderAction(Action.APP_ICON)
            .build()
    }
}
