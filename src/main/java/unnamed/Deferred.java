/*
 * deliver stores the value and takes the waiter inside the lock, then resumes that waiter outside
 * it. runWith returns the value at once when it is already there.
 */
package unnamed;

/**
 * A value delivered once. A frame that runs before the value is there waits and is resumed with it.
 */
public final class Deferred implements SuspendAction {
    private boolean done;
    private Object value;
    private BaseContinuation waiting;

    @Override
    public void deliver(Object value) {
        BaseContinuation frame;
        synchronized (this) {
            this.value = value;
            done = true;
            frame = waiting;
            waiting = null;
        }
        // Resumed with the same value that later runWith calls return.
        if (frame != null) {
            frame.resumeWith(value);
        }
    }

    @Override
    public synchronized Object runWith(BaseContinuation frame) {
        if (done) {
            return value;
        }
        // Only one waiter is kept, so a second runWith before deliver replaces the first frame.
        waiting = frame;
        return BaseContinuation.SUSPENDED;
    }
}
