/*
 * Turns an SDK completion callback into an RxJava Completable result: success completes the
 * emitter and failure signals an error.
 */
package dji.v5.ux.core.panel.listitem.obstacleavoidance

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

import io.reactivex.rxjava3.core.CompletableEmitter

internal class SetObstacleActionTypeCallback(private val emitter: CompletableEmitter) :
    CommonCallbacks.CompletionCallback {

    override fun onSuccess() {
        emitter.onComplete()
    }

    override fun onFailure(error: IDJIError) {
        // Subscribers get a fixed message, and the IDJIError details are not passed on.
        emitter.onError(Throwable("setObstacleAvoidanceType failed!"))
    }

}
