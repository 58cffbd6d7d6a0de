/*
 * Stand-in for the drone SDK, written from the project's callers: a key's values as a Flowable,
 * fed by KeyManager. The current value, if any, comes first; null values are skipped.
 */
package dji.v5.common.utils

import dji.sdk.keyvalue.key.DJIKey
import dji.v5.manager.KeyManager
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable

object RxUtil {
    @JvmStatic
    fun <T : Any> addListener(key: DJIKey<T>, holder: Any): Flowable<T> = Flowable.create({ emitter ->
        val listener: (T?) -> Unit = { value -> if (value != null) emitter.onNext(value) }
        KeyManager.getInstance().listen(key, holder, true, listener)
        emitter.setCancellable { KeyManager.getInstance().cancelListen(key, holder) }
    }, BackpressureStrategy.LATEST)
}
