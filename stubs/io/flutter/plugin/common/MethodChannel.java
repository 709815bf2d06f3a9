// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/** Method calls over a BinaryMessenger, encoded with StandardMethodCodec. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;
    /**
     * Fixed here; Flutter's MethodChannel also has constructors that take any MethodCodec.
     */
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public MethodChannel(BinaryMessenger messenger, String name) {
        if (messenger == null || name == null) throw new IllegalArgumentException("messenger and name are required");
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** A null reply (no handler, or notImplemented) goes to {@code callback.notImplemented()}. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        ByteBuffer message = codec.encodeMethodCall(new MethodCall(method, arguments));
        messenger.send(name, message, callback == null ? null : reply -> {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            Object result;
            try {
                // Only FlutterException is caught, so a corrupt envelope throws out of send();
                // Flutter's channel logs such failures instead.
                result = codec.decodeEnvelope(reply);
            } catch (FlutterException e) {
                callback.error(e.code, e.getMessage(), e.details);
                return;
            }
            callback.success(result);
        });
    }

    /**
     * A null handler unregisters. A handler exception becomes an error reply with code "error"
     * and the exception message (if the handler has not answered yet; otherwise it is rethrown).
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            AtomicBoolean answered = new AtomicBoolean();
            Result result = new Result() {
                @Override
                public void success(Object value) {
                    send(codec.encodeSuccessEnvelope(value));
                }

                @Override
                public void error(String code, String errorMessage, Object details) {
                    send(codec.encodeErrorEnvelope(code, errorMessage, details));
                }

                @Override
                public void notImplemented() {
                    send(null);
                }

                private void send(ByteBuffer envelope) {
                    if (!answered.compareAndSet(false, true)) {
                        throw new IllegalStateException("Reply already submitted on channel " + name);
                    }
                    reply.reply(envelope);
                }
            };
            try {
                // Decoding is inside the try here, so a corrupt call becomes an error reply;
                // Flutter decodes before the try.
                handler.onMethodCall(codec.decodeMethodCall(message), result);
            } catch (Exception e) { // Kotlin may also throw checked exceptions
                // Details stay null here, whereas Flutter's channel sends the exception's stack
                // trace in its error envelope.
                if (!answered.get()) result.error("error", e.getMessage(), null);
                else if (e instanceof RuntimeException) throw (RuntimeException) e;
                else throw new RuntimeException(e);
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
