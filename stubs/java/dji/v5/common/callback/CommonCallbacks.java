/*
 * Stand-in for the drone SDK, written from the project's callers: the completion callbacks the
 * SDK managers answer through.
 */
package dji.v5.common.callback;

import dji.v5.common.error.IDJIError;

public class CommonCallbacks {
    public interface CompletionCallback {
        void onSuccess();

        void onFailure(IDJIError error);
    }

    public interface CompletionCallbackWithParam<T> {
        void onSuccess(T t);

        void onFailure(IDJIError error);
    }

    public interface CompletionCallbackWithProgress<T> {
        void onProgressUpdate(T progress);

        void onSuccess();

        void onFailure(IDJIError error);
    }
}
