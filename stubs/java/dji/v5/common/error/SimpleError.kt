/*
 * Stand-in for the drone SDK, written from the project's callers: the error the stand-in managers
 * fail with, and that a run can hand to a manager to report.
 */
package dji.v5.common.error

data class SimpleError(val code: String, val text: String = code) : IDJIError {
    override fun errorCode(): String = code
    override fun description(): String = text
}
