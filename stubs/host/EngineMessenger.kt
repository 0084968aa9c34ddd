// Stand-in for the engine's side of the channels, a host these machines lack: it keeps the
// handlers set by channel name and lets a run send a message to a channel and read the reply.
package host

import ir.tapsell.plus.MessageHandler
import ir.tapsell.plus.Messenger
import java.nio.ByteBuffer

class EngineMessenger : Messenger {
    private val handlers = HashMap<String, MessageHandler>()

    override fun setMessageHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, message: ByteBuffer?): ByteBuffer? {
        val handler = handlers[channel] ?: throw IllegalStateException("No handler on $channel")
        var answer: ByteBuffer? = null
        handler.onMessage(message) { answer = it }
        return answer
    }
}
