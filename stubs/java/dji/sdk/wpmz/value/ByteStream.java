/*
 * Stand-in for the drone SDK, written from the project's callers: a value with a packed byte form.
 * toBytes(data, offset) and fromBytes(data, offset) return the index just past the value.
 */
package dji.sdk.wpmz.value;

public interface ByteStream {
    int serializedLength();

    int toBytes(byte[] data, int offset);

    byte[] toBytes();

    int fromBytes(byte[] data, int offset);
}
