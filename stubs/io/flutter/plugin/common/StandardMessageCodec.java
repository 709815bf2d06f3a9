// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Own compact encoding: one tag byte per value, then big-endian payload; String/byte[]/List/Map
 * carry an int length (bytes or entries). Supports null, Boolean, Integer, Long, Double, String,
 * byte[], List and Map, nested.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 5,
            STRING = 6, BYTES = 7, LIST = 8, MAP = 9;

    /** Byte sink shared with StandardMethodCodec. */
    static final class Writer {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Writer raw(int b) {
            bytes.write(b);
            return this;
        }

        Writer value(Object v) {
            try {
                if (v == null) {
                    out.writeByte(NULL);
                } else if (v instanceof Boolean) {
                    out.writeByte((Boolean) v ? TRUE : FALSE);
                } else if (v instanceof Integer) {
                    out.writeByte(INT);
                    out.writeInt((Integer) v);
                } else if (v instanceof Long) {
                    out.writeByte(LONG);
                    out.writeLong((Long) v);
                } else if (v instanceof Double) {
                    out.writeByte(DOUBLE);
                    out.writeDouble((Double) v);
                } else if (v instanceof String) {
                    byte[] s = ((String) v).getBytes(StandardCharsets.UTF_8);
                    out.writeByte(STRING);
                    out.writeInt(s.length);
                    out.write(s);
                } else if (v instanceof byte[]) {
                    byte[] b = (byte[]) v;
                    out.writeByte(BYTES);
                    out.writeInt(b.length);
                    out.write(b);
                } else if (v instanceof List) {
                    List<?> list = (List<?>) v;
                    out.writeByte(LIST);
                    out.writeInt(list.size());
                    for (Object e : list) value(e);
                } else if (v instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) v;
                    out.writeByte(MAP);
                    out.writeInt(map.size());
                    for (Map.Entry<?, ?> e : map.entrySet()) {
                        value(e.getKey());
                        value(e.getValue());
                    }
                } else {
                    // Short, Byte, Float, BigInteger, other CharSequences and primitive arrays
                    // such as int[] end here, whereas Flutter's StandardMessageCodec encodes all
                    // of them.
                    throw new IllegalArgumentException("Unsupported value: " + v.getClass().getName());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        ByteBuffer toBuffer() {
            return ByteBuffer.wrap(bytes.toByteArray());
        }
    }

    /**
     * Static, so a subclass cannot add types the way Flutter's StandardMessageCodec allows by
     * overriding readValueOfType and writeValue.
     */
    static Object readValue(ByteBuffer in) {
        try {
            byte tag = in.get();
            switch (tag) {
                case NULL: return null;
                case TRUE: return Boolean.TRUE;
                case FALSE: return Boolean.FALSE;
                case INT: return in.getInt();
                case LONG: return in.getLong();
                case DOUBLE: return in.getDouble();
                case STRING: return new String(readBytes(in), StandardCharsets.UTF_8);
                case BYTES: return readBytes(in);
                case LIST: {
                    int n = readLength(in);
                    List<Object> list = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) list.add(readValue(in));
                    return list;
                }
                case MAP: {
                    int n = readLength(in);
                    Map<Object, Object> map = new LinkedHashMap<>();
                    for (int i = 0; i < n; i++) map.put(readValue(in), readValue(in));
                    return map;
                }
                default: throw new IllegalArgumentException("Message corrupted: unknown tag " + tag);
            }
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("Message corrupted: truncated", e);
        }
    }

    static void requireEnd(ByteBuffer in) {
        if (in.hasRemaining()) throw new IllegalArgumentException("Message corrupted: trailing bytes");
    }

    private static int readLength(ByteBuffer in) {
        int n = in.getInt();
        if (n < 0 || n > in.remaining()) throw new IllegalArgumentException("Message corrupted: bad length " + n);
        return n;
    }

    private static byte[] readBytes(ByteBuffer in) {
        byte[] b = new byte[readLength(in)];
        in.get(b);
        return b;
    }
}
