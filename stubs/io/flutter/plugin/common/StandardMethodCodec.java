// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Built on StandardMessageCodec's values. Method call: name value, then arguments value.
 * Envelope: byte 0 + result value (success), or byte 1 + code, message, details (error).
 */
public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private static final int SUCCESS = 0, ERROR = 1;

    /**
     * Private here, unlike Flutter's public constructor that takes the StandardMessageCodec used
     * for values.
     */
    private StandardMethodCodec() {}

    public ByteBuffer encodeMethodCall(MethodCall call) {
        return new StandardMessageCodec.Writer().value(call.method).value(call.arguments).toBuffer();
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        ByteBuffer in = message.duplicate();
        Object method = StandardMessageCodec.readValue(in);
        Object arguments = StandardMessageCodec.readValue(in);
        StandardMessageCodec.requireEnd(in);
        if (!(method instanceof String)) throw new IllegalArgumentException("Method call corrupted: no method name");
        return new MethodCall((String) method, arguments);
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return new StandardMessageCodec.Writer().raw(SUCCESS).value(result).toBuffer();
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return new StandardMessageCodec.Writer().raw(ERROR).value(code).value(message).value(details).toBuffer();
    }

    /** Returns the success result, or throws FlutterException for an error envelope. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        ByteBuffer in = envelope.duplicate();
        if (!in.hasRemaining()) throw new IllegalArgumentException("Envelope corrupted: empty");
        int kind = in.get();
        if (kind == SUCCESS) {
            Object result = StandardMessageCodec.readValue(in);
            StandardMessageCodec.requireEnd(in);
            return result;
        }
        if (kind == ERROR) {
            Object code = StandardMessageCodec.readValue(in);
            Object message = StandardMessageCodec.readValue(in);
            Object details = StandardMessageCodec.readValue(in);
            StandardMessageCodec.requireEnd(in);
            if (code instanceof String && (message == null || message instanceof String)) {
                throw new FlutterException((String) code, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
