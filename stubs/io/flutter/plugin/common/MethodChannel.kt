// Stand-in dos canais de método do Flutter (MethodChannel, MethodCall, BinaryMessenger).
// Não há Dart aqui: o mensageiro guarda, em ordem, o que o app envia ao Dart por invokeMethod,
// e callFromDart chama o handler que o app registrou num canal, como o Dart faria.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Chamadas que o app enviou ao lado Dart: (canal, chamada). */
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** O lado Dart chama METHOD no canal; devolve a resposta do app como texto. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): String {
        val handler = handlers[channel] ?: return "missingPlugin"
        var reply = "sem resposta"
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode: $errorMessage"
            }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Only a reply given before onMethodCall returns is seen here, while Flutter also accepts
        // later replies.
        return reply
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) {
        // Unlike Flutter, nothing reaches Dart; the call is only appended to sentToDart.
        messenger.sentToDart += name to MethodCall(method, arguments)
    }
}
