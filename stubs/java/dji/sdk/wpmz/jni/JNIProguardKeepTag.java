/*
 * Stand-in for the drone SDK, written from the project's callers: marks classes the native WPMZ
 * layer reads.
 */
package dji.sdk.wpmz.jni;

public interface JNIProguardKeepTag {
}
