/*
 * Stand-in for the drone SDK, written from the project's callers: which camera a stream comes from.
 */
package dji.sdk.keyvalue.value.common

enum class ComponentIndexType {
    LEFT_OR_MAIN,
    UNKNOWN,
}
