// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Engine side, in-process: send() calls the handler registered for the channel synchronously on
 * the caller's thread; a channel without a handler gets a null reply.
 */
public final class LocalBinaryMessenger implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            if (callback != null) callback.reply(null);
            return;
        }
        handler.onMessage(message, reply -> {
            if (callback != null) callback.reply(reply);
        });
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }
}
