/*
 * Callback contract: deliver receives a value, and runWith runs against a continuation frame.
 */
package unnamed;

public interface SuspendAction {
    void deliver(Object value);
    Object runWith(BaseContinuation frame);
    
}
