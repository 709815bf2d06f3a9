// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.plugin.common;

/** An error envelope, thrown by StandardMethodCodec.decodeEnvelope. */
public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    public FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
