/*
 * An Executor that posts each runnable to an Android Handler chosen by kind: 0 means target is the
 * Handler itself, and any other kind reads the handler field of a HandlerHolder target.
 */
package unnamed;

import android.os.Handler;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class HandlerExecutor implements Executor {
    public final int kind;
    public final Object target;


    @Override
    public final void execute(Runnable runnable) {
        switch (kind) {
            case 0: {
                Handler handler = (Handler) target;
                // Fails fast with "null reference" before anything is posted.
                Objects.requireNonNull(runnable, "null reference");
                // post returns false once the handler's looper is exiting, and that is surfaced as
                // a rejection.
                if (!handler.post(runnable)) {
                    throw new RejectedExecutionException(handler + " is shutting down");
                }
                return;
            }
            default:
                ((HandlerHolder) target).handler.post(runnable);
                return;
        }

    }
    public HandlerExecutor(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

}
