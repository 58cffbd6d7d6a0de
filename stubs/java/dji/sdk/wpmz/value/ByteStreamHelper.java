/*
 * Stand-in for the drone SDK, written from the project's callers: the packed byte form of values,
 * little-endian. An integer takes 4 bytes, a boolean 1, a double 8; a string is its UTF-8 byte
 * count (4 bytes) and the bytes; a list is its count (4 bytes) and the entries. A null number or
 * boolean is written as 0 or false, a null string or list as empty, and a null ByteStream value as
 * a new instance of its class, so every field has a fixed place. Each write returns the index just
 * past what it wrote, and each read the value with that index.
 */
package dji.sdk.wpmz.value;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ByteStreamHelper {
    private ByteStreamHelper() {
    }

    private static ByteBuffer at(byte[] data, int index, int length) {
        return ByteBuffer.wrap(data, index, length).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static int integerGetLength(Integer value) {
        return 4;
    }

    public static int booleanGetLength(Boolean value) {
        return 1;
    }

    public static int doubleGetLength(Double value) {
        return 8;
    }

    public static int stringGetLength(String value) {
        return 4 + (value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length);
    }

    public static int integerToBytes(byte[] data, Integer value, int index) {
        at(data, index, 4).putInt(value == null ? 0 : value);
        return index + 4;
    }

    /** Writes a list count; the caller moves its index past the 4 bytes. */
    public static void intArrayTobyte(byte[] data, int index, int value) {
        at(data, index, 4).putInt(value);
    }

    public static int booleanToBytes(byte[] data, Boolean value, int index) {
        data[index] = (byte) (Boolean.TRUE.equals(value) ? 1 : 0);
        return index + 1;
    }

    public static int doubleToBytes(byte[] data, Double value, int index) {
        at(data, index, 8).putDouble(value == null ? 0.0 : value);
        return index + 8;
    }

    public static int stringToBytes(byte[] data, String value, int index) {
        byte[] text = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        index = integerToBytes(data, text.length, index);
        System.arraycopy(text, 0, data, index, text.length);
        return index + text.length;
    }

    public static ByteResult<Integer> integerFromBytes(byte[] data, int index) {
        return new ByteResult<>(at(data, index, 4).getInt(), index + 4);
    }

    public static ByteResult<Boolean> booleanFromBytes(byte[] data, int index) {
        return new ByteResult<>(data[index] != 0, index + 1);
    }

    public static ByteResult<Double> doubleFromBytes(byte[] data, int index) {
        return new ByteResult<>(at(data, index, 8).getDouble(), index + 8);
    }

    public static ByteResult<String> stringFromBytes(byte[] data, int index) {
        int length = integerFromBytes(data, index).result;
        return new ByteResult<>(new String(data, index + 4, length, StandardCharsets.UTF_8), index + 4 + length);
    }

    private static <T extends ByteStream> T orNew(T value, Class<T> type) {
        if (value != null) {
            return value;
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + type.getName(), e);
        }
    }

    public static <T extends ByteStream> int getLength(T value, Class<T> type) {
        return orNew(value, type).serializedLength();
    }

    public static <T extends ByteStream> int toBytes(byte[] data, T value, int index, Class<T> type) {
        return orNew(value, type).toBytes(data, index);
    }

    public static <T extends ByteStream> ByteResult<T> fromBytes(byte[] data, int index, Class<T> type) {
        T value = orNew(null, type);
        int end = value.fromBytes(data, index);
        return new ByteResult<>(value, end);
    }

    public static int integerArrayGetLength(List<Integer> values) {
        return 4 + 4 * (values == null ? 0 : values.size());
    }

    public static int integerArrayToBytes(byte[] data, List<Integer> values, int index) {
        index = integerToBytes(data, values == null ? 0 : values.size(), index);
        if (values != null) {
            for (Integer value : values) {
                index = integerToBytes(data, value, index);
            }
        }
        return index;
    }

    public static ByteResult<List<Integer>> integerArrayFromBytes(byte[] data, int index) {
        int count = integerFromBytes(data, index).result;
        index += 4;
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            values.add(integerFromBytes(data, index).result);
            index += 4;
        }
        return new ByteResult<>(values, index);
    }

    public static int arrayGetLength(List<? extends ByteStream> values) {
        int length = 4;
        if (values != null) {
            for (ByteStream value : values) {
                length += value.serializedLength();
            }
        }
        return length;
    }

    public static int arrayToBytes(byte[] data, List<? extends ByteStream> values, int index) {
        index = integerToBytes(data, values == null ? 0 : values.size(), index);
        if (values != null) {
            for (ByteStream value : values) {
                index = value.toBytes(data, index);
            }
        }
        return index;
    }

    public static <T extends ByteStream> ByteResult<List<T>> arrayFromBytes(byte[] data, int index, Class<T> type) {
        int count = integerFromBytes(data, index).result;
        index += 4;
        List<T> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ByteResult<T> entry = fromBytes(data, index, type);
            values.add(entry.result);
            index = entry.endIndex;
        }
        return new ByteResult<>(values, index);
    }
}
