/*
 * Holds the label and optional error of an async call. successLabel defaults to operationLabel,
 * and a null error means success.
 */
package dji.v5.ux.flight.intelligent

import dji.v5.common.error.IDJIError

/**
 * User-facing result for an async intelligent flight call.
 */
data class IntelligentFlightOperationResult(
    val operationLabel: String,
    val error: IDJIError? = null,
    val successLabel: String = operationLabel
) {
    val isSuccess: Boolean get() = error == null
}
