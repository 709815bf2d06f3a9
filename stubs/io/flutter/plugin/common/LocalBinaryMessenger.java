// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One end of an in-process channel pair: a new messenger is the platform's end, which the plugin
 * gets, and {@link #getDartEnd()} is Dart's. send() on one end calls the handler registered for
 * the channel on the other end, synchronously on the caller's thread; a channel without a handler
 * there gets a null reply.
 */
public final class LocalBinaryMessenger implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final LocalBinaryMessenger otherEnd;

    public LocalBinaryMessenger() {
        otherEnd = new LocalBinaryMessenger(this);
    }

    private LocalBinaryMessenger(LocalBinaryMessenger platformEnd) {
        otherEnd = platformEnd;
    }

    public LocalBinaryMessenger getDartEnd() {
        return otherEnd;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler = otherEnd.handlers.get(channel);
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
