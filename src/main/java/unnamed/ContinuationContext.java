/*
 * The single entry point for resuming a waiting frame with the value it continues from.
 */
package unnamed;

public interface ContinuationContext {
    void resumeWith(Object result);
}
