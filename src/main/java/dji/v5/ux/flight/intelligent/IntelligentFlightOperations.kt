/*
 * Wraps intelligent-flight SDK completion callbacks so that each wrapper reports one outcome on
 * the Android main thread. A controller calls callback() once per command and passes the returned
 * wrapper to the SDK manager. When the SDK reports success or failure, the wrapper first calls the
 * caller's own completion. It then publishes an IntelligentFlightOperationResult through the
 * results LiveData and the optional onResult listener.
 */
package dji.v5.ux.flight.intelligent

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import java.util.concurrent.atomic.AtomicBoolean

/** Shared completion handling for intelligent-flight operations. */
class IntelligentFlightOperations(private val onResult: ((IntelligentFlightOperationResult) -> Unit)?) {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written only inside mainHandler posts, because MutableLiveData.value must be set on the main
     * thread.
     */
    private val mutableResults = MutableLiveData<IntelligentFlightOperationResult>()

    val results: LiveData<IntelligentFlightOperationResult> = mutableResults

    internal fun callback(operationLabel: String, completion: CommonCallbacks.CompletionCallback?, successLabel: String = operationLabel): CommonCallbacks.CompletionCallback {
        // Belongs to this one wrapper, so two commands never share the first-event gate.
        val hasCompleted = AtomicBoolean(false)
        return object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                publish(null)
            }

            override fun onFailure(error: IDJIError) {
                publish(error)
            }

            private fun publish(error: IDJIError?) {
                // Keep the action result and the caller callback on the Android main thread,
                // but deliver only the first terminal event.
                if (!hasCompleted.compareAndSet(false, true)) {
                    // Any later success or failure is dropped, so the completion and onResult each
                    // fire at most once.
                    return
                }
                mainHandler.post {
                    if (error == null) {
                        completion?.onSuccess()
                    } else {
                        completion?.onFailure(error)
                    }
                    // The result is built after the caller's completion runs, so observers of
                    // results see it after that callback.
                    IntelligentFlightOperationResult(
                            operationLabel,
                            error,
                            successLabel
                    ).also { result ->
                        mutableResults.value = result
                        onResult?.invoke(result)
                    }
                }
            }
        }
    }
}
