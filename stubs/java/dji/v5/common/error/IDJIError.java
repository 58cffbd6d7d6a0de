/*
 * Stand-in for the drone SDK, written from the project's callers: an error reported by the SDK.
 */
package dji.v5.common.error;

public interface IDJIError {
    String errorCode();

    String description();
}
