/*
 * Stand-in for the drone SDK, written from the project's callers: a value read from bytes and the
 * index just past it.
 */
package dji.sdk.wpmz.value;

public class ByteResult<T> {
    public final T result;
    public final int endIndex;

    public ByteResult(T result, int endIndex) {
        this.result = result;
        this.endIndex = endIndex;
    }
}
